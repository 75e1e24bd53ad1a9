// Stand-in for the framework's query API: which rows of a result to fetch, from a start index
// (0 is the first row) for a count of rows.
package com.adventnet.ds.query;

import java.util.List;

public class Range {

	private final int startIndex;
	private final int numberOfObjects;

	public Range(int startIndex, int numberOfObjects) {
		this.startIndex = startIndex;
		this.numberOfObjects = numberOfObjects;
	}

	String toSQL(List<Object> values) {
		values.add(numberOfObjects);
		values.add(startIndex);
		return " LIMIT ? OFFSET ?";
	}
}
