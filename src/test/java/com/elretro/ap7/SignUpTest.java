/*
 * These tests run sign-up as a new user would: signUpForm goes from the first start to Main and
 * taps Sign up, fill types the fields and sets a birth date through the DatePickerDialog, and
 * agree sends the form and accepts the terms. The server side is the newregistration route in
 * backend.Accounts. It lower-cases the nickname, requires at least 6 characters for the nickname
 * and the password, refuses anyone under 18, and refuses a nickname already in ACCOUNTS.
 */
package com.elretro.ap7;

import android.app.Activity;
import android.app.DatePickerDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Locale;

import backend.Accounts;

import static com.elretro.ap7.AccountSteps.*;
import static org.junit.Assert.*;

/** Sign-up from the start (Init, Main, UserSignUp), with its photo, and the form's and server's refusals. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

	@Before
	public void setUp() throws Exception {
		freshApp();
	}

	@After
	public void tearDown() {
		AppRunner.stopServices();
	}

	private Activity signUpForm() {
		Activity main = firstStart();
		click(main, R.id.btnSignUp);
		return AppRunner.start(started());
	}

	private static void fill(Activity form, String nickname, String password, int birthYear) {
		type(form, R.id.txtNickname, nickname);
		type(form, R.id.txtPassword, password);
		type(form, R.id.txtEmail, nickname + "@mail.example");
		click(form, R.id.radFemale);
		click(form, R.id.txtDOB);
		DatePickerDialog picker = (DatePickerDialog) dialog();
		picker.updateDate(birthYear, Calendar.MARCH, 5);
		press(DatePickerDialog.BUTTON_POSITIVE);
	}

	/** Agrees to the terms, and returns the alert that follows, or null when MainTab opened. */
	private static String agree(Activity form) {
		click(form, R.id.btnSignUp);
		press(DatePickerDialog.BUTTON_NEGATIVE); // "Agree"
		// A ProgressDialog shows while the request runs, so it does not count as the end. The wait
		// ends when the form finishes on success or when a real alert appears.
		AppRunner.waitUntil("the sign-up's end", 20000, () -> form.isFinishing() || dialog() != null
				&& !(dialog() instanceof android.app.ProgressDialog));
		return form.isFinishing() ? null : alert(form);
	}

	@Test
	public void signUpWithPhotoOpensMainTab() throws Exception {
		// ACCOUNTS is static and keyed by lower-case nickname, so this removes any account left
		// from an earlier run that would make the name taken.
		Accounts.ACCOUNTS.remove("newlover");
		Activity form = signUpForm();
		fill(form, "NewLover", "secret1", 1990);

		takePhoto(form, R.id.imgPhoto);

		assertNull(agree(form));
		Activity mainTab = AppRunner.start(started());
		assertTrue(mainTab instanceof MainTab);
		Accounts.Account account = Accounts.ACCOUNTS.get("newlover");
		// The app sends "19900305" and the server stores "1990-03-05".
		assertEquals("1990-03-05", account.dateOfBirth);
		assertEquals("F", account.gender);
		assertEquals("NewLover@mail.example", account.email);
		// A photo name is set only when profilephotoupload received a non-empty body after a
		// prepared upload, and PHOTOS holds the bytes under that name.
		assertFalse(account.photo.isEmpty());
		assertTrue(Accounts.PHOTOS.get(account.photo).length > 0);
		AppSettings settings = (AppSettings) form.getApplication();
		// The nickname is stored lower-cased, as the server keys it.
		assertEquals("newlover", settings.getNickname());
		assertEquals(account.token, settings.getToken());
	}

	@Test
	public void signUpOnAnArabicPhoneSendsTheBirthday() {
		Accounts.ACCOUNTS.remove("arabiclover");
		Activity form = signUpForm();
		Locale locale = Locale.getDefault();
		// With an Arabic default locale the date must still arrive in ASCII digits. Java's \d
		// matches only 0-9, so other digits would make the server's date reader return "" and the
		// sign-up would fail with the under-18 refusal. The finally block restores the locale for
		// the other tests.
		Locale.setDefault(new Locale("ar"));
		try {
			fill(form, "ArabicLover", "secret1", 1990);
			assertNull(agree(form));
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals("1990-03-05", Accounts.ACCOUNTS.get("arabiclover").dateOfBirth);
	}

	@Test
	public void signUpRefusesShortFieldsMinorsAndTakenNicknames() {
		account("takenname");
		Activity form = signUpForm();
		// "abc" has 3 characters and "12345" has 5, so the form refuses both in one alert before
		// any terms are shown.
		fill(form, "abc", "12345", 1990);
		click(form, R.id.btnSignUp);
		String refusal = alert(form);
		assertTrue(refusal, refusal.contains(form.getString(R.string.nickname_req)) && refusal.contains(form.getString(R.string.password_req)));
		press(DatePickerDialog.BUTTON_POSITIVE);

		int year = Calendar.getInstance().get(Calendar.YEAR);
		// Born on 5 March seventeen years ago is age 16 or 17 depending on today's date. Either
		// way it is under 18, and no account may be created.
		fill(form, "younglover", "secret1", year - 17);
		refusal = agree(form);
		assertTrue(refusal, refusal.contains(form.getString(R.string.warning_18_years)));
		assertFalse(Accounts.ACCOUNTS.containsKey("younglover"));
		press(DatePickerDialog.BUTTON_POSITIVE);

		// "TakenName" lower-cases to the existing "takenname", and the check on its e-mail shows
		// the old account was not overwritten.
		fill(form, "TakenName", "secret1", 1990);
		refusal = agree(form);
		assertTrue(refusal, refusal.contains("This nickname is already taken."));
		assertEquals("takenname@mail.example", Accounts.ACCOUNTS.get("takenname").email);
	}
}
