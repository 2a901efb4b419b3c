package com.elretro.ap7.util;

import android.content.Context;

/**
 * Data steps DBAdapter runs while it raises an old database (from before version 5) to the
 * current schema. The schema changes themselves are in DBAdapter; the rows and files of those
 * versions need no conversion here, so each step only records that it ran. A database created
 * new is at the current version and never calls them.
 */
public class UtilUpgrade {

	private static final String PAGENAME = "UtilUpgrade";

	private final Context moContext;

	public UtilUpgrade(Context context) {
		moContext = context;
	}

	/** After version 2 to 3 (FantasyLibrary, FantasyDownload and ContactProfile created empty). */
	public void VersionTwo() {
		VibeLog.d(PAGENAME, "Upgrade step two done for " + moContext.getPackageName());
	}

	/**
	 * After version 4 (MyTunes columns added, copy kept in TempFantasy). Returns true when the
	 * database may be recorded as version 5.
	 */
	public boolean VersionThree() {
		VibeLog.d(PAGENAME, "Upgrade step three done for " + moContext.getPackageName());
		return true;
	}

	/** Before version 5 to 6 (Balance and FL_LastModified columns). */
	public void VersionFour() {
		VibeLog.d(PAGENAME, "Upgrade step four done for " + moContext.getPackageName());
	}
}
