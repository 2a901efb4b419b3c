package com.elretro.ap7;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.elretro.ap7.util.PinLocker;

/**
 * Launcher. Shows nothing: it routes to the welcome screen (Main) when the app is new or nobody is
 * logged in, otherwise to MainTab behind the PIN lock, and finishes. An invitation link
 * (".../invite?ref=<code>") leaves its code in CONST.referralCode for MainTab to accept.
 */
public class Init extends Activity {

	private AppSettings appSettings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appSettings = (AppSettings) getApplicationContext();
		appSettings.init(this);
		Route(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Route(intent);
	}

	private void Route(Intent intent) {
		Uri data = intent.getData();
		if (data != null && data.isHierarchical() && data.getQueryParameter("ref") != null) {
			CONST.referralCode = data.getQueryParameter("ref");
		}

		if (appSettings.IsFirstTimeRun() || appSettings.getToken().length() == 0
				|| appSettings.getNickname().length() == 0) {
			// First-run setup and login happen in Main, which is never put behind the PIN lock
			// on first run.
			startActivity(new Intent(this, Main.class));
		} else {
			// MainTab accepts a pending referral code, or on the first install asks the server
			// for a deferred invitation, when started with this action.
			Intent intentMain = new Intent(this, MainTab.class);
			intentMain.setAction(MainTab.AUTO_ACCEPT_INVITATION);
			startActivity(intentMain);
			// MainTab does not lock by itself; the lock screen goes on top of it when a PIN is set.
			PinLocker.unlock(this);
		}
		finish();
	}
}
