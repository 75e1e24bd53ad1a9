/*
 * Runs the three queries through DataAccessUtil against the real test database. Each test first
 * checks an empty or non-matching case, then inserts rows that must be found, so both sides of
 * each criteria are covered.
 */
package com.calvodex.sdpod.v3api.utils;

import static com.calvodex.servicedesk.tools.TestServerHome.insert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.tools.TestServerHome;

/**
 * The queries of CommonFIPSHandler's checks, built as the handler builds them.
 */
class DataAccessUtilTest {

	/**
	 * The long literal keeps later products in long; 90 days is 7,776,000,000 ms, beyond the int
	 * range.
	 */
	private static final long ONE_DAY_IN_MILLIS = 24 * 60 * 60 * 1000L;

	/**
	 * Runs before every test, so each starts from empty tables.
	 */
	@BeforeEach
	void createServerHome() throws Exception {
		TestServerHome.create();
	}

	@Test
	void uemQueryKeepsTheUemServiceRowsAndPicksAValueByItsKey() throws Exception {
		// Before any insert the join finds nothing, so no ServiceActionConfig Row exists.
		assertNull(DataAccessUtil.getInstance().get(uemQuery()).getRow("ServiceActionConfig"));

		// Service 1 reaches configs 100 and 101 through action 10. Config 200 reaches the other
		// service through action 20 and must be dropped by the service-name criteria.
		insert("Services", 1L, "UEM Products");
		insert("Services", 2L, "Other Service");
		insert("ServiceAction", 10L, 1L);
		insert("ServiceAction", 20L, 2L);
		insert("ServiceActionConfig", 100L, 10L, "accesstoken", "encrypted-token");
		insert("ServiceActionConfig", 101L, 10L, "url", "https://uem.test");
		insert("ServiceActionConfig", 200L, 20L, "url", "https://other.test");
		DataObject dataObject = DataAccessUtil.getInstance().get(uemQuery());

		Set<Long> configIds = new HashSet<>();
		Iterator<Row> rows = dataObject.getRows("ServiceActionConfig");
		// A set checks which configs come back, whatever their order.
		rows.forEachRemaining(row -> configIds.add(row.getLong("SERVICEACTIONCONFIGID")));
		assertEquals(Set.of(100L, 101L), configIds);
		assertEquals(1L, dataObject.getRow("Services").getLong("SERVICEID"));
		// getRow with a Criteria picks the config whose PARAM_KEY matches, which is how a value is
		// read by its key.
		assertEquals("https://uem.test", dataObject.getRow("ServiceActionConfig",
				new Criteria(new Column("ServiceActionConfig", "PARAM_KEY"), "url", Criteria.EQUAL)).getString("PARAM_VALUE"));
		assertEquals("encrypted-token", dataObject.getRow("ServiceActionConfig",
				new Criteria(new Column("ServiceActionConfig", "PARAM_KEY"), "accesstoken", Criteria.EQUAL)).getString("PARAM_VALUE"));
	}

	@Test
	void snmpQueryMatchesEitherRestrictedAlgorithmAndFetchesOneRowAtMost() throws Exception {
		// SHA256 with AES is neither in the IN list nor DES, so the result is empty.
		insert("SnmpV3Credentials", 1L, "SHA256", "AES");
		assertTrue(DataAccessUtil.getInstance().get(snmpQuery()).isEmpty());

		// DES alone satisfies the OR.
		insert("SnmpV3Credentials", 2L, "SHA256", "DES");
		assertEquals(2L, DataAccessUtil.getInstance().get(snmpQuery()).getRow("SnmpV3Credentials").getLong("CREDENTIALID"));

		// create truncates again, so rows 1 and 2 are gone.
		TestServerHome.create();
		// Both rows match through the IN list, but the range fetches one.
		insert("SnmpV3Credentials", 3L, "MD5", "AES");
		insert("SnmpV3Credentials", 4L, "SHA", "AES");
		DataObject dataObject = DataAccessUtil.getInstance().get(snmpQuery());
		assertFalse(dataObject.isEmpty());
		Iterator<Row> rows = dataObject.getRows("SnmpV3Credentials");
		rows.next();
		assertFalse(rows.hasNext());
	}

	@Test
	void remoteServerQueryFindsOnlyImportsOfTheLastNinetyDays() throws Exception {
		long now = System.currentTimeMillis();
		// 91 days old lies before the 90-day threshold, which is computed when the query is built.
		insert("CentralDataInfo", 1L, now - 91 * ONE_DAY_IN_MILLIS);
		assertNull(DataAccessUtil.getInstance().get(remoteServerQuery()).getRow("CentralDataInfo"));

		// 89 days old is inside it, while row 1 still fails.
		insert("CentralDataInfo", 2L, now - 89 * ONE_DAY_IN_MILLIS);
		assertEquals(2L, DataAccessUtil.getInstance().get(remoteServerQuery()).getRow("CentralDataInfo").getLong("CENTRALDATAID"));
	}

	private static SelectQuery uemQuery() {
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ServiceActionConfig"));
		sql.addSelectColumn(new Column("ServiceActionConfig", "PARAM_KEY"));
		sql.addSelectColumn(new Column("ServiceActionConfig", "PARAM_VALUE"));
		sql.addSelectColumn(new Column("Services", "SERVICENAME"));
		sql.addSelectColumn(new Column("ServiceAction", "SERVICEACTIONID"));
		sql.addSelectColumn(new Column("ServiceActionConfig", "SERVICEACTIONCONFIGID"));
		sql.addSelectColumn(new Column("Services", "SERVICEID"));
		// Inner joins keep only configs whose action and service both exist.
		sql.addJoin(new Join("ServiceActionConfig", "ServiceAction", new String[] { "SERVICEACTIONID" }, new String[] { "SERVICEACTIONID" }, Join.INNER_JOIN));
		sql.addJoin(new Join("ServiceAction", "Services", new String[] { "SERVICEID" }, new String[] { "SERVICEID" }, Join.INNER_JOIN));
		sql.setCriteria(new Criteria(new Column("Services", "SERVICENAME"), "UEM Products", Criteria.EQUAL));
		return sql;
	}

	private static SelectQuery snmpQuery() {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SnmpV3Credentials"));
		Criteria authCri = new Criteria(Column.getColumn("SnmpV3Credentials", "AUTHENTICATIONPROTOCOL"), new String[] { "MD5", "SHA" }, Criteria.IN);
		Criteria encCri = new Criteria(Column.getColumn("SnmpV3Credentials", "ENCRYPTIONPROTOCOL"), "DES", Criteria.EQUAL);
		// Renders as (… IN (?, ?) OR … = ?) with values MD5, SHA, DES.
		sq.setCriteria(authCri.or(encCri));
		sq.addSelectColumn(Column.getColumn("SnmpV3Credentials", "CREDENTIALID"));
		// Adds LIMIT ? OFFSET ? bound to 1 and 0, so at most the first matching row comes back.
		sq.setRange(new Range(0, 1));
		return sq;
	}

	private static SelectQuery remoteServerQuery() {
		SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("CentralDataInfo"));
		selectQuery.addSelectColumn(new Column("CentralDataInfo", "IMPORTEDTIME"));
		selectQuery.addSelectColumn(new Column("CentralDataInfo", "CENTRALDATAID"));
		// The threshold is epoch milliseconds at build time, compared with >=.
		selectQuery.setCriteria(new Criteria(new Column("CentralDataInfo", "IMPORTEDTIME"), System.currentTimeMillis() - 90 * ONE_DAY_IN_MILLIS, Criteria.GREATER_EQUAL));
		return selectQuery;
	}
}
