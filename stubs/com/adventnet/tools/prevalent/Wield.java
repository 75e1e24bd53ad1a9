// Stand-in for the framework's licence manager. No licence is kept here and none can be made:
// every validation refuses.
package com.adventnet.tools.prevalent;

public class Wield {

	private static final Wield INSTANCE = new Wield();

	private String homeDir;

	public static Wield getInstance() {
		return INSTANCE;
	}

	public void validateInvoke(String agreement, String homeDir, boolean showDialog, String licenseDir, boolean exitOnFailure) {
		this.homeDir = homeDir;
		throw refusal();
	}

	public String getProductName() {
		throw refusal();
	}

	private IllegalStateException refusal() {
		return new IllegalStateException("No valid licence was found for the server home " + homeDir);
	}
}
