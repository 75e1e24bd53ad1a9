// Stand-in for the framework's query API: a select query on a base table, with joins, a criteria
// and a range.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SelectQueryImpl implements SelectQuery {

	private final Table table;
	private final List<Column> selectColumns = new ArrayList<>();
	private final List<Join> joins = new ArrayList<>();
	private Criteria criteria;
	private Range range;

	public SelectQueryImpl(Table table) {
		this.table = table;
	}

	@Override
	public void addSelectColumn(Column column) {
		selectColumns.add(column);
	}

	public void addJoin(Join join) {
		joins.add(join);
	}

	@Override
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public void setRange(Range range) {
		this.range = range;
	}

	@Override
	public List<Column> getSelectColumns() {
		return selectColumns;
	}

	@Override
	public String toSQL(List<Object> values) {
		StringBuilder sql = new StringBuilder("SELECT ");
		sql.append(selectColumns.stream().map(Column::toSQL).collect(Collectors.joining(", ")));
		sql.append(" FROM ").append(table.getTableName());
		joins.forEach(join -> sql.append(join.toSQL()));
		if (criteria != null) {
			sql.append(" WHERE ").append(criteria.toSQL(values));
		}
		if (range != null) {
			sql.append(range.toSQL(values));
		}
		return sql.toString();
	}
}
