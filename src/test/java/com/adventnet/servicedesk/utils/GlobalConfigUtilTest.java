/*
 * Checks that the lookup needs both parameter and category to match, and that an unknown parameter
 * gives null.
 */
package com.adventnet.servicedesk.utils;

import static com.calvodex.servicedesk.tools.TestServerHome.insert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.tools.TestServerHome;

class GlobalConfigUtilTest {

	@Test
	void valueOfTheParameterInItsCategoryElseNull() throws Exception {
		TestServerHome.create();
		// The same parameter under another category must not be picked up.
		insert("GlobalConfig", "IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED", "OTHER", "false");
		insert("GlobalConfig", "IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED", "SECURITY", "true");

		assertEquals("true", GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED", "SECURITY"));
		assertNull(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_GUEST_ACCOUNT_PASSWORD_CHANGED", "SECURITY"));
	}
}
