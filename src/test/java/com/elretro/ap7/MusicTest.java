/*
 * Tests for the music screens, driven through Robolectric against a fake MediaStore. PhoneMusic
 * answers the app's MediaStore queries from the static fields song and unnamed, so each test sets
 * song, and unnamed when needed, before it registers the provider and opens a screen. The tests
 * then drive the screens, letting the main looper settle between steps. They check what is listed
 * and what the player's data source and playing state become. They also check the vibration
 * commands that fixed-loudness waveform captures produce, and that saved samples are byte-for-byte
 * copies of the song.
 */
package com.elretro.ap7;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Music and ambience: pick phone music, play it with matching vibration, save a sample to My vibes. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {

	/**
	 * Read by PhoneMusic.query as the DATA path and size of every row. Only the tests that play
	 * the song copy a file to it; the others only need the path.
	 */
	private static File song;
	/** Whether MediaStore also lists a song without a display name, before the MP3. */
	private static boolean unnamed;

	@Before
	public void start() {
		// Static fields outlive a single test, so the flag is cleared before each one; only one
		// test sets it.
		unnamed = false;
		// Runner state is reset before the backend and the app components are started, so each
		// test begins from the same state.
		AppRunner.reset();
		backend.Backend.start();
		AppRunner.startComponents();
	}

	@After
	public void stop() {
		// Services started during a test, such as the play service, are stopped after it.
		AppRunner.stopServices();
	}

	/** The phone's music as MediaStore lists it: one MP3. */
	public static class PhoneMusic extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// Album lookups (any path containing "/albums") get a single album with id 1 and an
			// empty album_art, matching ALBUM_ID 1 in every song row.
			if (uri.getPath().contains("/albums")) {
				MatrixCursor albums = new MatrixCursor(new String[] {"_id", "album_art"});
				albums.addRow(new Object[] {1, ""});
				return albums;
			}
			// The column order here must match the row arrays below: id, album id, title, album,
			// artist, file path, duration in ms, size, display name.
			MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID,
					MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA,
					MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DISPLAY_NAME});
			if (unnamed) {
				// The unnamed row comes first, with a null display name, size 0 and 5000 ms. A
				// screen that kept it would show two rows, not one.
				rows.addRow(new Object[] {2, 1, "Voice note", "", "", song.getPath(), 5000, 0, null});
			}
			// The size is song.length(), which java.io.File gives as 0 when the file was never
			// copied.
			rows.addRow(new Object[] {1, 1, "Rainy day", "Weather", "The Clouds", song.getPath(), 30000, song.length(), "rainy_day.mp3"});
			return rows;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The provider is read-only: insert gives null, and delete and update report 0 rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Sends one waveform capture of the given loudness, a second of play later. */
	private static void capture(MediaPlayer player, Object service, int loudness) {
		// Each call moves the play position 1000 ms on, so three calls in a row stand for three
		// successive seconds of play.
		player.seekTo(player.getCurrentPosition() + 1000);
		// The service's private visualizer is reached by reflection; its shadow lets the test
		// supply the waveform.
		ShadowVisualizer visualizer = Shadow.extract(ReflectionHelpers.getField(service, "mVisualizer"));
		visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
			@Override
			public int getWaveForm(byte[] wave) {
				// Every byte of the capture gets the same value; loudness 64 gives a flat wave of
				// 64s.
				Arrays.fill(wave, (byte) loudness);
				return 0;
			}
		});
		// The capture is delivered, then the looper runs for 200 ms so its effects are handled
		// before the next capture.
		visualizer.triggerDataCapture();
		AppRunner.settle(200);
	}

	@Test
	public void playMusicWithMatchingVibrationAndSaveASample() throws Exception {
		FantasyTest.signIn("music");
		FantasyTest.knownSounds();
		FantasyTest.toyConnected();
		// Files.copy without options refuses an existing target, so this needs the cache file not
		// to exist yet.
		song = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rainy_day.mp3");
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("ambience/amb_rain.mp3")) {
			Files.copy(in, song.toPath());
		}
		// All MediaStore queries in this test now go to PhoneMusic.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new PhoneMusic());
		// Storage and recording permissions are granted up front, so the screens don't stop to ask
		// for them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO);
		MainTab main = (MainTab) AppRunner.launch();
		main.findViewById(R.id.btnAdd).performClick();
		// Tapping Add starts the music tabs; the started intent is launched as a real activity.
		MusicTabs tabs = (MusicTabs) AppRunner.start(AppRunner.nextStarted());
		assertTrue(AppRunner.visibleTexts(tabs).containsAll(Arrays.asList("Rainy day", "Ambience")));
		ListView music = null;
		// The list belongs to the MusicMyList page. If no such fragment is found, music stays null
		// and the click below fails.
		for (android.support.v4.app.Fragment page : tabs.getSupportFragmentManager().getFragments()) {
			if (page instanceof MusicMyList) {
				music = page.getView().findViewById(R.id.listItem);
			}
		}
		music.performItemClick(music.getChildAt(0), 0, 0);
		// Peeking, rather than taking, leaves the request queued; giveResult later returns the
		// play screen's result to it.
		MusicVibePlay play = (MusicVibePlay) AppRunner.start(shadowOf(tabs).peekNextStartedActivityForResult().intent);
		Object service = ReflectionHelpers.getField(play, "svcVibePlay");
		MediaPlayer player = ReflectionHelpers.getField(service, "mMediaPlayer");
		// Playing alone isn't enough: the shadow's data source must also be the song's path.
		AppRunner.waitUntil("the song", 5000, () -> player.isPlaying()
				&& DataSource.toDataSource(song.getPath()).equals(shadowOf(player).getDataSource()));
		assertTrue(AppRunner.visibleTexts(play).contains("Rainy day"));

		// the waveform's level reaches the toy: louder lowers the level, softer raises it, the same stops it
		FantasyTest.vibrations();
		capture(player, service, 64);
		capture(player, service, 32);
		capture(player, service, 32);
		// A level of 64, then 32 twice, gives first "2|100", then "3|100", then "0|0" once the
		// level stops changing.
		assertEquals(Arrays.asList("VIB_BLE_DURATION 2|100", "VIB_BLE_DURATION 3|100", "VIB_BLE_DURATION 0|0"), FantasyTest.vibrations());

		// pause with the screen's button, play from the notification, pause again with the button
		play.findViewById(R.id.btnPlay).performClick();
		AppRunner.settle(300);
		assertTrue(!player.isPlaying());
		// The notification's play action is sent straight to the service as an "Action_play"
		// intent.
		play.startService(new android.content.Intent(play, com.elretro.ap7.service.ServiceVibePlay.class).setAction("Action_play"));
		AppRunner.settle(300);
		assertTrue(player.isPlaying());
		play.findViewById(R.id.btnPlay).performClick();
		AppRunner.settle(300);
		assertTrue(!player.isPlaying());
		// The button toggles, so this further tap turns play back on before saving; nothing
		// asserts it.
		play.findViewById(R.id.btnPlay).performClick();
		AppRunner.settle(300);

		// save a sample to My vibes
		play.findViewById(R.id.btnSave).performClick();
		AppRunner.settle(300);
		assertTrue(AppRunner.visibleTexts(play).contains("Save this song to My Vibes under this name?"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.settle(300);
		// The name is joined by plain concatenation, so GetPathMyMusic() must end with a
		// separator; the title "Rainy day" becomes the file name, with no extension.
		File copy = new File(AppSettings.GetPathMyMusic() + "Rainy day");
		// The saved sample must match the whole song, byte for byte.
		assertTrue(Arrays.equals(Files.readAllBytes(song.toPath()), Files.readAllBytes(copy.toPath())));
		play.onBackPressed();
		AppRunner.settle(300);
		FantasyTest.giveResult(tabs, play);
		assertTrue(tabs.isFinishing());
		ListView vibes = FantasyTest.fantasyTab(main, 2);
		// The new sample is listed first on My vibes (tab 2), ahead of the two known sounds.
		assertEquals(Arrays.asList("Rainy day", "Fun in the rain", "Beach play"), FantasyTest.titles(vibes));
		vibes.performItemClick(vibes.getChildAt(0), 0, 0);
		MusicVibePlay again = (MusicVibePlay) AppRunner.start(AppRunner.nextStarted());
		MediaPlayer player2 = ReflectionHelpers.getField(ReflectionHelpers.getField(again, "svcVibePlay"), "mMediaPlayer");
		// Opening the saved entry must play the copy, not the original song.
		AppRunner.waitUntil("the saved sample", 5000, () -> player2.isPlaying()
				&& DataSource.toDataSource(copy.getPath()).equals(shadowOf(player2).getDataSource()));
	}

	@Test
	public void theStandAloneMusicScreenListsThePhoneMusic() throws Exception {
		FantasyTest.signIn("music");
		// Only the path is set; no file is copied, since this test only lists the song and reads
		// the path extra.
		song = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rainy_day.mp3");
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new PhoneMusic());
		Activity screen = AppRunner.start(new android.content.Intent(RuntimeEnvironment.getApplication(), Music.class));
		ListView music = screen.findViewById(R.id.listItem);
		assertTrue(AppRunner.visibleTexts(screen).contains("Rainy day"));
		music.performItemClick(music.getChildAt(0), 0, 0);
		android.content.Intent started = AppRunner.nextStarted();
		assertEquals(MusicVibePlay.class.getName(), started.getComponent().getClassName());
		// The "path" extra carries the DATA column of the tapped row.
		assertEquals(song.getPath(), started.getStringExtra("path"));
	}

	@Test
	public void aSongWithoutADisplayNameIsLeftOutOfTheMusicScreen() throws Exception {
		FantasyTest.signIn("music");
		song = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rainy_day.mp3");
		// Set before the provider is registered and the screen queries it.
		unnamed = true;
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new PhoneMusic());
		Activity screen = AppRunner.start(new android.content.Intent(RuntimeEnvironment.getApplication(), Music.class));
		ListView music = screen.findViewById(R.id.listItem);
		// The provider returns two rows, but only the named one is kept.
		assertEquals(1, music.getAdapter().getCount());
		assertTrue(AppRunner.visibleTexts(screen).contains("Rainy day"));
	}

	@Test
	public void theMusicTabsSearchTheShownListAfterTheScreenTurns() throws Exception {
		FantasyTest.signIn("music");
		song = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rainy_day.mp3");
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new PhoneMusic());
		// setup() runs create, start and resume; recreate() then rebuilds the activity as a screen
		// turn does.
		ActivityController<MusicTabs> controller = Robolectric.buildActivity(MusicTabs.class).setup();
		AppRunner.settle(300);
		controller.recreate();
		AppRunner.settle(300);
		MusicTabs tabs = controller.get();
		ListView music = null;
		// The fragments are looked up after recreate, so the list is the new instance's.
		for (android.support.v4.app.Fragment page : tabs.getSupportFragmentManager().getFragments()) {
			if (page instanceof MusicMyList) {
				music = page.getView().findViewById(R.id.listItem);
			}
		}
		assertEquals(1, music.getAdapter().getCount());
		EditText search = tabs.findViewById(R.id.txtSearch);
		search.setText("beach");
		// Enter starts the search; "beach" matches nothing in "Rainy day", so the shown list must
		// drop to 0 rows.
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		AppRunner.settle(300);
		assertEquals(0, music.getAdapter().getCount());
	}

	@Test
	public void aSongIsSavedAfterThePlayScreenTurnsAndUnderATakenName() throws Exception {
		FantasyTest.signIn("music");
		FantasyTest.knownSounds();
		song = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rainy_day.mp3");
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("ambience/amb_rain.mp3")) {
			Files.copy(in, song.toPath());
		}
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO);
		// The play screen is started directly with the extras that a tap in the list would give
		// it, plus sample 1.
		android.content.Intent intent = new android.content.Intent(RuntimeEnvironment.getApplication(), MusicVibePlay.class)
				.putExtra("path", song.getPath()).putExtra("name", "Rainy day").putExtra("albumImage", "")
				.putExtra("artist", "The Clouds").putExtra("sample", 1);
		ActivityController<MusicVibePlay> controller = Robolectric.buildActivity(MusicVibePlay.class, intent).setup();
		AppRunner.settle(500);
		MediaPlayer player = ReflectionHelpers.getField(ReflectionHelpers.getField(controller.get(), "svcVibePlay"), "mMediaPlayer");
		AppRunner.waitUntil("the song", 5000, player::isPlaying);

		// the screen turns while the song plays on; then it is saved under a name with a suffix of words
		controller.recreate();
		AppRunner.settle(500);
		MusicVibePlay play = controller.get();
		save(play, "Rainy day-(live)");
		File copy = new File(AppSettings.GetPathMyMusic() + "Rainy day-(live)");
		assertTrue(Arrays.equals(Files.readAllBytes(song.toPath()), Files.readAllBytes(copy.toPath())));

		// the same name again is taken: the next free name is offered
		save(play, "Rainy day-(live)");
		assertTrue(AppRunner.visibleTexts(play).contains("Rainy day-(live)-(1)"));
	}

	/** Taps Save, types the name into the dialog and confirms. */
	private static void save(Activity play, String name) {
		play.findViewById(R.id.btnSave).performClick();
		AppRunner.settle(300);
		// Whatever dialog the Save tap opened last must be an AlertDialog, or the cast fails.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's name field is found by walking its whole view tree.
		EditText input = editText(dialog.getWindow().getDecorView());
		input.setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.settle(300);
	}

	/**
	 * Depth-first, in child order: gives the first EditText found, or null. A view that is neither
	 * an EditText nor a ViewGroup ends the loop at once.
	 */
	private static EditText editText(android.view.View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			EditText found = editText(((android.view.ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
