package com.elretro.ap7;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import backend.Accounts;

import static org.robolectric.Shadows.shadowOf;

/** Steps the account tests share: a fresh app, typing, clicking, the shown dialog. */
final class AccountSteps {

	private AccountSteps() {
	}

	/** A freshly installed app (its static caches emptied) with the backend replacement running. */
	static void freshApp() {
		AppRunner.reset();
		// The Facebook SDK keeps its signed-in user in memory across the tests of one JVM; a fresh install has none.
		if (FacebookSdk.isInitialized()) {
			LoginManager.getInstance().logOut();
		}
		backend.Backend.start();
		AppRunner.startComponents();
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

	/** Logs the account in from Init and opens MainTab's settings tab. */
	static MainTab settingsTab(String nickname) {
		MainTab mainTab = (MainTab) logIn(nickname, "secret1");
		((ViewPager) mainTab.findViewById(R.id.view_pager)).setCurrentItem(4, false);
		AppRunner.settle(500);
		return mainTab;
	}

	/** The app started again in a new process: static state gone, settings and database kept. */
	static Activity restart() {
		AppRunner.reset();
		AppRunner.startComponents();
		return AppRunner.launch();
	}

	/** Taps the row that shows this label and returns the screen it opened (null: none). */
	static Activity row(Activity screen, String label) {
		tap(screen, label);
		Intent intent = AppRunner.nextStarted();
		return intent == null ? null : AppRunner.start(intent);
	}

	static void tap(Activity screen, String label) {
		View row = find(screen.getWindow().getDecorView(), label);
		if (row == null) {
			throw new AssertionError("no row " + label);
		}
		row.performClick();
		AppRunner.settle(300);
	}

	private static View find(View view, String label) {
		if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
			for (Object row = view; row instanceof View; row = ((View) row).getParent()) {
				if (((View) row).hasOnClickListeners()) {
					return (View) row;
				}
			}
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), label);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Takes a photo with the camera from the screen's photo button: a camera app answers with a small picture. */
	static void takePhoto(Activity screen, int button) throws IOException {
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera.example";
		camera.activityInfo.name = "Camera";
		shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		// FileProvider keeps the folders of the first test's app in its cache; a process has one app.
		((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
		click(screen, button);
		ListView options = ((AlertDialog) dialog()).getListView();
		options.performItemClick(options.getChildAt(0), 0, 0);
		AppRunner.settle(100);
		Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
		if (!MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.getAction())) {
			throw new AssertionError(capture.toString());
		}
		Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xffcc3366);
		for (File shot : screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()) {
			if (shot.length() == 0) {
				try (FileOutputStream out = new FileOutputStream(shot)) {
					photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
				}
			}
		}
		shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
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
