/*
 * These tests drive the Settings tab of a signed-in account "settingsfan", which setUp builds on a
 * fresh app, and tearDown stops the app's services after each test. Most tests open a row through
 * row(), which turns a label resource into the tab's current text so lookups follow the chosen
 * language. Results are read back from AppSettings and from the static lists and maps in
 * backend.Accounts. Those lists are never cleared here and grow across tests, so a test notes a
 * list's size first and then checks the entry at that index.
 */
package com.elretro.ap7;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.Accounts;

import static com.elretro.ap7.AccountSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Settings tab's rows, news, the support request, the invitation by e-mail, vibration, tones, language and the video page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private MainTab mainTab;
	private Accounts.Account account;

	@Before
	public void setUp() {
		freshApp();
		account = account("settingsfan");
		mainTab = settingsTab("settingsfan");
	}

	@After
	public void tearDown() {
		AppRunner.stopServices();
	}

	/**
	 * Works on the displayed text rather than the id, so after a language change the same resource
	 * finds the translated row.
	 */
	private Activity row(int label) {
		return AccountSteps.row(mainTab, mainTab.getString(label));
	}

	@Test
	public void rowsOpenTheirScreens() {
		// A LinkedHashMap keeps the rows in the order put, so they are opened top to bottom. Three
		// labels lead to ViewWeb, which is why the screen class is the value and the label the
		// key.
		Map<Integer, Class<?>> rows = new LinkedHashMap<>();
		rows.put(R.string.my_profile, UserProfile.class);
		rows.put(R.string.privacy_settings, UserSecurity.class);
		rows.put(R.string.vibrate_settings, VibrateSettings.class);
		rows.put(R.string.notification_settings, SettingsNotification.class);
		rows.put(R.string.languages, Languages.class);
		rows.put(R.string.version, MoreAbout.class);
		rows.put(R.string.how_to_guide_and_faq, ViewWeb.class);
		rows.put(R.string.trusted_partners, TrustedPartner.class);
		rows.put(R.string.terms_of_use, ViewWeb.class);
		rows.put(R.string.privacy_policy, ViewWeb.class);
		for (Map.Entry<Integer, Class<?>> entry : rows.entrySet()) {
			Activity screen = row(entry.getKey());
			// The row's text is the failure message, so a wrong screen names the row that opened
			// it.
			assertEquals(mainTab.getString(entry.getKey()), entry.getValue(), screen.getClass());
			// Each screen is finished so the next row is tapped on the tab again.
			screen.finish();
		}
	}

	@Test
	public void newsListShowsTheServersNews() {
		Activity news = row(R.string.news_updates);
		// News comes from the server's getsysnotificationlist, so the test polls up to 10 s until
		// the list has items. Its text "Welcome" is the entry the backend puts into NEWS when it
		// registers its routes.
		AppRunner.waitUntil("news", 10000, () -> ((ListView) news.findViewById(R.id.listItem)).getCount() > 0);
		AppRunner.settle(300);
		assertTrue(AppRunner.visibleTexts(news).toString(), AppRunner.visibleTexts(news).contains("Welcome"));
	}

	@Test
	public void supportRequestReachesTheServerOncePerEightHours() {
		Activity support = row(R.string.request_for_support);
		((Spinner) support.findViewById(R.id.spinnerCategory)).setSelection(1);
		AppRunner.settle(100);
		type(support, R.id.txtEmail, "settingsfan@mail.example");
		type(support, R.id.txtTitle, "The toy");
		type(support, R.id.txtMessage, "It does not pair with my phone.");
		// The helprequest endpoint appends each request to SUPPORT_REQUESTS with the Username
		// added. The size taken here makes get(before) this test's own request.
		int before = Accounts.SUPPORT_REQUESTS.size();
		support.findViewById(R.id.btnSend).performClick();
		AppRunner.waitUntil("the request", 10000, () -> Accounts.SUPPORT_REQUESTS.size() > before);
		assertEquals("It does not pair with my phone.", Accounts.SUPPORT_REQUESTS.get(before).optString("MessageContent"));
		// The thanks alert is kept and checked only at the end, once the time-limit cases have
		// run.
		String thanks = alert(support);
		press(AlertDialog.BUTTON_POSITIVE);

		// Sent 26 hours ago: allowed again; sent an hour ago: refused.
		AppSettings settings = (AppSettings) support.getApplication();
		// 3600 * 1000 ms is one hour, so the last send counts as too recent and the app answers
		// with the support_fail alert and does not send.
		settings.updateSupportTime(System.currentTimeMillis() - 3600 * 1000L);
		support.findViewById(R.id.btnSend).performClick();
		String refusal = alert(support);
		assertTrue(refusal, refusal.contains(support.getString(R.string.support_fail)));
		press(AlertDialog.BUTTON_POSITIVE);
		// 26 * 3600 * 1000 = 93,600,000 ms back, which is more than eight hours, so this send must
		// reach the server.
		settings.updateSupportTime(System.currentTimeMillis() - 26 * 3600 * 1000L);
		support.findViewById(R.id.btnSend).performClick();
		// Both conditions are required: a second entry in the list, and a stored support time
		// within the last 60 s, which shows the app recorded the new send.
		AppRunner.waitUntil("the second request", 10000, () -> Accounts.SUPPORT_REQUESTS.size() > before + 1
				&& settings.getSupportTime() > System.currentTimeMillis() - 60000);
		assertTrue(thanks, thanks.contains(support.getString(R.string.support_done)));
	}

	@Test
	public void shareByEmailSendsAnInvitationWithAReferralCode() {
		// Share opens a choice dialog instead of a screen, so row() gives null. Item 1, the second
		// option, is e-mail.
		assertNull(row(R.string.share_with_friends));
		ListView options = ((AlertDialog) dialog()).getListView();
		options.performItemClick(options.getChildAt(1), 1, 1);
		// The test peeks first and does not take the intent, so that nextStarted() can still take
		// it on the following line.
		AppRunner.waitUntil("InviteEmail", 10000, () -> shadowStarted() != null);
		Activity invite = AppRunner.start(AppRunner.nextStarted());
		String code = invite.getIntent().getStringExtra("referralCode");
		// The code in the intent must be one the server handed out: generatereferralcode stores
		// each code in REFERRALS against the nickname that asked for it.
		assertEquals("settingsfan", Accounts.REFERRALS.get(code));
		type(invite, R.id.txtEmail, "partner@mail.example");
		int before = Accounts.EMAIL_INVITATIONS.size();
		click(invite, R.id.btnSend);
		AppRunner.waitUntil("the invitation", 10000, () -> Accounts.EMAIL_INVITATIONS.size() > before);
		assertEquals(code, Accounts.EMAIL_INVITATIONS.get(before).optString("ReferralCode"));
	}

	/**
	 * Peeks at the application's next started activity without removing it from the queue.
	 */
	private Intent shadowStarted() {
		return org.robolectric.Shadows.shadowOf(mainTab.getApplication()).peekNextStartedActivity();
	}

	@Test
	public void vibrateSettingAndNotificationTonesAreKept() {
		Activity vibrate = row(R.string.vibrate_settings);
		ToggleButton toggle = (ToggleButton) vibrate.findViewById(R.id.btnVibrate);
		// Vibration starts on. One click must store 0 under "vibrateSettings", and reopening the
		// row must show the toggle off, which proves the value is read back.
		assertTrue(toggle.isChecked());
		toggle.performClick();
		AppSettings settings = (AppSettings) mainTab.getApplication();
		assertEquals(0, settings.GetPreferenceInt("vibrateSettings"));
		vibrate.finish();
		assertFalse(((ToggleButton) row(R.string.vibrate_settings).findViewById(R.id.btnVibrate)).isChecked());

		Activity tones = row(R.string.notification_settings);
		Uri chime = Uri.parse("content://media/internal/audio/media/7");
		Uri bell = Uri.parse("content://media/internal/audio/media/9");
		pickTone(tones, R.string.notifcation_tone, chime);
		pickTone(tones, R.string.conversation_tone, bell);
		assertEquals(chime.toString(), settings.getNotificationTone());
		assertEquals(bell.toString(), settings.getChatTone());
		// The picker opens on the tone chosen before.
		assertEquals(chime, pickTone(tones, R.string.notifcation_tone, chime).getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
	}

	/**
	 * Taps the row by its text, takes the intent started for a result, checks that it is the
	 * ringtone picker, and answers it with RESULT_OK and the given URI. The intent is returned so
	 * the caller can read the extras the picker was opened with.
	 */
	private static Intent pickTone(Activity tones, int row, Uri tone) {
		tap(tones, tones.getString(row));
		Intent picker = shadowOf(tones).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		shadowOf(tones).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		return picker;
	}

	@Test
	public void chosenLanguageAppliesToTheSettingsTab() {
		// The list holds two languages: position 0 is English and position 1 is Deutsch.
		assertTrue(chooseLanguage(1, "Deutsch").containsAll(Arrays.asList("Mein Profil", "Sprachen", "Abmelden")));
		assertTrue(AppRunner.visibleTexts(row(R.string.notification_settings)).contains("Benachrichtigungston"));

		// After a restart the tab must still be German, so the choice is stored and not only
		// applied in memory. Page 4 is the fifth page, the Settings tab.
		mainTab = (MainTab) restart();
		((android.support.v4.view.ViewPager) mainTab.findViewById(R.id.view_pager)).setCurrentItem(4, false);
		AppRunner.settle(500);
		assertTrue(AppRunner.visibleTexts(mainTab).contains("Sprachen"));
		assertTrue(chooseLanguage(0, "English").containsAll(Arrays.asList("My Profile", "Languages", "Log Out")));
	}

	/** Opens Languages from the tab, picks the language at this position and returns the tab's texts once it is back. */
	private List<String> chooseLanguage(int position, String name) {
		Activity languages = row(R.string.languages);
		// The tab is paused while Languages is on top and resumed after it finishes, as when that
		// screen covers it, so the texts read afterwards are those the tab shows on its return.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(mainTab);
		ListView list = (ListView) languages.findViewById(R.id.listLanguages);
		assertEquals(2, list.getCount());
		assertEquals(name, list.getItemAtPosition(position));
		list.performItemClick(list.getChildAt(position), position, position);
		// Choosing an item must close Languages at once.
		assertTrue(languages.isFinishing());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(mainTab);
		AppRunner.settle(300);
		return AppRunner.visibleTexts(mainTab);
	}

	@Test
	public void videoPageOpens() {
		// Nothing in the app opens it.
		Activity video = AppRunner.start(new Intent(mainTab, MoreVideo.class));
		// The page must stay open and show its "Videos" text.
		assertFalse(video.isFinishing());
		assertTrue(AppRunner.visibleTexts(video).contains("Videos"));
	}
}
