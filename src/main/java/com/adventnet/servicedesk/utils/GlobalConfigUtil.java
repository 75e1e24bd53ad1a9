/*
 * Looks up one GlobalConfig value by parameter and category with a parameterized query, on a
 * connection that ConnectionUtil opens for the configured database and that try-with-resources
 * closes after each call.
 */
package com.adventnet.servicedesk.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.tools.ConnectionUtil;

/**
 * Reads the product's global configuration.
 */
public class GlobalConfigUtil {

	private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

	public static GlobalConfigUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The value of the parameter in the category, or null when there is none.
	 */
	public String getGlobalConfigValue(String parameter, String category) throws Exception {
		try (Connection connection = ConnectionUtil.getConnection(PersistenceInitializer.getConfigurationValue("DBName"));
				PreparedStatement statement = connection.prepareStatement("SELECT PARAMVALUE FROM GlobalConfig WHERE PARAMETER = ? AND CATEGORY = ?")) {
			statement.setString(1, parameter);
			statement.setString(2, category);
			try (ResultSet result = statement.executeQuery()) {
				// Only the first matching row counts, and without ORDER BY the database picks
				// which one; no match gives null, as does a stored SQL NULL.
				return result.next() ? result.getString(1) : null;
			}
		}
	}
}
