// Stand-in for the framework's FIPS configuration tool: the base class of the handler that it loads,
// and its start, which runs the handler's steps in order. The tool's own JRE and pre/post steps are
// not rebuilt; its database step moves the main database user to SCRAM.
package com.zoho.mickey.fips;

import java.nio.file.Paths;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.Properties;

import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;

public class DefaultFIPSHandler {

	protected String serverHome;
	protected Properties dbProps;

	public static void main(String[] args) throws Exception {
		DefaultFIPSHandler handler = (DefaultFIPSHandler) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		handler.init(args.length > 1 && Boolean.parseBoolean(args[1]));
		handler.preHandle();
		handler.configureJRE();
		handler.configureDB();
		handler.postHandle();
	}

	public void init(boolean isColdStart) throws Exception {
		serverHome = Paths.get(System.getProperty("user.dir")).toAbsolutePath().getParent().toString();
		dbProps = PersistenceInitializer.getDBProperties();
		String dbName = dbProps.getProperty("DBName");
		dbProps.setProperty("password", PersistenceUtil.getDBPasswordProvider(dbName).getPassword(dbProps.getProperty("password")));
	}

	public void preHandle() {
	}

	public void configureJRE() {
	}

	public void configureDB() {
		if (!"postgres".equals(dbProps.getProperty("DBName"))) {
			return;
		}
		try {
			modifyPostgresUserAlgorithm(dbProps.getProperty("username"), dbProps.getProperty("password"));
		} catch (Exception e) {
			throw new RuntimeException("Error while modifying the password algorithm of the database user", e);
		}
	}

	public void postHandle() {
	}

	public String changePasswordForUser(String user, String password, PostgresDBAdapter adapter) {
		// 24 random bytes make 32 characters.
		byte[] randomBytes = new byte[24];
		new SecureRandom().nextBytes(randomBytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes);
	}

	public void modifyPostgresUserAlgorithm(String userName, String password) throws Exception {
		try (Connection connection = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"));
				Statement statement = connection.createStatement();
				PreparedStatement alterRole = connection.prepareStatement("SELECT format('ALTER ROLE %I PASSWORD %L', ?, ?)")) {
			statement.execute("SET password_encryption = 'scram-sha-256'");
			alterRole.setString(1, userName);
			alterRole.setString(2, password);
			try (ResultSet result = alterRole.executeQuery()) {
				result.next();
				statement.execute(result.getString(1));
			}
		}
	}
}
