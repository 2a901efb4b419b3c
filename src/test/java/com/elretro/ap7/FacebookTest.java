/*
 * Drives the app's Facebook log-in under Robolectric against the in-process backend. Each test
 * taps the Facebook button on the first screen and answers the log-in request with a signed-in
 * result from the backend's Facebook helper. An account already linked to that Facebook id goes
 * straight to MainTab with its nickname and token stored. A Facebook user with no account goes
 * through the social sign-up screen, and the test then checks that a server account holds the
 * Facebook id, email and gender. Services the app started are stopped after each test.
 */
package com.elretro.ap7;

import android.app.Activity;

import com.facebook.FacebookActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import backend.Accounts;
import backend.Facebook;

import static com.elretro.ap7.AccountSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Log-in with Facebook from the start: an account joined to Facebook, and a new one signing up. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	@Before
	public void setUp() {
		// Runs AccountSteps.freshApp before every test, so each case starts from the same app
		// state.
		freshApp();
	}

	@After
	public void tearDown() {
		// Stops the services the runner started, so none of them carries into the next test.
		AppRunner.stopServices();
	}

	/** Taps Continue with Facebook on Main; the Facebook user signs in on Facebook's page. */
	private static Activity continueWithFacebook(String facebookId, String name) throws Exception {
		Activity main = firstStart();
		main.findViewById(R.id.authButton).performClick();
		// The Facebook log-in is started for a result, so its intent is captured here and answered
		// two steps later.
		ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(FacebookActivity.class.getName(), AppRunner.nextStarted().getComponent().getClassName());
		shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK,
				Facebook.signIn(login.intent, facebookId, name, facebookId + "@mail.example", "female"));
		return main;
	}

	@Test
	public void facebookUserWithAnAccountLogsIn() throws Exception {
		Accounts.Account account = account("fbmember");
		// Linking the account to "fb1000" before log-in is what lets the app find an existing user
		// instead of offering sign-up.
		account.facebookId = "fb1000";
		Activity main = continueWithFacebook("fb1000", "Member");
		AppRunner.waitUntil("MainTab", 20000, main::isFinishing);
		assertEquals(MainTab.class, AppRunner.start(started()).getClass());
		AppSettings settings = (AppSettings) main.getApplication();
		assertEquals("fbmember", settings.getNickname());
		assertEquals(account.token, settings.getToken());
	}

	@Test
	public void newFacebookUserSignsUpWithANickname() throws Exception {
		// Removing "fbnewbie" keeps the nickname free, so the sign-up can create it.
		Accounts.ACCOUNTS.remove("fbnewbie");
		Activity main = continueWithFacebook("fb1001", "Newbie");
		AppRunner.waitUntil("the social sign-up", 20000, () -> shadowOf(main.getApplication()).peekNextStartedActivity() != null);
		Activity signUp = AppRunner.start(started());
		assertEquals(UserSocialSignUp.class, signUp.getClass());
		type(signUp, R.id.username, "FbNewbie");
		click(signUp, R.id.signupButton);
		AppRunner.waitUntil("MainTab", 20000, signUp::isFinishing);
		assertEquals(MainTab.class, AppRunner.start(started()).getClass());
		// The account is looked up in lower case although "FbNewbie" was typed.
		Accounts.Account account = Accounts.ACCOUNTS.get("fbnewbie");
		assertEquals("fb1001", account.facebookId);
		assertEquals("fb1001@mail.example", account.email);
		// The "female" passed at sign-in must be stored as "F".
		assertEquals("F", account.gender);
		assertEquals(account.token, ((AppSettings) main.getApplication()).getToken());
	}
}
