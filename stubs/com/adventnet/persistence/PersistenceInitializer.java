// Stand-in for the framework's persistence start-up: reads conf/database_params.conf of the server
// home (the parent of the working directory). Loading a module's tables is the framework's, plain here.
package com.adventnet.persistence;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class PersistenceInitializer {

	static Path getDBConfPath() {
		return Paths.get(System.getProperty("user.dir")).toAbsolutePath().getParent().resolve("conf").resolve("database_params.conf");
	}

	public static Properties getDBProperties() {
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(getDBConfPath())) {
			properties.load(reader);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read " + getDBConfPath(), e);
		}
		return properties;
	}

	public static String getConfigurationValue(String name) {
		return getDBProperties().getProperty(name);
	}

	public static void loadModule(String moduleName) {
		// The framework loads the module's table definitions; this stand-in has none to load.
	}
}
