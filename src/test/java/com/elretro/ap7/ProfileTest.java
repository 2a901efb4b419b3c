/*
 * Tests for the profile, profile editing and security pages against the fake backend. Before each
 * test the app starts fresh with the account "profiled", holding credit 30 and premium, and the
 * settings tab open. Most tests check both the backend's account record and the profile stored on
 * the device through dalUser, via stored(). One test replaces two backend endpoints with failing
 * replies and puts them back in a finally block.
 */
package com.elretro.ap7;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ToggleButton;

import com.elretro.ap7.dal.dalUser;
import com.elretro.ap7.dto.dtoUserProfile;
import com.elretro.ap7.util.PinLocker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Map;

import backend.Accounts;
import backend.Backend;

import static com.elretro.ap7.AccountSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** My profile and its photo, editing it, password, request code and e-mail, privacy settings and the PIN. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	private MainTab mainTab;
	/**
	 * The backend's record for the test user. The app's requests change it, and the assertions
	 * read it.
	 */
	private Accounts.Account account;

	@Before
	public void setUp() {
		freshApp();
		account = account("profiled");
		// Credit and premium are set so the tests can check that photo and profile changes keep
		// them.
		account.credit = 30;
		account.premium = true;
		mainTab = settingsTab("profiled");
	}

	@After
	public void tearDown() {
		AppRunner.stopServices();
	}

	private dtoUserProfile stored() {
		// Reads the copy of the profile kept on the device, not the backend's.
		return new dalUser(mainTab).GetUserProfile("profiled");
	}

	private Activity profile() {
		Activity profile = row(mainTab, mainTab.getString(R.string.my_profile));
		// Waits up to 10 s for the loading spinner to be hidden before the profile's texts are
		// read.
		AppRunner.waitUntil("the profile", 10000, () -> !profile.findViewById(R.id.progressLoading).isShown());
		return profile;
	}

	@Test
	public void myProfileShowsTheAccountAndTakesANewPhoto() throws Exception {
		Activity profile = profile();
		// The visible texts double as the failure message.
		assertTrue(AppRunner.visibleTexts(profile).toString(), AppRunner.visibleTexts(profile)
				.containsAll(java.util.Arrays.asList("profiled", "profiled@mail.example", "Female", "Premium")));

		takePhoto(profile, R.id.btnChgPhoto);
		// Done once the backend holds a photo key and dialog() gives null.
		AppRunner.waitUntil("the upload", 20000, () -> !account.photo.isEmpty() && dialog() == null);
		assertTrue(Accounts.PHOTOS.get(account.photo).length > 0);
		dtoUserProfile stored = stored();
		// The stored photo is the storage base URL followed by the backend's photo key.
		assertEquals("https://storage.service.example/profilephoto/" + account.photo, stored.getPhoto());
		// Changing the photo keeps the credit and the subscription.
		assertEquals(30, stored.getBalance());
		assertEquals(1, stored.getIsPremium());
	}

	@Test
	public void editProfileSendsGenderAndBirthdayFromAnAdult() {
		Activity edit = AppRunner.start(started(profile(), R.id.btnEdit));
		click(edit, R.id.radMale);
		// A birthday 17 years before the current year makes the user a minor, so the save is
		// refused.
		birthday(edit, Calendar.getInstance().get(Calendar.YEAR) - 17);
		click(edit, R.id.btnSave);
		String refusal = alert(edit);
		assertTrue(refusal, refusal.contains(edit.getString(R.string.warning_18_years)));
		press(AlertDialog.BUTTON_POSITIVE);

		// June 20, 1985 reaches the backend as "1985-06-20".
		birthday(edit, 1985);
		click(edit, R.id.btnSave);
		AppRunner.waitUntil("the update", 10000, () -> account.dateOfBirth.equals("1985-06-20"));
		assertEquals("M", account.gender);
		// Lets the looper run before the local copy is read.
		AppRunner.settle(300);
		dtoUserProfile stored = stored();
		assertEquals("M", stored.getGender());
		assertEquals(30, stored.getBalance());
		assertEquals(1, stored.getIsPremium());
	}

	@Test
	public void editsKeptWhenTheUserComesBackFromAnotherApp() {
		// Built through a controller so the test can drive the lifecycle itself.
		ActivityController<UserProfileEdit> controller = Robolectric.buildActivity(UserProfileEdit.class, started(profile(), R.id.btnEdit)).setup();
		Activity edit = controller.get();
		AppRunner.settle(500);
		click(edit, R.id.radMale);
		birthday(edit, 1985);
		// The user leaves for another app and comes back without the activity being rebuilt; the
		// gender and birthday chosen before must still be saved.
		controller.pause().stop().restart().start().resume();
		AppRunner.settle(300);
		click(edit, R.id.btnSave);
		AppRunner.waitUntil("the update", 10000, () -> account.dateOfBirth.equals("1985-06-20"));
		assertEquals("M", account.gender);
	}

	private static void birthday(Activity edit, int year) {
		click(edit, R.id.txtDOB);
		((DatePickerDialog) dialog()).updateDate(year, Calendar.JUNE, 20);
		press(DatePickerDialog.BUTTON_POSITIVE);
	}

	private static Intent started(Activity screen, int button) {
		click(screen, button);
		// Gives the intent the button's click started.
		return AccountSteps.started();
	}

	@Test
	public void passwordCodeAndEmailAreChanged() {
		Activity security = row(mainTab, mainTab.getString(R.string.privacy_settings));
		Activity password = row(security, security.getString(R.string.password));
		type(password, R.id.txtPassword, "wrong12");
		type(password, R.id.txtPasswordNew, "secret2");
		click(password, R.id.btnSave);
		String reply = alert(password);
		assertTrue(reply, reply.contains("The current password is wrong."));
		press(AlertDialog.BUTTON_POSITIVE);
		// Only the current password is retyped; the new one is still "secret2" from the first try.
		type(password, R.id.txtPassword, "secret1");
		click(password, R.id.btnSave);
		reply = alert(password);
		assertTrue(reply, reply.contains(password.getString(R.string.password_changed)));
		assertEquals("secret2", account.password);

		Activity code = row(security, security.getString(R.string.request_code));
		type(code, R.id.txtCode, "LOVE77");
		click(code, R.id.btnSave);
		reply = alert(code);
		assertTrue(reply, reply.contains(code.getString(R.string.code_updated)));
		assertEquals("LOVE77", account.requestCode);
		// The code must also be stored on the device, not only on the backend.
		assertEquals("LOVE77", new dalUser(code).GetUserCode());

		// Nothing in the app opens the e-mail page.
		Activity email = AppRunner.start(new Intent(mainTab, UserEditEmail.class));
		type(email, R.id.txtEmail, "new@mail.example");
		click(email, R.id.btnSave);
		reply = alert(email);
		assertTrue(reply, reply.contains(email.getString(R.string.email_updated)));
		assertEquals("new@mail.example", account.email);
		assertEquals("new@mail.example", stored().getEmail());
	}

	@Test
	public void emailAndCodeStayWhenTheServerFails() {
		// Backend.start() gives the running backend; its endpoints are reached by reflection,
		// keyed by request name.
		Map<String, Backend.Endpoint> routes = ReflectionHelpers.getField(Backend.start(), "mEndpoints");
		// The real endpoints are kept so they can be restored.
		Backend.Endpoint email = routes.get("updateemail");
		Backend.Endpoint code = routes.get("updaterequestcode");
		// Both requests now get a 503 reply.
		routes.put("updateemail", r -> Backend.Reply.status(503));
		routes.put("updaterequestcode", r -> Backend.Reply.status(503));
		try {
			Activity emailPage = AppRunner.start(new Intent(mainTab, UserEditEmail.class));
			type(emailPage, R.id.txtEmail, "new@mail.example");
			click(emailPage, R.id.btnSave);
			String reply = alert(emailPage);
			assertFalse(reply, reply.contains(emailPage.getString(R.string.email_updated)));
			// After the failure, the stored e-mail is still the account's first one.
			assertEquals("profiled@mail.example", stored().getEmail());

			Activity security = row(mainTab, mainTab.getString(R.string.privacy_settings));
			Activity codePage = row(security, security.getString(R.string.request_code));
			type(codePage, R.id.txtCode, "LOVE77");
			click(codePage, R.id.btnSave);
			reply = alert(codePage);
			assertFalse(reply, reply.contains(codePage.getString(R.string.code_updated)));
			assertNotEquals("LOVE77", new dalUser(codePage).GetUserCode());
		} finally {
			routes.put("updateemail", email);
			routes.put("updaterequestcode", code);
		}
	}

	@Test
	public void pinSetThenGuardsThePrivacySettings() {
		Activity security = row(mainTab, mainTab.getString(R.string.privacy_settings));
		ToggleButton pin = (ToggleButton) security.findViewById(R.id.btnPIN);
		// The toggle gets a single ACTION_UP touch event, not a click.
		pin.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// The PIN setup page is started for a result, which is handed back by hand below.
		ShadowActivity.IntentForResult request = shadowOf(security).getNextStartedActivityForResult();
		Activity setPin = AppRunner.start(request.intent);
		type(setPin, R.id.txtNewPIN, "2468");
		// The confirmation differs from the new PIN by one digit, so a mismatch is shown.
		type(setPin, R.id.txtConfirmPIN, "2469");
		click(setPin, R.id.btnSave);
		assertTrue(AppRunner.visibleTexts(setPin).contains(setPin.getString(R.string.pins_mismatch)));
		type(setPin, R.id.txtNewPIN, "2468");
		type(setPin, R.id.txtConfirmPIN, "2468");
		click(setPin, R.id.btnSave);
		assertTrue(setPin.isFinishing());
		// The setup page's result goes back to the security page, as Android would deliver it.
		shadowOf(security).receiveResult(request.intent, shadowOf(setPin).getResultCode(), shadowOf(setPin).getResultIntent());
		assertTrue(pin.isChecked());
		assertTrue(PinLocker.IsLock(security));

		// Opened again, the page shows nothing until the PIN is given.
		security.finish();
		// The reopened page is a new activity with the PIN now set.
		security = AppRunner.start(new Intent(mainTab, UserSecurity.class));
		View page = security.findViewById(R.id.scrollView1);
		assertFalse(page.isShown());
		// The lambda needs an effectively final variable, and security has been reassigned.
		Activity secured = security;
		// The lock screen is requested after the page opens, so the test waits for it.
		AppRunner.waitUntil("the PIN lock", 5000, () -> shadowOf(secured).peekNextStartedActivityForResult() != null);
		request = shadowOf(security).getNextStartedActivityForResult();
		Activity lock = AppRunner.start(request.intent);
		assertEquals(UserPinLock.class, lock.getClass());
		type(lock, R.id.txtPIN, "1357");
		click(lock, R.id.btnOk);
		// A wrong PIN keeps the lock screen open and shows the invalid-PIN text.
		assertFalse(lock.isFinishing());
		assertEquals(lock.getString(R.string.invalid_pin), ((android.widget.TextView) lock.findViewById(R.id.lblResult)).getText().toString());
		type(lock, R.id.txtPIN, "2468");
		click(lock, R.id.btnOk);
		assertTrue(lock.isFinishing());
		// Once the right PIN's result reaches the page, its content is shown.
		shadowOf(security).receiveResult(request.intent, shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());
		assertTrue(page.isShown());
	}
}
