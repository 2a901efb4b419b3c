package com.elretro.ap7;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.elretro.ap7.util.Analytics;
import com.elretro.ap7.util.PinLocker;

/**
 * Base of the app's screens. Subclasses set PAGENAME before super.onCreate; appSettings is ready
 * when super.onCreate returns. Every resume passes the app-wide PIN lock unless SkipLock was
 * called.
 */
public abstract class BaseActivity extends AppCompatActivity {

	protected String PAGENAME = getClass().getSimpleName();
	protected AppSettings appSettings;
	private Analytics analytics;
	private boolean mbSkipLock = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appSettings = (AppSettings) getApplicationContext();
		appSettings.init(this);

		analytics = new Analytics(this);
		if (PAGENAME.length() > 0) {
			trackPageView("/" + PAGENAME);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!mbSkipLock) {
			PinLocker.unlock(this);
		}
	}

	@Override
	protected void onPause() {
		PinLocker.lock(this);
		super.onPause();
	}

	protected void SkipLock() {
		mbSkipLock = true;
	}

	protected String GetString(int resId) {
		return getResources().getString(resId);
	}

	/**
	 * Safe to call from a background thread: the dialog is always shown on the UI thread.
	 */
	protected void ShowAlert(final String sTitle, final String sMessage) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(BaseActivity.this).setTitle(sTitle).setMessage(sMessage)
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();
			}
		});
	}

	protected void ShowToast(String sMessage) {
		Toast.makeText(this, sMessage, Toast.LENGTH_SHORT).show();
	}

	protected void trackEvent(String category, String action, String label) {
		analytics.trackEvent(category, action, label);
	}

	protected void trackPageView(String page) {
		analytics.trackPageView(page);
	}
}
