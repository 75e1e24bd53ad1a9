/*
 * Runs a SelectQuery over JDBC and packs each result row into Rows of a DataObject. The query
 * renders itself as SQL with ? placeholders and fills a list with their values in the same order.
 * Each value is bound by that position, and each result column is read back by the position of its
 * select column, so the select list and the rendered column order must agree.
 */
package com.calvodex.sdpod.v3api.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tools.ConnectionUtil;

/**
 * Runs select queries on the database.
 */
public class DataAccessUtil {

	private static final DataAccessUtil INSTANCE = new DataAccessUtil();

	public static DataAccessUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns, for each result row, one Row for each table among the selected columns, keyed by the
	 * column names that the query selected.
	 */
	public DataObject get(SelectQuery query) throws Exception {
		List<Object> values = new ArrayList<>();
		String sql = query.toSQL(values);
		List<Column> columns = query.getSelectColumns();
		DataObject dataObject = new DataObject();
		try (Connection connection = ConnectionUtil.getConnection(PersistenceInitializer.getConfigurationValue("DBName"));
				PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < values.size(); i++) {
				// JDBC parameters are 1-based; values hold criteria values first, then LIMIT and
				// OFFSET.
				statement.setObject(i + 1, values.get(i));
			}
			try (ResultSet result = statement.executeQuery()) {
				while (result.next()) {
					Map<String, Row> rowOfTable = new LinkedHashMap<>();
					for (int i = 0; i < columns.size(); i++) {
						Column column = columns.get(i);
						// Columns are grouped by table alias, and computeIfAbsent hands the alias
						// to the Row constructor. The UEM test's six columns give Rows for
						// ServiceActionConfig, Services and ServiceAction, in that order.
						rowOfTable.computeIfAbsent(column.getTableAlias(), Row::new).set(column.getColumnName(), result.getObject(i + 1));
					}
					// Nothing merges repeats here, so a Services row joined to two configs is
					// added once per result row.
					rowOfTable.values().forEach(dataObject::addRow);
				}
			}
		}
		return dataObject;
	}
}
