package com.elretro.ap7.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.elretro.ap7.AppSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Usage tracker that records on the device only: page views and events are logged and kept in
 * the private preferences file "analytics" (the last MAX_HITS hits, one per line). Nothing is
 * sent anywhere. When the "AnalyticsSetting" preference is 0 (switched off in UserSecurity)
 * nothing is recorded.
 */
public class Analytics {

	private static final String PAGENAME	= "Analytics";
	private static final String STORE		= "analytics";
	private static final String KEY_HITS	= "Hits";
	private static final int MAX_HITS		= 100;
	private static final int DISPATCH_AT	= 20;

	/** Hits not yet written, shared by all trackers of the process. */
	private static final List<String> maPending = new ArrayList<String>();

	private final AppSettings moSettings;
	private final SharedPreferences moStore;
	private final long mlSessionStart;

	public Analytics(Context context) {
		Context oApp = context.getApplicationContext();
		moSettings = new AppSettings();
		moSettings.init(oApp);
		moStore = oApp.getSharedPreferences(STORE, Context.MODE_PRIVATE);
		mlSessionStart = System.currentTimeMillis();
	}

	public void trackPageView(String asPage) {
		Track("page", asPage);
	}

	public void trackEvent(String asCategory, String asAction, String asLabel) {
		Track("event", asCategory + "|" + asAction + "|" + asLabel);
	}

	/**
	 * Writes the pending hits to the store.
	 */
	public void dispatch() {
		List<String> aHits;
		synchronized (maPending) {
			if (maPending.isEmpty())
				return;
			aHits = new ArrayList<String>(maPending);
			maPending.clear();
		}

		synchronized (moStore) {
			List<String> aStored = new ArrayList<String>();
			String sStored = moStore.getString(KEY_HITS, "");
			if (sStored.length() > 0) {
				for (String sHit : sStored.split("\n"))
					aStored.add(sHit);
			}
			aStored.addAll(aHits);
			while (aStored.size() > MAX_HITS)
				aStored.remove(0);

			StringBuilder oText = new StringBuilder();
			for (String sHit : aStored) {
				if (oText.length() > 0)
					oText.append('\n');
				oText.append(sHit);
			}
			moStore.edit().putString(KEY_HITS, oText.toString()).commit();
		}
	}

	/**
	 * Records the end of this tracker's session with its length in seconds, then dispatches.
	 */
	public void stopSession() {
		Track("session", "end|" + ((System.currentTimeMillis() - mlSessionStart) / 1000));
		dispatch();
	}

	private boolean IsEnabled() {
		return moSettings.GetPreferenceInt("AnalyticsSetting") != 0;
	}

	private void Track(String asType, String asData) {
		if (!IsEnabled())
			return;

		String sHit = System.currentTimeMillis() + "|" + asType + "|" + String.valueOf(asData).replace("\n", " ");
		VibeLog.d(PAGENAME, sHit);

		boolean bDispatch;
		synchronized (maPending) {
			maPending.add(sHit);
			bDispatch = maPending.size() >= DISPATCH_AT;
		}
		if (bDispatch)
			dispatch();
	}
}
