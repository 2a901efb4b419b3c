/*
 * Drives the app's sign-in screens and starts under Robolectric against a backend replacement
 * whose Accounts records the tests create and edit directly. Each test sets up server-side
 * accounts, goes through log-in, forgotten password, invitation links or a restart using the
 * AccountSteps helpers, and then checks both the app's stored settings and database and what the
 * server recorded. Restarts depend on state that an earlier logIn in the same test left behind,
 * such as the stored token and the elretro.db file. Server calls and service work complete later,
 * so results are polled with AppRunner.waitUntil and its timeouts.
 */
package com.elretro.ap7;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.view.ViewPager;

import com.elretro.ap7.dal.dalUser;
import com.elretro.ap7.dto.dtoUserProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import backend.Accounts;

import static com.elretro.ap7.AccountSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Log-in, forgotten password, MainTab's own calls, the start's logs and upgrade, and the refusals. */
@RunWith(RobolectricTestRunner.class)
public class LogInTest {

	@Before
	public void setUp() {
		// Runs before every test, so each test adds its own accounts on top of the same starting
		// app.
		freshApp();
	}

	@After
	public void tearDown() {
		// Stops the services AppRunner started, so none of them keeps working into the next test.
		AppRunner.stopServices();
	}

	@Test
	public void logInStoresProfileAndLaterStartOpensMainTab() {
		Accounts.Account account = account("lovelyone");
		// Credit is set on the server before login, and the assertions below expect it to appear
		// as 30 in the stored profile's balance.
		account.credit = 30;
		// The nickname is typed with capitals and a trailing space, but the settings are expected
		// to hold "lovelyone", so login stores it lowercased and trimmed.
		Activity mainTab = logIn("LovelyOne ", "secret1");
		assertTrue(mainTab instanceof MainTab);
		AppSettings settings = (AppSettings) mainTab.getApplication();
		assertEquals("lovelyone", settings.getNickname());
		assertEquals(account.token, settings.getToken());
		// GetUserProfile reads the profile row from the app's own database, so this checks what
		// login wrote locally.
		dtoUserProfile profile = new dalUser(mainTab).GetUserProfile("lovelyone");
		assertEquals("lovelyone@mail.example", profile.getEmail());
		assertEquals(30, profile.getBalance());
		assertEquals(account.userId, settings.getID());
		// The stored user version must be 562, the same value firstStartLogsItsSetupToTheServer
		// expects as AppVersion.
		assertEquals(562, new dalUser(mainTab).GetUserVersion());
		// MainTab pings the server; the token's expiry came with the login, so no renewal is due.
		AppRunner.waitUntil("ping", 10000, () -> !account.lastPing.isEmpty());
		// The token is kept so the check after the restart can prove that no renewal replaced it.
		String token = account.token;

		mainTab.finish();
		Activity later = restart();
		assertTrue(later instanceof MainTab);
		// Gives the restarted app a second to act; an unchanged token afterwards shows that no
		// renewal happened.
		AppRunner.settle(1000);
		assertEquals(token, account.token);
	}

	/** A password with letters beyond ASCII reaches the server as typed. */
	@Test
	public void logInWithAPasswordOfAccentedLetters() {
		Accounts.Account account = account("accented");
		account.password = "Grüße12";
		Activity mainTab = logIn("accented", "Grüße12");
		assertTrue(mainTab instanceof MainTab);
		assertEquals(account.token, ((AppSettings) mainTab.getApplication()).getToken());
	}

	@Test
	public void tokenNearItsExpiryIsRenewed() {
		Accounts.Account account = account("renewable");
		logIn("renewable", "secret1").finish();
		AppSettings settings = (AppSettings) org.robolectric.RuntimeEnvironment.getApplication();
		// Moves the stored expiry to one day ahead (24 × 3600 × 1000 = 86 400 000 ms), which the
		// restart below treats as close enough to renew.
		settings.setTokenExpiry(Accounts.utc(System.currentTimeMillis() + 24 * 3600 * 1000L));
		String old = account.token;
		restart();
		AppRunner.waitUntil("renewal", 10000, () -> !old.equals(settings.getToken()));
		assertEquals(account.token, settings.getToken());
		// The stored expiry must be the server's new expiry in the same Accounts.utc form.
		assertEquals(Accounts.utc(account.tokenExpiry), settings.getTokenExpiryDate());
	}

	@Test
	public void wrongPasswordAndShortFieldsAreRefused() {
		account("lovelyone");
		Activity main = firstStart();
		click(main, R.id.btnLogin);
		Activity login = AppRunner.start(started());
		// "abc" and "123" are both three characters, and the single alert must name both required
		// fields, so both are checked before any alert shows.
		type(login, R.id.txtNickname, "abc");
		type(login, R.id.txtPassword, "123");
		click(login, R.id.btnLogin);
		String refusal = alert(login);
		assertTrue(refusal, refusal.contains(login.getString(R.string.nickname_req)) && refusal.contains(login.getString(R.string.password_req)));
		// Dismisses this alert so the next alert(login) reads the new one.
		press(AlertDialog.BUTTON_POSITIVE);

		type(login, R.id.txtNickname, "lovelyone");
		type(login, R.id.txtPassword, "wrong12");
		click(login, R.id.btnLogin);
		// ProgressDialog extends AlertDialog, so it is excluded to stop the wait on the refusal
		// rather than on the progress shown during the server call.
		AppRunner.waitUntil("the refusal", 20000, () -> dialog() instanceof AlertDialog && !(dialog() instanceof android.app.ProgressDialog));
		refusal = alert(login);
		assertTrue(refusal, refusal.contains("The nickname or the password is wrong."));
		assertFalse(login.isFinishing());
		// The empty string is the token left when the login fails.
		assertEquals("", ((AppSettings) login.getApplication()).getToken());
	}

	@Test
	public void invalidTokenLogsOut() {
		Accounts.Account account = account("expiring");
		MainTab mainTab = (MainTab) logIn("expiring", "secret1");
		// The expiry is moved into the past only after login, so every later server call with this
		// token is refused.
		account.tokenExpiry = System.currentTimeMillis() - 1;
		((ViewPager) mainTab.findViewById(R.id.view_pager)).setCurrentItem(2, false);
		// Lets the switch to the chat tab (page index 2) settle before the refreshes start.
		AppRunner.settle(300);
		// The chat tab reloads its contacts when the app tells it the data changed.
		AppSettings settings = (AppSettings) mainTab.getApplication();
		// (again while a load the chat service's sign-in started is still running: the tab drops a refresh then)
		AppRunner.waitUntil("logout", 20000, () -> {
			// Sent again on every poll rather than once, so that one refresh arrives after the
			// running load; the loop ends when the logout clears the nickname.
			mainTab.sendBroadcast(new Intent(CONST.REFRESH_DATA));
			return settings.getNickname().isEmpty();
		});
	}

	@Test
	public void forgotPasswordSendsTheReset() {
		Accounts.Account account = account("forgetful");
		Activity main = firstStart();
		click(main, R.id.btnLogin);
		Activity login = AppRunner.start(started());
		click(login, R.id.lblForgot);
		Activity forgot = AppRunner.start(started());
		// An unknown nickname gets the not-found reply and adds no reset.
		type(forgot, R.id.txtNickname, "nobody_here");
		click(forgot, R.id.btnReset);
		String reply = alert(forgot);
		assertTrue(reply, reply.contains(forgot.getString(R.string.elretro_nickname_not_found)));
		press(AlertDialog.BUTTON_POSITIVE);

		// The second try uses the account's email instead of its nickname, and passwordResets is
		// expected to be exactly 1, so only this call counted.
		type(forgot, R.id.txtNickname, "forgetful@mail.example");
		click(forgot, R.id.btnReset);
		reply = alert(forgot);
		assertTrue(reply, reply.contains(forgot.getString(R.string.forgot_sent)));
		assertEquals(1, account.passwordResets);
	}

	@Test
	public void invitationLinkIsAcceptedOnASignedInStart() {
		account("inviter1");
		// Registers the referral code INVITE9 on the server as belonging to inviter1.
		Accounts.REFERRALS.put("INVITE9", "inviter1");
		account("invitee1");
		logIn("invitee1", "secret1").finish();
		// Reset and start components again, so the link is followed on a start where invitee1 is
		// already signed in.
		AppRunner.reset();
		AppRunner.startComponents();
		// The link is aimed explicitly at Init, and its ref parameter carries the code.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-vendor.example/invite?ref=INVITE9"))
				.setClassName(RuntimeEnvironment.getApplication(), Init.class.getName());
		MainTab mainTab = (MainTab) AppRunner.follow(link);
		AppRunner.waitUntil("the acceptance", 10000, () -> Accounts.ACCEPTED_INVITATIONS.contains("inviter1>invitee1"));
		// Then the chat tab shows, and the code is not accepted again.
		AppRunner.waitUntil("the chat tab", 5000, () -> ((ViewPager) mainTab.findViewById(R.id.view_pager)).getCurrentItem() == 2);
		// CONST.referralCode must be cleared once the code has been accepted.
		assertNull(CONST.referralCode);
	}

	@Test
	public void firstStartLogsItsSetupToTheServer() {
		// The size is taken first, so only entries added by this start are checked.
		int before = Accounts.APP_ERRORS.size();
		firstStart();
		List<JSONObject> logged = Accounts.APP_ERRORS.subList(before, Accounts.APP_ERRORS.size());
		AppRunner.waitUntil("the logs", 10000, () -> logged.stream().anyMatch(e -> e.optInt("ErrorCode") == 1006)
				&& logged.stream().anyMatch(e -> e.optString("ErrorDescription").contains("CheckCreateDataBase")));
		// Every entry logged by this start must carry the app name "Elretro-Android" and the
		// version "562".
		assertTrue(logged.stream().allMatch(e -> e.optString("AppName").equals("Elretro-Android") && e.optString("AppVersion").equals("562")));
	}

	@Test
	public void laterStartUpgradesAVersionNineDatabase() {
		account("upgrader");
		logIn("upgrader", "secret1").finish();
		// The database file that the login above created.
		String path = RuntimeEnvironment.getApplication().getDatabasePath("elretro.db").getPath();
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE)) {
			for (String column : new String[] {"MyTunes ET_DateReleased", "FantasyLibrary FL_DateReleased",
					"MyTunes ET_IsPremiumDownload", "UserProfile IsPremium", "UserProfile SubscriptionExpiryDate"}) {
				// Each entry is "table column", so "MyTunes ET_DateReleased" becomes "ALTER TABLE
				// MyTunes DROP COLUMN ET_DateReleased"; with the extra table and version 9, the
				// file takes the old layout.
				db.execSQL("ALTER TABLE " + column.replace(" ", " DROP COLUMN "));
			}
			db.execSQL("CREATE TABLE EaseTunes (ET_ID INTEGER)");
			db.setVersion(9);
		}
		// The restart must upgrade the file and still reach MainTab.
		assertTrue(restart() instanceof MainTab);
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
				Cursor table = db.rawQuery("SELECT name FROM sqlite_master WHERE name = 'EaseTunes'", null)) {
			assertEquals(0, table.getCount());
			// After the upgrade the EaseTunes table is gone and the version is 11.
			assertEquals(11, db.getVersion());
		}
	}
}
