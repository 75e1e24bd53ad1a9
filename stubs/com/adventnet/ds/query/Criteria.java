// Stand-in for the framework's query API: a condition on a column (equal, greater or equal, in an
// array of values), or two conditions joined by OR. It renders itself as SQL with ? placeholders,
// and is also matched against the rows of a DataObject.
package com.adventnet.ds.query;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import com.adventnet.persistence.Row;

public class Criteria {

	public static final int EQUAL = 0;
	public static final int GREATER_EQUAL = 4;
	public static final int IN = 8;

	private final Column column;
	private final Object value;
	private final int comparator;
	private final Criteria left;
	private final Criteria right;

	public Criteria(Column column, Object value, int comparator) {
		this(column, value, comparator, null, null);
	}

	private Criteria(Column column, Object value, int comparator, Criteria left, Criteria right) {
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.left = left;
		this.right = right;
	}

	public Criteria or(Criteria criteria) {
		return new Criteria(null, null, -1, this, criteria);
	}

	public boolean matches(Row row) {
		if (left != null) {
			return left.matches(row) || right.matches(row);
		}
		Object actual = row.get(column.getColumnName());
		return switch (comparator) {
			case IN -> Arrays.asList((Object[]) value).contains(actual);
			case GREATER_EQUAL -> actual != null && ((Comparable<Object>) actual).compareTo(value) >= 0;
			default -> Objects.equals(actual, value);
		};
	}

	String toSQL(List<Object> values) {
		if (left != null) {
			return "(" + left.toSQL(values) + " OR " + right.toSQL(values) + ")";
		}
		if (comparator == IN) {
			Object[] items = (Object[]) value;
			Collections.addAll(values, items);
			return column.toSQL() + " IN (" + String.join(", ", Collections.nCopies(items.length, "?")) + ")";
		}
		values.add(value);
		return column.toSQL() + (comparator == GREATER_EQUAL ? " >= ?" : " = ?");
	}
}
