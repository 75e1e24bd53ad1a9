// Stand-in for the framework's persistence API: one row of a table, its values keyed by column name.
package com.adventnet.persistence;

import java.util.HashMap;
import java.util.Map;

public class Row {

	private final String tableName;
	private final Map<String, Object> values = new HashMap<>();

	public Row(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public void set(String columnName, Object value) {
		values.put(columnName, value);
	}

	public Object get(String columnName) {
		return values.get(columnName);
	}

	public String getString(String columnName) {
		Object value = get(columnName);
		return value == null ? null : value.toString();
	}

	public Long getLong(String columnName) {
		Object value = get(columnName);
		return value == null ? null : ((Number) value).longValue();
	}
}
