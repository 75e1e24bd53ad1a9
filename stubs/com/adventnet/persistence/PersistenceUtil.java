// Stand-in for the framework's persistence utilities: the database password provider, and the
// rewriting of conf/database_params.conf.
package com.adventnet.persistence;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Properties;

import com.zoho.framework.utils.crypto.CryptoUtil;

public class PersistenceUtil {

	public static DBPasswordProvider getDBPasswordProvider(String dbName) {
		return CryptoUtil::decrypt;
	}

	public static void removeKeyInDBConf(String key) throws IOException {
		Properties properties = PersistenceInitializer.getDBProperties();
		properties.remove(key);
		store(properties);
	}

	public static void addKeyInDBConf(String key, String value) throws IOException {
		Properties properties = PersistenceInitializer.getDBProperties();
		properties.setProperty(key, value);
		store(properties);
	}

	private static void store(Properties properties) throws IOException {
		try (Writer writer = Files.newBufferedWriter(PersistenceInitializer.getDBConfPath())) {
			properties.store(writer, null);
		}
	}
}
