// Stand-in for the framework's relational API: gives the adapter of the installation's database.
package com.adventnet.db.api;

import com.adventnet.db.adapter.postgres.PostgresDBAdapter;

public class RelationalAPI {

	private static final RelationalAPI INSTANCE = new RelationalAPI();

	public static RelationalAPI getInstance() {
		return INSTANCE;
	}

	public PostgresDBAdapter getDBAdapter() {
		return new PostgresDBAdapter();
	}
}
