package com.elretro.ap7.util;

import android.util.Log;

/**
 * The app's log wrapper over android.util.Log. A null tag is logged under "VibeLog".
 * InitAnalytics additionally logs every crash of the process once before the default handler runs.
 */
public class VibeLog {

	private static final String DEFAULT_TAG = "VibeLog";

	private static boolean mbAnalyticsStarted = false;

	public static void e(String tag, Throwable ex) {
		Log.e(Tag(tag), String.valueOf(ex), ex);
	}

	public static void e(String tag, String msg) {
		Log.e(Tag(tag), String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(Tag(tag), String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(Tag(tag), String.valueOf(msg));
	}

	/**
	 * Starts crash reporting once per process: an uncaught exception is logged here, then handed
	 * on to the handler that was installed before.
	 */
	public static synchronized void InitAnalytics() {
		if (mbAnalyticsStarted)
			return;
		mbAnalyticsStarted = true;

		final Thread.UncaughtExceptionHandler oPrevious = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				Log.e(DEFAULT_TAG, "Crash in thread " + thread.getName(), ex);
				if (oPrevious != null)
					oPrevious.uncaughtException(thread, ex);
			}
		});
	}

	private static String Tag(String tag) {
		return tag == null ? DEFAULT_TAG : tag;
	}
}
