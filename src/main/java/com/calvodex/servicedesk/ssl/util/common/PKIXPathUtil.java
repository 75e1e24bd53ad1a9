/*
 * Maps every CustomTrustStore row to a file path and its password. It reads FILENAME, PASSWORD and
 * HELPDESKID through DataAccessUtil and places the files under conf/ssl of the server home that
 * SDDataManager takes from the working directory.
 */
package com.calvodex.servicedesk.ssl.util.common;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

/**
 * The product's custom truststores.
 */
public class PKIXPathUtil {

	private static final PKIXPathUtil INSTANCE = new PKIXPathUtil();

	public static PKIXPathUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Maps the file of each custom truststore, conf/ssl/HELPDESKID/FILENAME (conf/ssl/FILENAME where
	 * it has no helpdesk, as in asset builds), to its password as stored.
	 */
	public HashMap<String, String> getAllTrustStoresFileToPasswordMap() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("CustomTrustStore"));
		query.addSelectColumn(Column.getColumn("CustomTrustStore", "FILENAME"));
		query.addSelectColumn(Column.getColumn("CustomTrustStore", "PASSWORD"));
		query.addSelectColumn(Column.getColumn("CustomTrustStore", "HELPDESKID"));
		// For a home of /opt/sd this gives /opt/sd/conf/ssl/.
		String sslDir = SDDataManager.getInstance().getConfDir() + "ssl" + File.separator;
		HashMap<String, String> filePathToPassword = new HashMap<>();
		Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("CustomTrustStore");
		while (rows.hasNext()) {
			Row row = rows.next();
			Long helpdeskId = row.getLong("HELPDESKID");
			// Helpdesk 3 and a.keystore give /opt/sd/conf/ssl/3/a.keystore; a null helpdesk gives
			// /opt/sd/conf/ssl/a.keystore.
			String folder = helpdeskId == null ? sslDir : sslDir + helpdeskId + File.separator;
			// Rows resolving to the same path keep the password of whichever comes last.
			filePathToPassword.put(folder + row.getString("FILENAME"), row.getString("PASSWORD"));
		}
		return filePathToPassword;
	}
}
