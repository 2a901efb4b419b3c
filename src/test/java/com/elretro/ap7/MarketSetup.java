package com.elretro.ap7;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elretro.ap7.dal.dalUser;
import com.elretro.ap7.dto.dtoUserProfile;
import com.elretro.ap7.service.ServiceDownload;
import com.elretro.ap7.util.PinLocker;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.Accounts;
import backend.Backend;


/** What the market tests share: a signed-in user on a fresh app, its bound services, and finding and tapping views. */
final class MarketSetup {

	/** The download service the screens bind to in this test. */
	static ServiceDownload downloads;

	private MarketSetup() {
	}

	/**
	 * A user signed in on the server (with this credit) and on the device (with this stored balance, the profile
	 * row a login leaves), the PIN lock off; the app's process-wide settings and database start afresh.
	 */
	static Accounts.Account signIn(String nick, int credit, int storedBalance) throws Exception {
		AppRunner.reset();
		Backend.start();
		Accounts.Account account = Accounts.create(nick, "secret1", nick + "@mail.example", "1990-04-02", "F");
		account.token = "token-" + nick;
		account.tokenExpiry = System.currentTimeMillis() + 86400000L;
		account.credit = credit;

		AppSettings app = (AppSettings) RuntimeEnvironment.getApplication();
		app.init(app);
		app.setFirstTimeRun(false);
		app.setNickname(nick);
		app.setToken(account.token);
		app.SetPreferenceInt("ForceLogout", 1);
		new PinLocker().setPIN(app, 0, "");
		dtoUserProfile profile = new dtoUserProfile();
		profile.setNickname(nick);
		profile.setBalance(storedBalance);
		new dalUser(app).AddUserToDB(profile);

		AppRunner.startComponents();
		downloads = AppRunner.service(ServiceDownload.class);
		return account;
	}

	/** The app from its start, signed in: MainTab with the market tab loaded. */
	static Activity marketHome() {
		Activity main = AppRunner.launch();
		AppRunner.waitUntil("the market sections", 20000, () -> AppRunner.visibleTexts(main).contains("Harbour Lights"));
		return main;
	}

	/** The next activity started of that type (others started before it are passed over), started. */
	static Activity next(Class<? extends Activity> type) {
		for (Intent intent; (intent = AppRunner.nextStarted()) != null; ) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
				return AppRunner.start(intent);
			}
		}
		throw new AssertionError("not started: " + type.getSimpleName());
	}

	/** Taps the shown view with this text, or the nearest parent of it that takes taps. */
	static void tap(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		if (view == null) {
			throw new AssertionError("not shown: " + text + " in " + AppRunner.visibleTexts(activity));
		}
		while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		view.performClick();
		AppRunner.settle(300);
	}

	static View find(View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The texts of the dialog on top, or none. */
	static List<String> dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		List<String> texts = new ArrayList<>();
		if (dialog != null && dialog.isShowing()) {
			collect(dialog.getWindow().getDecorView(), texts);
		}
		return texts;
	}

	/** Taps the button of the dialog on top that shows this text. */
	static void answer(String button) {
		View view = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button);
		view.performClick();
		AppRunner.settle(300);
	}

	private static void collect(View view, List<String> texts) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
