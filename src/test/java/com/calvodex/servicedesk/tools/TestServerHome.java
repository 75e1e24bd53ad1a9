/*
 * Prepares the tests' database before each test. create wipes conf, rewrites database_params.conf,
 * applies schema.sql and truncates the tables, so ConnectionUtil's connections reach the test
 * database. insert adds one row by position.
 */
package com.calvodex.servicedesk.tools;

import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Collections;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

/**
 * The tests' server home: the parent of the folder that they run from (target/serverhome), its
 * conf/database_params.conf pointing at the database that the setting test.db.url names, with the
 * tables of schema.sql, empty.
 */
public final class TestServerHome {

	public static final Path HOME = Paths.get(System.getProperty("user.dir")).toAbsolutePath().getParent();

	public static void create() throws Exception {
		Path conf = HOME.resolve("conf");
		if (Files.exists(conf)) {
			try (Stream<Path> paths = Files.walk(conf)) {
				// Reverse order deletes files before their folders, since Files.delete refuses a
				// non-empty directory.
				for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
					Files.delete(path);
				}
			}
		}
		Files.createDirectories(conf);
		Properties dbProps = new Properties();
		dbProps.setProperty("DBName", "postgres");
		// -Dtest.db.url overrides it; otherwise a local PostgreSQL database named test on port
		// 5432 is used.
		dbProps.setProperty("url", System.getProperty("test.db.url", "jdbc:postgresql://localhost:5432/test"));
		dbProps.setProperty("username", "postgres");
		// The value is stored encrypted; ConnectionUtil passes it through the password provider
		// before connecting.
		dbProps.setProperty("password", CryptoUtil.encrypt("postgres-password"));
		try (Writer writer = Files.newBufferedWriter(conf.resolve("database_params.conf"))) {
			dbProps.store(writer, null);
		}
		try (Connection connection = ConnectionUtil.getConnection("postgres"); Statement statement = connection.createStatement()) {
			// The whole script runs as one statement string, and every create runs it again, so it
			// must tolerate being repeated.
			statement.execute(new String(TestServerHome.class.getResourceAsStream("/schema.sql").readAllBytes(), StandardCharsets.UTF_8));
			// A table missing from this list keeps its rows between tests.
			statement.execute("TRUNCATE ServerStatus, GlobalConfig, Services, ServiceAction, ServiceActionConfig, CustomTrustStore, "
					+ "CentralDataInfo, SnmpV3Credentials, SamlSPCertificate");
		}
	}

	public static void insert(String table, Object... values) throws Exception {
		// Three values give ?, ?, ?; no column list is named, so values must follow the table's
		// column order.
		String placeholders = String.join(", ", Collections.nCopies(values.length, "?"));
		try (Connection connection = ConnectionUtil.getConnection("postgres");
				PreparedStatement statement = connection.prepareStatement("INSERT INTO " + table + " VALUES (" + placeholders + ")")) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			statement.executeUpdate();
		}
	}
}
