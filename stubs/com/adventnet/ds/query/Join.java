// Stand-in for the framework's query API: a join from a base table to a referenced table on pairs
// of columns. Type 1 is an inner join, any other a left join.
package com.adventnet.ds.query;

public class Join {

	public static final int INNER_JOIN = 1;

	private final String baseTable;
	private final String referencedTable;
	private final String[] baseColumns;
	private final String[] referencedColumns;
	private final int type;

	public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int type) {
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.baseColumns = baseColumns;
		this.referencedColumns = referencedColumns;
		this.type = type;
	}

	String toSQL() {
		StringBuilder sql = new StringBuilder(type == INNER_JOIN ? " INNER JOIN " : " LEFT JOIN ");
		sql.append(referencedTable).append(" ON ");
		for (int i = 0; i < baseColumns.length; i++) {
			sql.append(i > 0 ? " AND " : "").append(baseTable).append('.').append(baseColumns[i])
					.append(" = ").append(referencedTable).append('.').append(referencedColumns[i]);
		}
		return sql.toString();
	}
}
