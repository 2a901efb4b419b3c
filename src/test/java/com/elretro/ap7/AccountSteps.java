package com.elretro.ap7;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import backend.Accounts;

/** Steps the account tests share: a fresh app, typing, clicking, the shown dialog. */
final class AccountSteps {

	private AccountSteps() {
	}

	/** A freshly installed app (its static caches emptied) with the backend replacement running. */
	static void freshApp() {
		AppRunner.reset();
		backend.Backend.start();
		AppRunner.startServices();
	}

	/** Launches Init on a fresh install and waits for the first-run setup of Main. */
	static Activity firstStart() {
		Activity main = AppRunner.launch();
		AppRunner.waitUntil("first-run setup", 20000, () -> !((AppSettings) main.getApplication()).IsFirstTimeRun()
				&& !ShadowDialog.getLatestDialog().isShowing());
		return main;
	}

	/** An account on the server, logged in from Init (Main, UserLogin), ending on MainTab. */
	static Activity logIn(String nickname, String password) {
		Activity main = firstStart();
		click(main, R.id.btnLogin);
		Activity login = AppRunner.start(AppRunner.nextStarted());
		type(login, R.id.txtNickname, nickname);
		type(login, R.id.txtPassword, password);
		click(login, R.id.btnLogin);
		AppRunner.waitUntil("MainTab", 20000, login::isFinishing);
		return AppRunner.start(AppRunner.nextStarted());
	}

	static Accounts.Account account(String nickname) {
		Accounts.ACCOUNTS.remove(nickname);
		return Accounts.create(nickname, "secret1", nickname + "@mail.example", "1990-04-02", "F");
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		if (!view.performClick()) {
			invokeOnClick(activity, view);
		}
		AppRunner.settle(100);
	}

	private static void invokeOnClick(Activity activity, View view) {
		try {
			activity.getClass().getMethod("onClick", View.class).invoke(activity, view);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Presses a button of the alert dialog on top. */
	static void press(int which) {
		((AlertDialog) dialog()).getButton(which).performClick();
		AppRunner.settle(100);
	}

	/** Waits until an alert shows, and returns its text. */
	static String alert(Activity activity) {
		AppRunner.waitUntil("an alert", 20000, () -> dialog() instanceof AlertDialog && !(dialog() instanceof ProgressDialog));
		return String.join("\n", AppRunner.visibleTexts(activity));
	}

	static Intent started() {
		Intent intent = AppRunner.nextStarted();
		if (intent == null) {
			throw new AssertionError("no activity was started");
		}
		return intent;
	}
}
