/*
 * Starts the handler through DefaultFIPSHandler.main and expects class initialization to fail with
 * the licence message naming the server home.
 */
package com.calvodex.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.zoho.mickey.fips.DefaultFIPSHandler;

class CommonFIPSHandlerStartTest {

	@Test
	void theToolsRunOfTheHandlerStopsAtTheLicenceCheck() {
		ExceptionInInitializerError error = assertThrows(ExceptionInInitializerError.class,
				() -> DefaultFIPSHandler.main(new String[] { "com.calvodex.servicedesk.tools.CommonFIPSHandler" }));
		// getRootDir ends with a separator, so the expected message does too.
		assertEquals("No valid licence was found for the server home " + SDDataManager.getInstance().getRootDir(), error.getCause().getMessage());
	}
}
