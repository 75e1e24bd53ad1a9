package com.adventnet.servicedesk.tools;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;

/**
 * JDBC connections to the database that conf/database_params.conf names.
 */
public class ConnectionUtil {

	public static boolean stopDBServer = false;

	private static final List<Connection> CONNECTIONS = new ArrayList<>();

	public static Connection getConnection(String dbName) throws Exception {
		Properties dbProps = PersistenceInitializer.getDBProperties();
		String password = PersistenceUtil.getDBPasswordProvider(dbName).getPassword(dbProps.getProperty("password"));
		Connection connection = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), password);
		CONNECTIONS.add(connection);
		return connection;
	}

	/**
	 * Once stopDBServer is set, closes the connections still open. The database server is this
	 * machine's service, standing in for the bundled one, and is never stopped.
	 */
	public static void shutDownDB() throws SQLException {
		if (!stopDBServer) {
			return;
		}
		for (Connection connection : CONNECTIONS) {
			connection.close();
		}
		CONNECTIONS.clear();
	}
}
