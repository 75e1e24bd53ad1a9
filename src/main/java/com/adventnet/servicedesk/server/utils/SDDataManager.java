package com.adventnet.servicedesk.server.utils;

import java.io.File;
import java.nio.file.Paths;

/**
 * Locates the server home. The tools run from its bin folder, so the server home is the parent of
 * the working directory.
 */
public class SDDataManager {

	private static final SDDataManager INSTANCE = new SDDataManager();

	public static SDDataManager getInstance() {
		return INSTANCE;
	}

	/**
	 * The server home, with a trailing separator.
	 */
	public String getRootDir() {
		return Paths.get(System.getProperty("user.dir")).toAbsolutePath().getParent() + File.separator;
	}

	/**
	 * The conf folder of the server home, with a trailing separator.
	 */
	public String getConfDir() {
		return getRootDir() + "conf" + File.separator;
	}
}
