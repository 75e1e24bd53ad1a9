package com.calvodex.servicedesk.asset.util;

/**
 * Constants of the UEM integration.
 */
public class DCBundlingUtil {

	/**
	 * The User-Agent that the product's requests to the UEM server send.
	 */
	public static final String DC_USER_AGENT = "CalvoDex-ServiceDesk";
}
