// Stand-in for the framework's query API: a select query that renders itself as SQL.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

	void addSelectColumn(Column column);

	void setCriteria(Criteria criteria);

	void setRange(Range range);

	List<Column> getSelectColumns();

	/**
	 * Returns the query as SQL with ? placeholders, adding their values to the list in order.
	 */
	String toSQL(List<Object> values);
}
