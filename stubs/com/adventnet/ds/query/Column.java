// Stand-in for the framework's query API: a column of a table, rendered unquoted as Table.COLUMN.
package com.adventnet.ds.query;

public class Column {

	private final String tableAlias;
	private final String columnName;

	public Column(String tableAlias, String columnName) {
		this.tableAlias = tableAlias;
		this.columnName = columnName;
	}

	public static Column getColumn(String tableAlias, String columnName) {
		return new Column(tableAlias, columnName);
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public String getColumnName() {
		return columnName;
	}

	String toSQL() {
		return tableAlias + "." + columnName;
	}
}
