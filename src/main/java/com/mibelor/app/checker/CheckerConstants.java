package com.mibelor.app.checker;

/**
 * The Class CheckerConstants for the Check scheduling process.
 */
public class CheckerConstants {

	/** The Constant CHECK_STORED_TIME. */
	public static final String CHECK_STORED_TIME = "check_stored_time";

	/** The Constant CHECK_PREFS_FILE. */
	public static final String CHECK_PREFS_FILE = "check_prefs_file";

	/** The initial delay. */
	public static final long CHECK_MIN_DELAY = 30 * 1000;

	/** The maximum delay. */
	public static final long CHECK_MAX_DELAY = 8 * 60 * 1000;

	//Receiver
	/** The Constant ACTION_START_CHECK. */
	public static final String ACTION_START_CHECK = "com.mibelor.app.action.ACTION_START_CHECKING";
}
