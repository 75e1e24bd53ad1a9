/*
 * Checks both path shapes: helpdesk 3 lands in conf/ssl/3, a null helpdesk directly in conf/ssl,
 * each with its own password.
 */
package com.calvodex.servicedesk.ssl.util.common;

import static com.calvodex.servicedesk.tools.TestServerHome.insert;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.tools.TestServerHome;

class PKIXPathUtilTest {

	@Test
	void truststoresLieUnderTheirHelpdeskFolderOrDirectlyUnderSsl() throws Exception {
		TestServerHome.create();
		insert("CustomTrustStore", 1L, "DCAPIChannel.keystore", "helpdesk-password", 3L);
		insert("CustomTrustStore", 2L, "asset.keystore", "asset-password", null);

		// HOME and SDDataManager both take the parent of the working directory, so the paths
		// agree; the expected paths use / separators.
		String sslDir = TestServerHome.HOME.resolve("conf").resolve("ssl").toString();
		assertEquals(Map.of(sslDir + "/3/DCAPIChannel.keystore", "helpdesk-password", sslDir + "/asset.keystore", "asset-password"),
				PKIXPathUtil.getInstance().getAllTrustStoresFileToPasswordMap());
	}
}
