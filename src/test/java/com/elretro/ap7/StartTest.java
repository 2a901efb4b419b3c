/*
 * Each test resets the app, starts the backend and the app's components, and then launches the
 * program to check which screen it opens on. A first run opens Main and runs the setup. signIn()
 * stores a finished setup, a nickname and a token, which opens MainTab. A PIN set on top of that
 * opens LockScreen.
 */
package com.elretro.ap7;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.elretro.ap7.util.PinLocker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The program's start: first run, a signed-in start, and the PIN lock. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		AppRunner.reset();
		backend.Backend.start();
		AppRunner.startComponents();
	}

	@After
	public void tearDown() {
		AppRunner.stopServices();
	}

	@Test
	public void firstStartRunsSetupAndShowsWelcome() {
		Activity main = AppRunner.launch();
		assertEquals(Main.class, main.getClass());
		AppSettings settings = (AppSettings) main.getApplicationContext();
		// The first-run setup works in the background, so the test waits up to 20 s for the
		// first-run flag to be cleared before it inspects the database and files.
		AppRunner.waitUntil("first-run setup", 20000, () -> !settings.IsFirstTimeRun());

		File db = main.getDatabasePath("elretro.db");
		try (SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor rows = database.rawQuery("SELECT COUNT(*) FROM Ambience", null)) {
			rows.moveToFirst();
			// The setup must have filled the Ambience table with 8 rows.
			assertEquals(8, rows.getInt(0));
		}
		String[] copied = new File(AppSettings.GetPathAmbience()).list();
		// A missing folder gives null from list(), which is counted as 0 so the assertion fails
		// instead of throwing.
		assertEquals(16, copied == null ? 0 : copied.length);

		List<String> texts = AppRunner.visibleTexts(main);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Log in", "Sign up", "Continue with Facebook")));
		main.findViewById(R.id.btnLogin).performClick();
		// nextStarted() takes each started intent in turn, so each button is checked against its
		// own screen.
		assertEquals(UserLogin.class.getName(), AppRunner.nextStarted().getComponent().getClassName());
		main.findViewById(R.id.btnSignUp).performClick();
		assertEquals(UserSignUp.class.getName(), AppRunner.nextStarted().getComponent().getClassName());
	}

	@Test
	public void signedInStartShowsTheFiveTabs() {
		signIn();
		Activity activity = AppRunner.launch();
		assertEquals(MainTab.class, activity.getClass());
		MainTab mainTab = (MainTab) activity;
		ViewPager pager = (ViewPager) mainTab.findViewById(R.id.view_pager);
		// The classes are in pager order, pages 0 to 4.
		Class<?>[] tabs = {MarketTabsManager.class, FantasyTabsManager.class, ChatTabsManager.class, DeviceMain.class, Settings.class};
		for (int i = 0; i < tabs.length; i++) {
			// Moving without animation lets a short settle bring the page in. The inner loop then
			// finds the fragment of the expected class, which must have a view that is shown.
			pager.setCurrentItem(i, false);
			AppRunner.settle(300);
			Fragment shown = null;
			for (Fragment fragment : mainTab.getSupportFragmentManager().getFragments()) {
				if (tabs[i].isInstance(fragment)) {
					shown = fragment;
				}
			}
			assertTrue(tabs[i].getSimpleName(), shown != null && shown.getView() != null && shown.getView().isShown());
		}
	}

	@Test
	public void pinLockKeepsAWrongPinOut() {
		signIn();
		// This replaces the empty PIN that signIn() stores, so the launch must stop at LockScreen.
		new PinLocker().setPIN(RuntimeEnvironment.getApplication(), 1, "4321");
		Activity lock = AppRunner.launch();
		assertEquals(LockScreen.class, lock.getClass());

		((EditText) lock.findViewById(R.id.txtPIN)).setText("1111");
		lock.findViewById(R.id.btnOk).performClick();
		// A wrong PIN leaves the lock open and locked.
		assertFalse(lock.isFinishing());
		assertFalse(PinLocker.isUnlocked());

		((EditText) lock.findViewById(R.id.txtPIN)).setText("4321");
		lock.findViewById(R.id.btnOk).performClick();
		assertTrue(lock.isFinishing());
		assertTrue(PinLocker.isUnlocked());
		// A right PIN finishes the lock without starting another screen.
		assertNull(AppRunner.nextStarted());
	}

	/** A user who logged in before: the setup has run and a token and nickname are stored. */
	private static void signIn() {
		// Marking the first run as done makes the start skip the setup that
		// firstStartRunsSetupAndShowsWelcome waits for.
		AppSettings settings = (AppSettings) RuntimeEnvironment.getApplication();
		settings.init(settings);
		settings.setFirstTimeRun(false);
		settings.setNickname("tester1");
		settings.setToken("token-1");
		new PinLocker().setPIN(settings, 0, "");
	}
}
