// Stand-in for the framework's PostgreSQL adapter: the database is the bundled one when the url of
// conf/database_params.conf names this machine.
package com.adventnet.db.adapter.postgres;

import java.net.URI;

import com.adventnet.persistence.PersistenceInitializer;

public class PostgresDBAdapter {

	public boolean isBundledDB() {
		String host = URI.create(PersistenceInitializer.getConfigurationValue("url").substring("jdbc:".length())).getHost();
		return "localhost".equals(host) || "127.0.0.1".equals(host);
	}
}
