// Stand-in for the framework's persistence API: the rows that a query fetched, by table.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.adventnet.ds.query.Criteria;

public class DataObject {

	private final Map<String, List<Row>> rowsByTable = new LinkedHashMap<>();

	public void addRow(Row row) {
		rowsByTable.computeIfAbsent(row.getTableName(), tableName -> new ArrayList<>()).add(row);
	}

	public Row getRow(String tableName) {
		return rows(tableName).stream().findFirst().orElse(null);
	}

	public Row getRow(String tableName, Criteria criteria) {
		return rows(tableName).stream().filter(criteria::matches).findFirst().orElse(null);
	}

	public Iterator<Row> getRows(String tableName) {
		return rows(tableName).iterator();
	}

	public boolean isEmpty() {
		return rowsByTable.isEmpty();
	}

	private List<Row> rows(String tableName) {
		return rowsByTable.getOrDefault(tableName, List.of());
	}
}
