/*
 * Tests the fantasy features of the app under Robolectric with a local backend: browsing and
 * deleting the seeded demos, playing a fantasy with its timed sounds, cover images and toy
 * vibrations, recording and saving one in the editor, and reading scene files back through
 * FantasyLoader. Static helpers build the state the app would leave. signIn fakes a finished
 * login, bought and myFantasy write fantasy folders and database rows, knownSounds names the files
 * the players open, and toyConnected marks the BLE toy as connected. Observers read the app
 * through shadows and reflection: playing gives the current sound, shownImage the cover's image,
 * and vibrations the BLE broadcasts sent since its last call. Each test resets the runner and
 * starts the backend first, and stops the services afterwards.
 */
package com.elretro.ap7;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.elretro.ap7.dal.dalFantasy;
import com.elretro.ap7.dto.dtoFantasy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The fantasy tab's jobs: browse, play, record and save; and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class FantasyTest {

	@Before
	public void start() {
		// The runner is reset before the backend starts, and the app's components are started
		// last.
		AppRunner.reset();
		backend.Backend.start();
		AppRunner.startComponents();
	}

	@After
	public void stop() {
		AppRunner.stopServices();
	}

	/** The players play on after their screens close, as on a phone: stop them as their notification's Stop does. */
	static void stopPlayers() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// Both play services get the same stop action, the one their notification's Stop sends.
		app.startService(new Intent(app, com.elretro.ap7.service.ServicePlay.class).setAction("Action_stop"));
		app.startService(new Intent(app, com.elretro.ap7.service.ServiceVibePlay.class).setAction("Action_stop"));
		// Gives the services time to handle the stop before the test goes on.
		AppRunner.settle(300);
	}

	/** Signs in a new user as login leaves it: first run done, nickname and token stored, the account on the server. */
	static void signIn(String nick) {
		AppSettings settings = (AppSettings) RuntimeEnvironment.getApplication();
		settings.init(settings);
		AppRunner.launch();
		// Launching runs the first-run set-up. This waits up to 20 s until the settings no longer
		// report a first run, and only then are the login values below written.
		AppRunner.waitUntil("first run set-up", 20000, () -> !settings.IsFirstTimeRun());
		backend.Accounts.Account account = new backend.Accounts.Account();
		account.nickname = nick;
		account.password = "secret-" + nick;
		account.email = nick + "@mail.example";
		account.token = "token-" + nick;
		// The server-side token never expires, and the client-side expiry is set far in the
		// future, so no refresh interrupts a test.
		account.tokenExpiry = Long.MAX_VALUE;
		// The server's account map is keyed by lower-case nickname, so "Browse" would be stored as
		// "browse".
		backend.Accounts.ACCOUNTS.put(nick.toLowerCase(), account);
		settings.setNickname(nick);
		settings.setToken(account.token);
		settings.setTokenExpiry("2099-01-01 00:00:00");
		settings.SetPreferenceInt("ForceLogout", 1);
		settings.SetPreference("VERSION_NO", "562");
		settings.SetPreferenceInt("PreviousPage", 0);
	}

	/**
	 * Indexed by pager tab: 0 is All, 1 is Downloaded and 2 is My vibes, each tab with its own
	 * ListView id.
	 */
	private static final int[] LISTS = {R.id.listFantasy, R.id.listDownloadFantasy, R.id.listMusicDevice};

	/** Opens the fantasy tab of MainTab, then the given tab (All, Downloaded, My vibes) of its pager; returns its list. */
	static ListView fantasyTab(MainTab main, int page) {
		((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
		// Settling lets the pager create the fantasy page's fragment before it is searched for
		// below.
		AppRunner.settle(300);
		View fantasy = null;
		// Finds the fantasy page among MainTab's fragments. If none is a FantasyTabsManager,
		// fantasy stays null and the next step throws.
		for (android.support.v4.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof FantasyTabsManager) {
				fantasy = fragment.getView();
			}
		}
		((TabLayout) fantasy.findViewById(R.id.tabLayout)).getTabAt(page).select();
		AppRunner.settle(300);
		return (ListView) fantasy.findViewById(LISTS[page]);
	}

	/**
	 * Reads titles from the adapter's items, not from the views, so rows that are not laid out
	 * count too. Every item is expected to be a dtoFantasy.
	 */
	static List<String> titles(ListView list) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.add(((dtoFantasy) list.getAdapter().getItem(i)).getTitle());
		}
		return texts;
	}

	@Test
	public void browseSeedsTheDemosAndDeletesWithALongPress() {
		signIn("browse");
		MainTab main = (MainTab) AppRunner.launch();
		String nick = AppSettings.getNicknameStatic();
		// A fantasy's folder name is the hash of nickname plus identifier, with a minus sign
		// turned into 0, so a hash of -123 becomes "0123".
		File beach = new File(AppSettings.GetPathMyTunes() + String.valueOf((nick + "demodata1").hashCode()).replace("-", "0"));
		ListView all = fantasyTab(main, 0);
		assertEquals(Arrays.asList("Fun in the rain", "Beach play"), titles(all));
		assertTrue(new File(beach, "main.xml").isFile() && new File(beach, "cover.jpg").isFile());
		ListView downloaded = fantasyTab(main, 1);
		assertEquals(0, downloaded.getAdapter().getCount());
		// With no downloads, the layoutContent view beside the empty list must be showing.
		assertTrue(((View) downloaded.getParent()).findViewById(R.id.layoutContent).isShown());
		assertEquals(Arrays.asList("Fun in the rain", "Beach play"), titles(fantasyTab(main, 2)));

		all = fantasyTab(main, 0);
		// scrolling the list slides the quick-play button away, and back when it stops
		AbsListView.OnScrollListener scrolled = ReflectionHelpers.getField(all, "mOnScrollListener");
		// The quick-play button lives three parents above the list.
		View quickPlay = ((View) all.getParent().getParent().getParent()).findViewById(R.id.btnPlayNew);
		scrolled.onScrollStateChanged(all, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		AppRunner.settle(600);
		// A positive translation means the button has slid down out of the way.
		assertTrue(quickPlay.getTranslationY() > 0);
		scrolled.onScrollStateChanged(all, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		AppRunner.settle(600);
		assertEquals(0f, quickPlay.getTranslationY(), 0.01f);

		// The second row is "Beach play". Its long press opens the delete prompt.
		all.getChildAt(1).performLongClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(AppRunner.visibleTexts(main).contains("Do you want to delete\n\"Beach play\" ?"));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.settle(300);
		assertEquals(Arrays.asList("Fun in the rain"), titles(all));
		assertEquals(Arrays.asList("Fun in the rain"), titles(fantasyTab(main, 2)));
		// Deleting removes both the demo's folder and its row, leaving one row in the database.
		assertFalse(beach.exists());
		assertEquals(1, new dalFantasy(main).GetMyTunesList().size());
	}

	/** A bought fantasy as the market's download leaves it: its files in downloaded-tunes and a row of type 1. */
	static void bought(String identifier, String title) throws Exception {
		// A bought fantasy's folder is the hash of its identifier alone, with no nickname, unlike
		// the user's own fantasies.
		String folder = String.valueOf(identifier.hashCode()).replace("-", "0");
		File dir = new File(AppSettings.GetPathDownloadedTunes() + folder);
		dir.mkdirs();
		android.content.res.AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
		// The shipped demo's two asset files stand in for the downloaded main.xml and cover.
		java.nio.file.Files.copy(assets.open("data/data1a.dat"), new File(dir, "main.xml").toPath());
		java.nio.file.Files.copy(assets.open("data/data1b.dat"), new File(dir, "cover.jpg").toPath());
		dtoFantasy row = new dtoFantasy();
		row.setTitle(title);
		row.setDescription("A day at the sea.");
		row.setArtist("Marina");
		row.setIdentifier(identifier);
		row.setFolder(folder);
		row.setDuration(30);
		row.setType(1);
		new dalFantasy(RuntimeEnvironment.getApplication()).CreateMyTunes(row);
		// The download-complete broadcast carries the identifier, so open lists can pick up the
		// new row as they would after a real download.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(CONST.DOWNLOAD_COMPLETE).putExtra(CONST.MESSAGE, identifier));
		AppRunner.settle(300);
	}

	/** Names each media file the app plays after the shipped ambience file it holds (the runner plays each as a 30 s sound). */
	static void knownSounds() {
		// Robolectric names a data source opened from a file descriptor by what this transform
		// returns. It reads the whole descriptor and returns the name of the ambience file with
		// identical bytes, or "unknown" when none matches.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				byte[] bytes = readAll(new java.io.FileInputStream(fd));
				for (File sound : new File(AppSettings.GetPathAmbience()).listFiles()) {
					if (Arrays.equals(bytes, java.nio.file.Files.readAllBytes(sound.toPath()))) {
						return sound.getName();
					}
				}
			} catch (java.io.IOException e) {
				// The lambda can't throw a checked exception, so a read failure is rethrown
				// unchecked.
				throw new IllegalStateException(e);
			}
			return "unknown";
		});
	}

	private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Copies 4 KB at a time until read returns 0 or -1.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** The file of the image that the screen last showed (the Glide request of the view). */
	static String shownImage(View view) {
		// The view's tag holds the image request, and its private "model" field holds the loaded
		// path. A view with no request gives "".
		Object request = view.getTag();
		return request == null ? "" : new File(String.valueOf((Object) ReflectionHelpers.getField(request, "model"))).getName();
	}

	/** The sound the play service plays, by file name, or "" when none. */
	static String playing(android.media.MediaPlayer player) {
		// Compares the player's source with each ambience name in the form knownSounds produces. A
		// paused player gives "" even when a source is set.
		for (File sound : new File(AppSettings.GetPathAmbience()).listFiles()) {
			if (player.isPlaying() && DataSource.toDataSource(sound.getName()).equals(shadowOf(player).getDataSource())) {
				return sound.getName();
			}
		}
		return "";
	}

	/** The vibrations the play services sent to the toy's service since the last call ("VIB_BLE 1|0|3"). */
	static List<String> vibrations() {
		List<String> sent = new ArrayList<>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// Keeps only actions containing ".VIB_". The name after the last dot is kept and the
			// Pattern extra is appended, so an action ending ".VIB_BLE" with pattern "1|0|3" gives
			// "VIB_BLE 1|0|3".
			if (intent.getAction().contains(".VIB_")) {
				String pattern = intent.getStringExtra("Pattern");
				sent.add(intent.getAction().replaceAll(".*\\.", "") + (pattern == null ? "" : " " + pattern));
			}
		}
		// Clearing makes the next call return only newer broadcasts. A bare call is used to
		// discard earlier ones.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		return sent;
	}

	/** A BLE toy counts as connected, and the test reads what is sent to it. */
	static void toyConnected() {
		// ServiceBLE's static isConnected flag is set by reflection, so the app sends vibrations
		// without a real device.
		ReflectionHelpers.setStaticField(com.elretro.ap7.service.ServiceBLE.class, "isConnected", true);
		AppSettings.setBLEMode(true);
	}

	/**
	 * Wraps the progress change in a start and stop of tracking, as a finger drag would. Progress
	 * is in seconds, so 1 puts the player at 1000 ms.
	 */
	static void seekTo(SeekBar seek, SeekBar.OnSeekBarChangeListener drag, int seconds) {
		drag.onStartTrackingTouch(seek);
		seek.setProgress(seconds);
		drag.onStopTrackingTouch(seek);
		AppRunner.settle(300);
	}

	/**
	 * Presses the given button on the most recently shown dialog and lets the app react.
	 */
	static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		AppRunner.settle(300);
	}

	@Test
	public void playAFantasy() throws Exception {
		signIn("player");
		knownSounds();
		toyConnected();
		MainTab main = (MainTab) AppRunner.launch();
		ListView all = fantasyTab(main, 0);
		// The bought fantasy is added now so the Downloaded tab lists it later.
		bought("beach-1", "Sea breeze");
		// The row's position is found by title, so the seeded order doesn't matter.
		all.performItemClick(all.getChildAt(titles(all).indexOf("Beach play")), titles(all).indexOf("Beach play"), 0);
		FantasyPlay play = (FantasyPlay) AppRunner.start(AppRunner.nextStarted());
		// The play service's MediaPlayer is read by reflection. The same object is checked after
		// this screen closes, because the service keeps playing.
		android.media.MediaPlayer player = ReflectionHelpers.getField(ReflectionHelpers.getField(play, "svcPlay"), "mMediaPlayer");
		View cover = play.findViewById(R.id.imgCover);
		assertTrue(AppRunner.visibleTexts(play).containsAll(Arrays.asList("Beach play", "00:30")));
		assertFalse(play.findViewById(R.id.btnShare).isShown());
		android.app.NotificationManager notices = play.getSystemService(android.app.NotificationManager.class);
		// The play notification uses id 10004 with the fantasy's title, and its channel id is the
		// same number as text.
		assertEquals("Beach play", shadowOf(notices).getNotification(10004).extras.getString("android.title"));
		assertEquals("10004", shadowOf(notices).getNotification(10004).getChannelId());

		// At 0 s the demo's first scene plays the beach sound with the beach image.
		AppRunner.waitUntil("the first scene", 5000, () -> playing(player).equals("amb_beach.mp3") && shownImage(cover).equals("img_beach.jpg"));
		SeekBar seek = play.findViewById(R.id.seekBarPlayer);
		SeekBar.OnSeekBarChangeListener drag = ReflectionHelpers.getField(seek, "mOnSeekBarChangeListener");

		// pause, drag the seek bar back to 1 s, play: the scenes at their times
		play.findViewById(R.id.btnPlay).performClick();
		AppRunner.settle(300);
		int at = player.getCurrentPosition();
		AppRunner.settle(1000);
		assertEquals("", playing(player));
		// While paused, nothing plays and the position stays where it was.
		assertEquals(at, player.getCurrentPosition());
		seekTo(seek, drag, 1);
		assertEquals(1000, player.getCurrentPosition());
		vibrations();
		play.findViewById(R.id.btnPlay).performClick();
		AppRunner.waitUntil("the waterfall scene", 20000, () -> playing(player).equals("amb_waterfall.mp3")
				&& shownImage(cover).equals("img_waterfall.jpg"));
		// Playing on from 1 s through the 12 s waterfall scene sends these BLE messages in this
		// order.
		assertEquals(Arrays.asList("VIB_BLE_STOP", "VIB_BLE 1|0|3|0|5|0|3|0|1|0", "VIB_BLE_DURATION 5|150", "VIB_BLE_DURATION 0|0"), vibrations());

		// seek to 9 s: the beach sound, the camping image and the touch pulse of 8 s; +10 s: the waterfall scene; -10 s: back
		seekTo(seek, drag, 9);
		assertEquals(Arrays.asList("amb_beach.mp3", "img_camping.jpg", "[VIB_BLE_DURATION 5|150]"),
				Arrays.asList(playing(player), shownImage(cover), vibrations().toString()));
		// Forward jumps 10 s to about 19 s, past the 12 s waterfall scene.
		play.findViewById(R.id.btnFoward).performClick();
		AppRunner.settle(300);
		assertEquals(Arrays.asList("amb_waterfall.mp3", "img_waterfall.jpg", "[VIB_BLE_DURATION 0|0]"),
				Arrays.asList(playing(player), shownImage(cover), vibrations().toString()));
		assertTrue(player.getCurrentPosition() >= 19000);
		// Rewind goes back 10 s to about 9 s, so the 9 s state returns.
		play.findViewById(R.id.btnRewind).performClick();
		AppRunner.settle(300);
		assertEquals(Arrays.asList("amb_beach.mp3", "img_camping.jpg", "[VIB_BLE_DURATION 5|150]"),
				Arrays.asList(playing(player), shownImage(cover), vibrations().toString()));

		// leaving: the like prompt, then the exit prompt
		play.findViewById(R.id.btnBack2).performClick();
		assertTrue(AppRunner.visibleTexts(play).contains("Enjoying this audiobook?"));
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(AppRunner.visibleTexts(play).contains("The fantasy keeps playing after you leave."));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(play.isFinishing());

		// a bought fantasy: like it on the server, then leave with the exit prompt only
		ListView downloaded = fantasyTab(main, 1);
		// The one downloaded row is the bought fantasy.
		downloaded.performItemClick(downloaded.getChildAt(0), 0, 0);
		play = (FantasyPlay) AppRunner.start(AppRunner.nextStarted());
		AppRunner.waitUntil("the bought fantasy", 5000, () -> playing(player).equals("amb_beach.mp3"));
		assertTrue(play.findViewById(R.id.btnShare).isShown());
		play.findViewById(R.id.btnLike).performClick();
		// A like is stored locally as liked 1 and on the server under the lower-case nickname.
		AppRunner.waitUntil("the like", 5000, () -> new dalFantasy(main).GetMyTunes("beach-1").getLiked() == 1);
		assertEquals(java.util.Collections.singleton(AppSettings.getNicknameStatic().toLowerCase()), backend.Fantasies.LIKES.get("beach-1"));
		assertTrue(((View) downloaded.getChildAt(0).findViewById(R.id.layoutLiked)).isShown());
		play.findViewById(R.id.btnBack2).performClick();
		assertTrue(AppRunner.visibleTexts(play).contains("The fantasy keeps playing after you leave."));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(play.isFinishing());
	}

	/** The activity the intent starts, and the result it gives back to the one that asked for it. */
	static void giveResult(Activity from, Activity to) {
		// Takes the intent that from started for a result and answers it with to's result code and
		// data, as if to had returned.
		Intent asked = shadowOf(from).getNextStartedActivityForResult().intent;
		shadowOf(from).receiveResult(asked, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
		AppRunner.settle(300);
	}

	@Test
	public void recordAndSaveAFantasy() throws Exception {
		signIn("recorder");
		knownSounds();
		toyConnected();
		// Granting storage and recording permissions up front keeps permission prompts out of the
		// flow.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO);
		MainTab main = (MainTab) AppRunner.launch();
		main.findViewById(R.id.btnAdd).performClick();
		MusicTabs tabs = (MusicTabs) AppRunner.start(AppRunner.nextStarted());
		((ViewPager) tabs.findViewById(R.id.view_pager)).setCurrentItem(1);
		AppRunner.settle(300);
		ListView ambiences = null;
		for (android.support.v4.app.Fragment page : tabs.getSupportFragmentManager().getFragments()) {
			if (page instanceof MusicAmbinceMyList) {
				ambiences = page.getView().findViewById(R.id.listItem);
			}
		}
		assertEquals(8, ambiences.getAdapter().getCount());
		// Item 5 is the rain ambience. The editor opens with it playing.
		ambiences.performItemClick(ambiences.getChildAt(5), 5, 0);
		// The editor is started from a peek, so the pending request stays for giveResult later.
		FantasyEditor editor = (FantasyEditor) AppRunner.start(shadowOf(tabs).peekNextStartedActivityForResult().intent);
		// Robolectric doesn't tell the views of a shown window that it is visible, so the editor's chronometer wouldn't tick
		editor.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
		android.media.MediaPlayer sound = ReflectionHelpers.getField(editor, "mediaAmbience");
		assertTrue(AppRunner.visibleTexts(editor).contains("Rain"));
		AppRunner.waitUntil("the rain", 5000, () -> playing(sound).equals("amb_rain.mp3"));

		// a second ambience from the picker, then a touch on the pad, each at the time it is made
		android.widget.Chronometer clock = editor.findViewById(R.id.chronoPlay);
		// Waiting past 00:00 gives the woods scene a later time than the rain at 0.
		AppRunner.waitUntil("a few seconds", 10000, () -> !clock.getText().toString().equals("00:00"));
		editor.findViewById(R.id.txtTitle).performClick();
		Activity picker = AppRunner.start(shadowOf(editor).peekNextStartedActivityForResult().intent);
		ListView list = picker.findViewById(R.id.listItem);
		// Item 7 in the picker is the woods.
		list.performItemClick(list.getChildAt(7), 7, 0);
		AppRunner.settle(300);
		// The clock is read before the result is given, so woodsAt matches the woods scene's saved
		// second.
		String woodsAt = clock.getText().toString();
		giveResult(editor, picker);
		assertEquals("amb_woods.mp3", playing(sound));
		// Waiting for a new second gives the touch its own scene time.
		AppRunner.waitUntil("a later second", 10000, () -> !clock.getText().toString().equals(woodsAt));
		elretro.touchpad.OnTouchPadListener touch = ReflectionHelpers.getField(editor.findViewById(R.id.layoutTouchPad), "listener");
		String touchAt = clock.getText().toString();
		// A touch at (5, 3) on the pad is saved as the pulse "5|150".
		touch.OnTouch(5, 3);
		// what the BLE service records of the frames it sends
		assertEquals("5150,0050", ((AppSettings) RuntimeEnvironment.getApplication()).GetPreference("VibratePattern"));

		// Pauses recording before saving.
		editor.findViewById(R.id.btnPlay).performClick();
		editor.findViewById(R.id.btnSave).performClick();
		// Saving opens an info screen with the title "Woods 1" already filled in.
		Activity info = AppRunner.start(shadowOf(editor).peekNextStartedActivityForResult().intent);
		assertTrue(AppRunner.visibleTexts(info).contains("Woods 1"));
		((android.widget.TextView) info.findViewById(R.id.txtDescription)).setText("Rain, then the woods.");
		info.findViewById(R.id.btnSave).performClick();
		giveResult(editor, info);
		assertEquals("Session has been saved", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// The saved folder is named from the hash of nickname plus title.
		File folder = new File(AppSettings.GetPathMyTunes() + String.valueOf((AppSettings.getNicknameStatic() + "Woods 1").hashCode()).replace("-", "0"));
		assertTrue(new File(folder, "main.xml").isFile() && new File(folder, "cover.jpg").isFile());
		// Going back from the editor returns its result to MusicTabs, which then finishes.
		editor.onBackPressed();
		giveResult(tabs, editor);
		assertTrue(tabs.isFinishing());

		// saved, it is in My vibes, and it plays back: the rain, the woods, then the touch
		ListView vibes = fantasyTab(main, 2);
		// The new fantasy is listed ahead of the two demos.
		assertEquals(Arrays.asList("Woods 1", "Fun in the rain", "Beach play"), titles(vibes));
		dtoFantasy saved = (dtoFantasy) vibes.getAdapter().getItem(0);
		assertEquals("Rain, then the woods.", saved.getDescription());
		List<String> scenes = new ArrayList<>();
		for (com.elretro.ap7.dto.dtoScene scene : new FantasyLoader(main).LoadMyTunes(Integer.parseInt(saved.getID())).getScenes()) {
			scenes.add(scene.getTime() / 1000 + " " + new File(scene.getAmbience()).getName() + scene.getPulse());
		}
		// Scene times are compared in whole seconds with the clock readings, so "00:07" must match
		// a scene at 7000 to 7999 ms.
		assertEquals(Arrays.asList("0 amb_rain.mp3", seconds(woodsAt) + " amb_woods.mp3", seconds(touchAt) + " 5|150"), scenes);
		vibes.performItemClick(vibes.getChildAt(0), 0, 0);
		FantasyPlay play = (FantasyPlay) AppRunner.start(AppRunner.nextStarted());
		android.media.MediaPlayer player = ReflectionHelpers.getField(ReflectionHelpers.getField(play, "svcPlay"), "mMediaPlayer");
		assertTrue(AppRunner.visibleTexts(play).contains("Woods 1"));
		vibrations();
		// Playback of the saved fantasy must reach the woods and send the touch pulse within 30 s.
		AppRunner.waitUntil("the woods and the touch", 30000, () -> playing(player).equals("amb_woods.mp3")
				&& vibrations().contains("VIB_BLE_DURATION 5|150"));
	}

	private static int seconds(String clock) {
		// Parses "mm:ss", so "01:05" gives 65.
		return Integer.parseInt(clock.substring(0, 2)) * 60 + Integer.parseInt(clock.substring(3));
	}

	/**
	 * A scene template filled in the order time, ambience, image, pulse. Every other attribute is
	 * empty.
	 */
	private static final String SCENE = "<scene time=\"%d\" ambience=\"%s\" ambience_title=\"\" voice=\"\" voice_title=\"\" image=\"%s\" pulse=\"%s\" pulse_name=\"\" pulse_speed=\"\" />";

	/** One of my fantasies (type 0) whose main.xml holds the given scenes, encrypted as the editor does; its id. */
	static int myFantasy(String title, String scenes) throws Exception {
		String folder = String.valueOf((AppSettings.getNicknameStatic() + title).hashCode()).replace("-", "0");
		File dir = new File(AppSettings.GetPathMyTunes() + folder);
		dir.mkdirs();
		File plain = new File(dir, "plain");
		// The scenes are wrapped in the elements the loader reads.
		java.nio.file.Files.write(plain.toPath(), ("<easetunes><scneario><scenes>" + scenes + "</scenes></scneario></easetunes>").getBytes("UTF-8"));
		// main.xml is written encrypted with AESCrypt, and the plain copy is deleted after.
		new com.elretro.ap7.util.AESCrypt().encryptFile(plain.getPath(), new File(dir, "main.xml").getPath());
		plain.delete();
		dtoFantasy row = new dtoFantasy();
		row.setTitle(title);
		row.setDescription("");
		row.setArtist("");
		row.setIdentifier("");
		row.setFolder(folder);
		// CreateMyTunes gives no id, so the row is found by title, and the first match wins. If no
		// row has the title, an AssertionError is thrown.
		dalFantasy rows = new dalFantasy(RuntimeEnvironment.getApplication());
		rows.CreateMyTunes(row);
		for (dtoFantasy stored : rows.GetMyTunesList()) {
			if (stored.getTitle().equals(title)) {
				return Integer.parseInt(stored.getID());
			}
		}
		throw new AssertionError(title);
	}

	@Test
	public void theLoaderReadsScenesAsStored() throws Exception {
		signIn("loader");
		FantasyLoader loader = new FantasyLoader(RuntimeEnvironment.getApplication());
		// the shipped demo: its scenes name the shipped ambience sounds and images
		int demo = myFantasy("Beach play", "");
		try (java.io.InputStream in = RuntimeEnvironment.getApplication().getAssets().open("data/data1a.dat")) {
			java.nio.file.Files.copy(in, new File(AppSettings.GetPathMyTunes() + new dalFantasy(RuntimeEnvironment.getApplication())
					.GetMyTunes(demo).getFolder(), "main.xml").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		List<String> files = new ArrayList<>();
		for (com.elretro.ap7.dto.dtoScene scene : loader.LoadMyTunes(demo).getScenes()) {
			for (String path : new String[] {scene.getAmbience(), scene.getImage()}) {
				if (!path.isEmpty()) {
					// Every non-empty path resolves into the shipped ambience folder.
					assertEquals(new File(AppSettings.GetPathAmbience()).getCanonicalPath(), new File(path).getCanonicalFile().getParent());
					files.add(scene.getTime() + " " + new File(path).getName());
				}
			}
		}
		assertEquals(Arrays.asList("0 amb_beach.mp3", "0 img_beach.jpg", "8000 img_camping.jpg", "12000 amb_waterfall.mp3",
				"12000 img_waterfall.jpg"), files);

		// scenes out of order stay in the file's order, numbered by position; a missing optional attribute reads as null
		int unordered = myFantasy("Unordered", String.format(SCENE, 5000, "/a.mp3", "", "") + String.format(SCENE, 1000, "b.mp3", "", "2|100")
				.replace(" pulse_name=\"\"", ""));
		List<com.elretro.ap7.dto.dtoScene> scenes = loader.LoadMyTunes(unordered).getScenes();
		assertEquals(Arrays.asList(5000, 1000), Arrays.asList(scenes.get(0).getTime(), scenes.get(1).getTime()));
		// The second scene has ID 1, its position, though its time comes first.
		assertEquals(1, scenes.get(1).getID());
		assertEquals("/a.mp3", scenes.get(0).getAmbience());
		assertTrue(scenes.get(1).getAmbience().endsWith("/b.mp3") && scenes.get(1).getAmbience().startsWith(AppSettings.GetPathMyTunes()));
		assertEquals(null, scenes.get(1).getPulseName());
		// a scene without its image, or with a time that is not a number, can't be read
		for (String broken : new String[] {String.format(SCENE, 0, "", "", "").replace(" image=\"\"", ""), String.format(SCENE, 0, "", "", "").replace("\"0\"", "\"now\"")}) {
			// The two broken strings differ in length, so each gets its own title and folder.
			int id = myFantasy("Broken " + broken.length(), broken);
			try {
				loader.LoadMyTunes(id);
				throw new AssertionError("read " + broken);
			} catch (RuntimeException expected) {
				assertTrue(expected.getCause() instanceof NullPointerException || expected.getCause() instanceof NumberFormatException);
			}
		}
	}

	@Test
	public void savingALoadedSessionAgainKeepsItsCoverInItsFolder() throws Exception {
		signIn("updater");
		knownSounds();
		// From a fantasy's folder, "../../app_ambience/" reaches the shipped ambience files.
		int id = myFantasy("At the beach", String.format(SCENE, 0, "../../app_ambience/amb_beach.mp3", "../../app_ambience/img_beach.jpg", ""));
		File folder = new File(AppSettings.GetPathMyTunes() + new dalFantasy(RuntimeEnvironment.getApplication()).GetMyTunes(id).getFolder());
		FantasyEditor editor = (FantasyEditor) AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), FantasyEditor.class)
				.putExtra("ID", String.valueOf(id)).putExtra("Type", 0));
		AppRunner.settle(500);
		editor.findViewById(R.id.btnSave).performClick();
		AppRunner.settle(300);
		assertTrue(new File(folder, "cover.jpg").isFile());
		// The cover must be inside the folder, not beside it under a name that joins folder and
		// file.
		assertFalse(new File(folder.getPath() + "cover.jpg").exists());
		assertEquals(1, new FantasyLoader(editor).LoadMyTunes(id).getScenes().size());
		// Toggles the editor's playback once more before the test ends.
		editor.findViewById(R.id.btnPlay).performClick();
	}

	@Test
	public void aTapOnThePlayPanelSwitchesItBetweenFullAndCompact() throws Exception {
		signIn("tapper");
		knownSounds();
		int id = myFantasy("Panel", String.format(SCENE, 0, "../../app_ambience/amb_beach.mp3", "", ""));
		FantasyEditor editor = (FantasyEditor) AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), FantasyEditor.class)
				.putExtra("ID", String.valueOf(id)).putExtra("Type", 0));
		AppRunner.settle(500);
		View panel = editor.findViewById(R.id.layoutPlayView);
		List<Integer> heights = new ArrayList<>();
		for (int tap = 0; tap < 2; tap++) {
			// A down-up pair in the middle of the panel is a tap. The first tap gives the compact
			// height and the second the full one.
			panel.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, panel.getHeight() / 2, 0));
			panel.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 5, panel.getHeight() / 2, 0));
			AppRunner.settle(300);
			heights.add(panel.getHeight());
		}
		android.content.res.Resources res = editor.getResources();
		assertEquals(Arrays.asList((int) res.getDimension(R.dimen.playscreenview_min_height), (int) res.getDimension(R.dimen.playscreenview_max_height)), heights);
		editor.findViewById(R.id.btnPlay).performClick();
	}

	@Test
	public void anAmbiencePickedBeforeTheFirstSceneOfALoadedSessionGoesFirst() throws Exception {
		signIn("earlier");
		knownSounds();
		// The only scene starts at 5 s, and its voice attribute is set to the rain.
		int id = myFantasy("Starts late", String.format(SCENE, 5000, "../../app_ambience/amb_beach.mp3", "", "")
				.replace(" voice=\"\"", " voice=\"../../app_ambience/amb_rain.mp3\""));
		FantasyEditor editor = (FantasyEditor) AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), FantasyEditor.class)
				.putExtra("ID", String.valueOf(id)).putExtra("Type", 0));
		AppRunner.settle(500);
		// pause before 5 s, pick the woods, save: the woods come before the beach
		editor.findViewById(R.id.btnPlay).performClick();
		editor.findViewById(R.id.txtTitle).performClick();
		Activity picker = AppRunner.start(shadowOf(editor).peekNextStartedActivityForResult().intent);
		ListView list = picker.findViewById(R.id.listItem);
		list.performItemClick(list.getChildAt(7), 7, 0);
		AppRunner.settle(300);
		giveResult(editor, picker);
		editor.findViewById(R.id.btnSave).performClick();
		AppRunner.settle(300);
		List<String> scenes = new ArrayList<>();
		for (com.elretro.ap7.dto.dtoScene scene : new FantasyLoader(editor).LoadMyTunes(id).getScenes()) {
			// The exact pause time varies, so any time before 5000 is written as "early".
			scenes.add((scene.getTime() < 5000 ? "early " : scene.getTime() + " ") + new File(scene.getAmbience()).getName());
		}
		assertEquals(Arrays.asList("early amb_woods.mp3", "5000 amb_beach.mp3"), scenes);
		editor.findViewById(R.id.btnPlay).performClick();
	}

	/** A fantasy of a first pulse and the later scenes given, played by ServicePlay alone until that pulse is sent. */
	private static com.elretro.ap7.service.ServicePlay playedByTheService(String nick, String laterScenes) throws Exception {
		signIn(nick);
		toyConnected();
		// A silent first scene at 0 s with pulse "1|100", followed by the caller's scenes.
		int id = myFantasy("Without a screen", String.format(SCENE, 0, "", "", "1|100") + laterScenes);
		RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), com.elretro.ap7.service.ServicePlay.class));
		AppRunner.settle(300);
		// The service is driven directly, with no play screen, from the runner's instance.
		com.elretro.ap7.service.ServicePlay play = AppRunner.service(com.elretro.ap7.service.ServicePlay.class);
		play.PrepareFantasy(id);
		// The first pulse shows that the scene task is running.
		AppRunner.waitUntil("the first pulse", 5000, () -> vibrations().contains("VIB_BLE 1|100"));
		return play;
	}

	@Test
	public void stoppingTheServiceEndsItsSceneTask() throws Exception {
		com.elretro.ap7.service.ServicePlay play = playedByTheService("stopper", "");
		// The service's scene task is read by reflection, to see it finish once the service is
		// stopped.
		android.os.AsyncTask<?, ?, ?> scenes = ReflectionHelpers.getField(play, "oAsyncPlayFantasy");
		stopPlayers();
		AppRunner.waitUntil("the end of the scene task", 5000, () -> scenes.getStatus() == android.os.AsyncTask.Status.FINISHED);
	}

	@Test
	public void aFantasyWithoutSoundGoesOnFromWhereItWasPaused() throws Exception {
		com.elretro.ap7.service.ServicePlay play = playedByTheService("silent", String.format(SCENE, 20000, "", "", "9|100"));
		// 18 s in, pause and play again: the pulse of 20 s comes about two seconds later
		AppRunner.settle(18000);
		play.handleIntent(com.elretro.ap7.service.ServicePlay.ACTION_PAUSE);
		AppRunner.settle(300);
		play.handleIntent(com.elretro.ap7.service.ServicePlay.ACTION_PLAY);
		long resumed = System.currentTimeMillis();
		AppRunner.waitUntil("the second pulse", 20000, () -> vibrations().contains("VIB_BLE 9|100"));
		// Less than 3 s after resuming shows that playback went on from 18 s.
		assertTrue(System.currentTimeMillis() - resumed < 3000);
	}
}
