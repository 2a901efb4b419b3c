/*
 * Robolectric tests that drive the app's device screens against a Toy object and the backend
 * started in setUp, checking screens, stored rows and the frames the toy reports through
 * toy.vibrations(). Before each test, setUp resets AppRunner, starts the backend and the app's
 * components, signs a user in and grants location. Tests move through the app with shared helpers:
 * deviceTab opens MainTab on its device page, opened starts the screen the app last asked for,
 * click presses a view and then lets queued work run, and fragment finds a screen's fragment.
 * Results are read from the toy's frame list, from dalDevice and dalPulse, and from the backend's
 * static DIAGNOSTICS and PREORDERS lists, which the tests that read them clear first.
 */
package com.elretro.ap7;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elretro.ap7.dal.dalDevice;
import com.elretro.ap7.dal.dalPulse;
import com.elretro.ap7.dto.dtoDevice;
import com.elretro.ap7.dto.dtoPulseProfileNumber;
import com.elretro.ap7.dto.dtoPulsation;
import com.elretro.ap7.fragments.DeviceSetupOne;
import com.elretro.ap7.fragments.DeviceSetupThree;
import com.elretro.ap7.fragments.DeviceSetupTwo;
import com.elretro.ap7.util.PinLocker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import elretro.touchpad.TouchPad;
import elretro.touchpad.TouchPadFrames;
import toy.Toy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device jobs from the device tab of MainTab, with the stand-in toy. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

	/**
	 * Set by each test that uses a toy; JUnit makes a new test instance per method, so it starts
	 * null in every test.
	 */
	private Toy toy;

	@Before
	public void setUp() {
		// The order matters: AppRunner is reset before the backend and components start, and the
		// user is signed in once they run. Fine location is granted up front because Android
		// requires it for Bluetooth LE scans.
		AppRunner.reset();
		backend.Backend.start();
		AppRunner.startComponents();
		signIn();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@After
	public void tearDown() {
		// Stops the services AppRunner started, so background work from one test cannot reach the
		// next.
		AppRunner.stopServices();
	}

	/**
	 * Walks the three setup steps to a paired toy. It then checks the found name, the connected
	 * text, the exact frames the toy got, the stored device and that Done closes the wizard.
	 */
	@Test
	public void pairANewToy() {
		toy = Toy.inRange();
		MainTab main = deviceTab();
		click(fragment(main, DeviceMain.class), R.id.txtSetupDevice);
		FragmentActivity setup = (FragmentActivity) opened(DeviceSetup.class);

		click(fragment(setup, DeviceSetupOne.class), R.id.btnNext);
		AppRunner.settle(5000);
		click(fragment(setup, DeviceSetupTwo.class), R.id.btnNext);
		AppRunner.settle(500);
		View three = fragment(setup, DeviceSetupThree.class).getView();
		three.findViewById(R.id.btnConnect).performClick();
		AppRunner.waitUntil("paired", 20000, () -> three.findViewById(R.id.layoutTwo).isShown());
		assertEquals("Device found: ELRETRO-Q1", text(three, R.id.txtFound));
		assertTrue(AppRunner.visibleTexts(setup).contains("Your device is connected. You are ready to go."));
		// It waits for at least two frames and then settles 1.5 s more, so any extra frame would
		// arrive before the exact list is compared.
		AppRunner.waitUntil("the connect buzz and its stop", 5000, () -> toy.vibrations().size() >= 2);
		AppRunner.settle(1500);
		assertEquals(Arrays.asList("3300,0900", "0500,0500"), toy.vibrations());
		// The wizard saves the toy as the last device, with the toy's address and the BLE flag
		// set.
		dtoDevice device = new dalDevice(setup).GetLastDevice();
		assertEquals(toy.address(), device.getAddress());
		assertTrue(device.isBLE());

		three.findViewById(R.id.btnDone).performClick();
		assertTrue(setup.isFinishing());
	}

	@Test
	public void connectReportsSignalPlaysSoundsAndDisconnects() {
		// Must run before any screen creates a MediaPlayer; only players created after this call
		// are recorded.
		List<ShadowMediaPlayer> sounds = sounds();
		toy = Toy.inRange();
		// Version 40 is what these tests give a BLE toy; classic toys get 21, the value the setup
		// fallback test reads back.
		pairedBefore(toy, 40);
		MainTab main = deviceTab();
		View root = fragment(main, DeviceMain.class).getView();

		click(root, R.id.txtConnect);
		AppRunner.waitUntil("connected", 15000, () -> text(root, R.id.txtMessage).equals("Connected"));
		assertEquals("Disconnect", text(root, R.id.txtConnect));
		click(root, R.id.btnToggle);
		// The toggle stores DeviceSoundSetting as 1; the alert and fail sounds are checked after
		// it.
		assertEquals(1, ((AppSettings) main.getApplication()).GetPreferenceInt("DeviceSoundSetting"));

		AppRunner.waitUntil("signal bars", 5000, () -> icon(main, R.id.imgBluetoothSignalIcon) == R.drawable.icon_signal_4);
		toy.setSignal(-90);
		// A signal of -90 takes the bars from icon_signal_4 down to icon_signal_1 and plays the
		// alert sound.
		AppRunner.waitUntil("low signal", 8000, () -> icon(main, R.id.imgBluetoothSignalIcon) == R.drawable.icon_signal_1);
		assertTrue(played(sounds, R.raw.sound_alert));

		click(root, R.id.txtConnect);
		AppRunner.waitUntil("disconnected", 5000, () -> text(root, R.id.txtMessage).equals("Disconnected"));
		assertEquals("Connect", text(root, R.id.txtConnect));
		assertEquals(R.drawable.icon_signal_off, icon(main, R.id.imgBluetoothDeviceIcon));
		assertTrue(played(sounds, R.raw.sound_fail));
		AppRunner.settle(500);
		// Disconnecting adds one more "0500,0500", the frame that also followed the connect frame,
		// so the list grows from two to three.
		assertEquals(Arrays.asList("3300,0900", "0500,0500", "0500,0500"), toy.vibrations());
		assertFalse(toy.isLinked());
	}

	/**
	 * Opens quick play from page 1 of the pager, connects from its device bar, sends one touch and
	 * checks that Back ends with the "0500,0500" frame.
	 */
	@Test
	public void quickPlaySendsTouchesAndStopsOnBack() {
		toy = Toy.inRange();
		pairedBefore(toy, 40);
		MainTab main = (MainTab) AppRunner.launch();
		((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1, false);
		AppRunner.settle(300);
		click(fragment(main, FantasyTabsManager.class), R.id.btnPlayNew);
		Activity play = opened(QuickPlay.class);

		click(play.getWindow().getDecorView(), R.id.linearLayoutBluetoothDevice);
		AppRunner.waitUntil("connected", 15000, () -> icon(play, R.id.imgBluetoothSignalIcon) == R.drawable.icon_signal_4);
		AppRunner.waitUntil("the connect buzz and its stop", 5000, () -> toy.vibrations().size() >= 2);

		TouchPad pad = (TouchPad) play.findViewById(R.id.layoutTouchPad);
		// Called before each dispatched touch in these tests. Coordinates come from the pad's
		// width and height, so 0.5 of each is its centre.
		TouchPadFrames.frame(pad, 1f);
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pad.getWidth() * 0.5f, pad.getHeight() * 0.5f, 0));
		AppRunner.waitUntil("the touch on the toy", 5000, () -> toy.vibrations().size() >= 3);
		// The first two frames belong to the connect, so index 2 is the frame the touch produced.
		assertEquals("5200,0030", toy.vibrations().get(2));

		play.onBackPressed();
		AppRunner.settle(1000);
		assertTrue(play.isFinishing());
		List<String> frames = toy.vibrations();
		assertEquals("0500,0500", frames.get(frames.size() - 1));
	}

	/**
	 * After the touch at the centre, a move to 20 px past the right and bottom edges must produce
	 * the frame "9300,0050" as the fourth one.
	 */
	@Test
	public void quickPlaySendsADragPastTheEdgeAsTheLastCell() {
		toy = Toy.inRange();
		pairedBefore(toy, 40);
		Activity play = AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), QuickPlay.class));
		click(play.getWindow().getDecorView(), R.id.linearLayoutBluetoothDevice);
		AppRunner.waitUntil("the connect buzz and its stop", 15000, () -> toy.vibrations().size() >= 2);

		TouchPad pad = (TouchPad) play.findViewById(R.id.layoutTouchPad);
		TouchPadFrames.frame(pad, 1f);
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pad.getWidth() * 0.5f, pad.getHeight() * 0.5f, 0));
		AppRunner.waitUntil("the touch on the toy", 5000, () -> toy.vibrations().size() >= 3);
		TouchPadFrames.frame(pad, 1f);
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, pad.getWidth() + 20, pad.getHeight() + 20, 0));
		AppRunner.waitUntil("the drag on the toy", 5000, () -> toy.vibrations().size() >= 4);
		assertEquals("9300,0050", toy.vibrations().get(3));
		play.onBackPressed();
		AppRunner.settle(1000);
	}

	/**
	 * Opens the pulse list three times with one pulse already stored. Each visit shows 11 rows
	 * headed by "Tease" with the same ID, so the seeding happens once. Only the first two visits
	 * start the guide.
	 */
	@Test
	public void pulseListSeedsOnceWithThumbnailsAndGuide() {
		dalPulse pulses = new dalPulse(RuntimeEnvironment.getApplication());
		pulses.CreatePulse("Made before", 1, "9|9", "0:200", "10:9");
		MainTab main = deviceTab();
		View device = fragment(main, DeviceMain.class).getView();
		int firstPulse = 0;
		for (int visit = 1; visit <= 3; visit++) {
			click(device, R.id.txtPulsation);
			Activity screen = opened(PulseNumberList.class);
			// opened drained the queue before starting the list, so the next intent is one the
			// list screen asked for; here that is GuideShow with GUIDE 3001, or nothing on the
			// third visit.
			Intent guide = AppRunner.nextStarted();
			assertEquals(visit <= 2 ? GuideShow.class.getName() : null, guide == null ? null : guide.getComponent().getClassName());
			assertEquals(visit <= 2 ? 3001 : 0, guide == null ? 0 : guide.getIntExtra("GUIDE", 0));
			ListView rows = (ListView) screen.findViewById(R.id.listPulse);
			assertEquals(11, rows.getAdapter().getCount());
			dtoPulseProfileNumber first = (dtoPulseProfileNumber) rows.getAdapter().getItem(0);
			assertEquals("Tease", first.getPulseName());
			// The first row's ID is recorded on the first visit and must match on every later
			// visit.
			firstPulse = visit == 1 ? first.getPulseID() : firstPulse;
			assertEquals(firstPulse, first.getPulseID());
			View row = rows.getChildAt(0);
			assertEquals("Tease", text(row, R.id.txtName));
			// Reads ImageView's private mUri field. The cast to Object picks
			// String.valueOf(Object), so a null URI becomes "null" and fails as a plain mismatch.
			assertEquals(AppSettings.GetPathImages() + "pulse_" + first.getPulseID() + ".png",
					String.valueOf((Object) ReflectionHelpers.getField(row.findViewById(R.id.imgPulse), "mUri")));
			screen.finish();
		}
	}

	/**
	 * Connects the toy, opens the list's second pulse in the editor, edits one step while paused,
	 * plays it, then saves it under a new name. The list must show that name after it is reopened.
	 */
	@Test
	public void pulseEditorPlaysStepsOnTheToyAndSaves() {
		toy = Toy.inRange();
		pairedBefore(toy, 40);
		MainTab main = deviceTab();
		View device = fragment(main, DeviceMain.class).getView();
		click(device, R.id.txtConnect);
		AppRunner.waitUntil("connected", 15000, () -> toy.vibrations().size() >= 2);
		click(device, R.id.txtPulsation);
		Activity list = opened(PulseNumberList.class);
		ListView rows = (ListView) list.findViewById(R.id.listPulse);
		dtoPulseProfileNumber wave = (dtoPulseProfileNumber) rows.getAdapter().getItem(1);
		rows.performItemClick(rows.getChildAt(1), 1, 0);
		Activity editor = opened(PulseEditorNew.class);
		File thumbnail = new File(AppSettings.GetPathImages() + "pulse_" + wave.getPulseID() + ".png");
		// The thumbnail is removed here so that thumbnail.exists() after saving proves the save
		// wrote it again.
		assertTrue(thumbnail.delete());

		// opens paused: an edit (the second step to 7) plays nothing on the toy but its stop
		assertEquals("Play", text(editor.getWindow().getDecorView(), R.id.btn_pulse_play));
		// Frames up to this count come from the connect; only frames after it are checked for the
		// edit.
		int opened = toy.vibrations().size();
		View pad = editor.findViewById(R.id.pulseeditorview);
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pad.getWidth() * 0.15f, pad.getHeight() * 0.25f, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, pad.getWidth() * 0.15f, pad.getHeight() * 0.25f, 0));
		AppRunner.settle(1000);
		// The frame list is passed as the message, so a failure shows every frame the toy got.
		assertTrue(toy.vibrations().toString(), toy.vibrations().subList(opened, toy.vibrations().size()).stream().allMatch("0500,0500"::equals));

		int before = toy.vibrations().size();
		click(editor.getWindow().getDecorView(), R.id.btn_pulse_play);
		assertEquals("Pause", text(editor.getWindow().getDecorView(), R.id.btn_pulse_play));
		AppRunner.waitUntil("ten steps", 10000, () -> toy.vibrations().size() >= before + 10);
		List<String> steps = toy.vibrations().subList(before, before + 10);
		// Each frame is one stored step followed by "100". The steps are 1,7,3,0,5,0,3,0,1,0, the
		// same pattern that is saved below, with the edited second step showing as 7.
		assertEquals(Arrays.asList("1100", "7100", "3100", "0100", "5100", "0100", "3100", "0100", "1100", "0100"), steps);
		// one step each 200 ms
		int played = toy.vibrations().size();
		// At 200 ms a step, 1000 ms of idle main looper runs 1000 / 200 = 5 more steps, hence five
		// more frames.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(played + 5, toy.vibrations().size());

		click(editor.getWindow().getDecorView(), R.id.btn_pulse_save);
		((TextView) editor.findViewById(R.id.txtPulseName)).setText("My wave");
		// The stored speed list starts with 0:200, the step time the play check above relies on.
		click(editor.getWindow().getDecorView(), R.id.btnSaveOk);
		dtoPulsation saved = new dalPulse(editor).GetPulse(wave.getPulseID());
		assertEquals("My wave", saved.getName());
		assertEquals("1|7|3|0|5|0|3|0|1|0", saved.getPattern());
		assertEquals("0:200|1:50|2:100|3:150|4:200|5:250|6:300|7:350|8:400|9:450", saved.getSpeedRef());
		assertTrue(thumbnail.exists());

		editor.onBackPressed();
		list.finish();
		click(device, R.id.txtPulsation);
		ListView again = (ListView) opened(PulseNumberList.class).findViewById(R.id.listPulse);
		// The edited pulse keeps its ID and row position, so row 1 of the reopened list now shows
		// the new name.
		assertEquals("My wave", text(again.getChildAt(1), R.id.txtName));
	}

	/**
	 * PulseEditor starts playing at once and vibrates the phone. Step 1 maps through 1:50 to the
	 * pattern {0, 50} and step 3 through 3:150 to {0, 150}, and pressing Play/Pause stops the
	 * vibrator.
	 */
	@Test
	public void olderPulseEditorPlaysOnThePhoneWithoutAToy() {
		dalPulse pulses = new dalPulse(RuntimeEnvironment.getApplication());
		int id = pulses.CreatePulse("Steps", 1, "1|0|3|0|5|0|3|0|1|0", "0:200|1:50|2:100|3:150|4:200|5:250|6:300|7:350|8:400|9:450", "10:9");
		Activity editor = AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), PulseEditor.class).putExtra("ID", id));
		ShadowVibrator vibrator = shadowOf((Vibrator) editor.getSystemService(Context.VIBRATOR_SERVICE));
		AppRunner.waitUntil("a step of 50 ms", 5000, () -> Arrays.equals(new long[] {0, 50}, vibrator.getPattern()));
		AppRunner.waitUntil("a step of 150 ms", 5000, () -> Arrays.equals(new long[] {0, 150}, vibrator.getPattern()));
		assertEquals("Pause", text(editor.getWindow().getDecorView(), R.id.btn_pulse_play));

		click(editor.getWindow().getDecorView(), R.id.btn_pulse_play);
		assertEquals("Play", text(editor.getWindow().getDecorView(), R.id.btn_pulse_play));
		assertFalse(vibrator.isVibrating());
	}

	@Test
	public void olderPulseEditorSavesANewPattern() {
		// No ID extra is passed, so the editor starts on a new pattern; the save dialog stores it
		// under the typed name.
		Activity editor = AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), PulseEditor.class));
		click(editor.getWindow().getDecorView(), R.id.btn_pulse_save);
		((TextView) editor.findViewById(R.id.txtPulseName)).setText("My steps");
		click(editor.getWindow().getDecorView(), R.id.btnSaveOk);
		assertTrue(new dalPulse(editor).IsPulseNameExists("My steps"));
		// the pulse plays on; its task would hold the app's AsyncTask queue for the next tests
		assertEquals("Pause", text(editor.getWindow().getDecorView(), R.id.btn_pulse_play));
		click(editor.getWindow().getDecorView(), R.id.btn_pulse_play);
	}

	@Test
	public void pulseEditorSavesANewPulseUnderItsGeneratedName() {
		// The save dialog fills in a name when none is typed. That name is read before OK and
		// passed as the message, so a failure shows it.
		Activity editor = AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), PulseEditorNew.class));
		click(editor.getWindow().getDecorView(), R.id.btn_pulse_save);
		String name = text(editor.getWindow().getDecorView(), R.id.txtPulseName);
		click(editor.getWindow().getDecorView(), R.id.btnSaveOk);
		assertTrue(name, new dalPulse(editor).IsPulseNameExists(name));
	}

	/**
	 * In landscape the same edit at 15% of the width and 25% of the height still changes only the
	 * second stored step, to 7. The other nine steps are kept, not rebuilt from the wider editor.
	 */
	@Test
	@Config(qualifiers = "land")
	public void pulseEditorKeepsTheStoredStepsOfAWideEditor() {
		int id = new dalPulse(RuntimeEnvironment.getApplication()).CreatePulse("Steps", 1, "1|0|3|0|5|0|3|0|1|0", "0:200", "10:9");
		Activity editor = AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), PulseEditorNew.class).putExtra("ID", id));
		AppRunner.settle(1000);
		View pad = editor.findViewById(R.id.pulseeditorview);
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pad.getWidth() * 0.15f, pad.getHeight() * 0.25f, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, pad.getWidth() * 0.15f, pad.getHeight() * 0.25f, 0));
		click(editor.getWindow().getDecorView(), R.id.btn_pulse_save);
		click(editor.getWindow().getDecorView(), R.id.btnSaveOk);
		assertEquals("1|7|3|0|5|0|3|0|1|0", new dalPulse(editor).GetPulse(id).getPattern());
	}

	@Test
	public void diagnosticConnectsTheToyAndReportsSuccess() throws Exception {
		// DIAGNOSTICS is a static list in the backend, so it is emptied before the test counts
		// reports.
		backend.Devices.DIAGNOSTICS.clear();
		toy = Toy.inRange();
		Activity question = AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), DiagnosticQuestion.class));
		// Four Yes answers on the question screen lead on to DiagnosticDevice.
		for (int answer = 0; answer < 4; answer++) {
			click(question.getWindow().getDecorView(), R.id.btnYes);
		}
		Activity diagnostic = opened(DiagnosticDevice.class);
		click(diagnostic.getWindow().getDecorView(), R.id.btnConnect);
		AppRunner.waitUntil("connected", 20000, () -> text(diagnostic.getWindow().getDecorView(), R.id.txtMessage).equals("Connected"));
		AppRunner.waitUntil("the report", 5000, () -> backend.Devices.DIAGNOSTICS.size() == 1);
		JSONObject report = backend.Devices.DIAGNOSTICS.get(0);
		assertEquals("toyuser", report.getString("Username"));
		assertEquals("Success", report.getString("ConnectionStatus"));
		// One line per stage, each ending in "\n", in the order found, connecting, connected.
		assertEquals("Device found: ELRETRO-Q1\n- Connecting\n- Connected\n", report.getString("ConnectionMessage"));
	}

	/**
	 * A bad address shows the "Email is required" dialog and sends nothing. A valid one padded
	 * with spaces is sent trimmed after two confirmations, the second opening the order
	 * confirmation page. Once ordered, the offer image is hidden on later starts.
	 */
	@Test
	public void preorderSendsTheEmailOnceValid() throws Exception {
		backend.Devices.PREORDERS.clear();
		Intent start = new Intent(RuntimeEnvironment.getApplication(), DevicePreorder.class);
		Activity preorder = AppRunner.start(start);
		assertTrue(preorder.findViewById(R.id.imgOffer).isShown());
		EditText email = (EditText) preorder.findViewById(R.id.txtEmail);
		email.setText("bad");
		click(preorder.getWindow().getDecorView(), R.id.btnOrder);
		assertTrue(AppRunner.visibleTexts(preorder).contains("Email is required"));
		// This dialog must be dismissed before the next click; otherwise getLatestDialog and the
		// visible texts would still include it.
		ShadowDialog.getLatestDialog().dismiss();

		email.setText(" toyuser@example.com ");
		click(preorder.getWindow().getDecorView(), R.id.btnOrder);
		assertTrue(AppRunner.visibleTexts(preorder).contains("Thank you! A confirmation of your order will be sent to toyuser@example.com."));
		pressOk();
		AppRunner.waitUntil("the thank-you", 5000, () -> AppRunner.visibleTexts(preorder).contains("Your order has been received."));
		assertEquals(1, backend.Devices.PREORDERS.size());
		assertEquals("toyuser", backend.Devices.PREORDERS.get(0).getString("Username"));
		assertEquals("toyuser@example.com", backend.Devices.PREORDERS.get(0).getString("EmailAddress"));
		pressOk();
		assertEquals("http://www.shop.example/OrderConfirmation?ref=android", AppRunner.nextStarted().getDataString());

		// A fresh start of the same screen hides the offer image, so it is shown only until an
		// order has been made.
		assertFalse(AppRunner.start(start).findViewById(R.id.imgOffer).isShown());
	}

	/**
	 * From the device tab's purchase link, Buy shows the shop in a WebView. Checkout links stay
	 * inside it, other links open outside, and Back first hides the WebView and then closes the
	 * screen.
	 */
	@Test
	public void productPageOpensFromTheDeviceTabAndKeepsTheShopInside() {
		MainTab main = deviceTab();
		click(fragment(main, DeviceMain.class), R.id.txtPurchase);
		Activity product = opened(DevicePurchase.class);
		assertTrue(AppRunner.visibleTexts(product).contains("Model Number VB21"));

		click(product.getWindow().getDecorView(), R.id.btnBuy);
		WebView shop = (WebView) product.findViewById(R.id.webPurchase);
		assertTrue(shop.isShown());
		assertEquals("https://www.shop.example/ordernow.aspx", shadowOf(shop).getLastLoadedUrl());
		WebViewClient links = shadowOf(shop).getWebViewClient();
		// false means the WebView loads the checkout address itself; true, below, means the app
		// handed the link on as a started intent.
		assertFalse(links.shouldOverrideUrlLoading(shop, "https://www.paypal.com/checkout"));
		assertTrue(links.shouldOverrideUrlLoading(shop, "https://elsewhere.example/"));
		assertEquals("https://elsewhere.example/", AppRunner.nextStarted().getDataString());

		product.onBackPressed();
		assertFalse(shop.isShown());
		product.onBackPressed();
		assertTrue(product.isFinishing());
	}

	/**
	 * A key without its parity part is refused: no frames and no link. The key with parity
	 * connects, and once the toy is lost the screen shows "Connecting…" and the off icon.
	 */
	@Test
	public void bleKeyFailingParityDisconnectsAndALostToyIsShown() {
		toy = Toy.inRange();
		toy.setKey("ELR-4F2A0");
		pairedBefore(toy, 40);
		MainTab main = deviceTab();
		View root = fragment(main, DeviceMain.class).getView();
		click(root, R.id.txtConnect);
		AppRunner.waitUntil("refused", 15000, () -> text(root, R.id.txtMessage).equals("Disconnected"));
		assertFalse(toy.isLinked());
		assertTrue(toy.vibrations().isEmpty());

		toy.setKey(Toy.withParity("ELR-4F2A"));
		click(root, R.id.txtConnect);
		AppRunner.waitUntil("connected", 15000, () -> text(root, R.id.txtMessage).equals("Connected"));
		AppRunner.waitUntil("signal bars", 8000, () -> icon(main, R.id.imgBluetoothSignalIcon) == R.drawable.icon_signal_4);
		toy.outOfRange();
		AppRunner.waitUntil("lost", 5000, () -> text(root, R.id.txtMessage).equals("Connecting…"));
		assertEquals(R.drawable.icon_signal_off, icon(main, R.id.imgBluetoothDeviceIcon));
	}

	@Test
	public void classicToyConnectsWithBluetoothOffAndItsLossIsShown() {
		// A classic toy connects although the default adapter reports Bluetooth off. Its second
		// frame is "0100", not the BLE "0500,0500", and when it is lost the screen returns to
		// "Disconnected" and "Connect".
		toy = Toy.classicInRange();
		pairedBefore(toy, 21);
		MainTab main = deviceTab();
		View root = fragment(main, DeviceMain.class).getView();
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		click(root, R.id.txtConnect);
		// The longest wait in these tests, 60 s of settled time, is given to the classic connect.
		AppRunner.waitUntil("connected", 60000, () -> text(root, R.id.txtMessage).equals("Connected"));
		AppRunner.waitUntil("the connect buzz and its stop", 5000, () -> toy.vibrations().size() >= 2);
		assertEquals(Arrays.asList("3300,0900", "0100"), toy.vibrations());

		toy.outOfRange();
		AppRunner.waitUntil("lost", 5000, () -> text(root, R.id.txtMessage).equals("Disconnected"));
		assertEquals("Connect", text(root, R.id.txtConnect));
	}

	@Test
	public void setupFallsBackToAClassicToyAfterTheBleScan() {
		// Nothing is paired, so Connect opens the setup, whose step three fragment is found at
		// once. The BLE scan finds nothing and the classic toy is paired, stored with version 21
		// and a found name without a model suffix.
		toy = Toy.classicInRange();
		MainTab main = deviceTab();
		click(fragment(main, DeviceMain.class), R.id.txtConnect);
		FragmentActivity setup = (FragmentActivity) opened(DeviceSetup.class);
		View three = fragment(setup, DeviceSetupThree.class).getView();
		three.findViewById(R.id.btnConnect).performClick();
		AppRunner.waitUntil("paired", 40000, () -> three.findViewById(R.id.layoutTwo).isShown());
		assertEquals("Device found: ELRETRO", text(three, R.id.txtFound));
		dtoDevice device = new dalDevice(setup).GetLastDevice();
		assertEquals(toy.address(), device.getAddress());
		assertEquals(21, device.getBTVersion());
		AppRunner.waitUntil("the connect buzz and its stop", 5000, () -> toy.vibrations().size() >= 2);
	}

	// ---- helpers ----

	/** A user who logged in before (with this version), with the PIN lock off; the backend knows the token. */
	private static void signIn() {
		backend.Accounts.Account account = new backend.Accounts.Account();
		account.nickname = "toyuser";
		account.token = "toy-token";
		// Long.MAX_VALUE keeps the token from ever expiring.
		account.tokenExpiry = Long.MAX_VALUE;
		account.email = "toyuser@example.com";
		backend.Accounts.ACCOUNTS.put("toyuser", account);
		AppSettings settings = (AppSettings) RuntimeEnvironment.getApplication();
		// init runs before any setter, and the user is stored as already past the first run.
		settings.init(settings);
		settings.setFirstTimeRun(false);
		settings.setNickname(account.nickname);
		settings.setToken(account.token);
		settings.SetPreferenceInt("ForceLogout", 1);
		// PIN 0 with an empty code leaves the lock off, so no PIN screen comes between launch and
		// MainTab.
		new PinLocker().setPIN(settings, 0, "");
	}

	/** A toy set up before (ServiceBLE and ServiceDevice register it so once connected). */
	private static void pairedBefore(Toy toy, int btVersion) {
		// Only the name, address and version are stored; BLE or classic is told by the version, 40
		// or 21 in these tests.
		dtoDevice device = new dtoDevice(toy.name(), toy.address());
		device.setBTVersion(btVersion);
		new dalDevice(RuntimeEnvironment.getApplication()).AddDevice(device);
	}

	/** The phone's sounds, made playable (Robolectric has no media decoder). */
	private static List<ShadowMediaPlayer> sounds() {
		List<ShadowMediaPlayer> sounds = new ArrayList<>();
		// Each source reports 300 ms of length and no preparation delay, so a started sound
		// completes after 300 ms of looper time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		return sounds;
	}

	/**
	 * Only the first recorded player with that resource is checked. A sound already finished still
	 * counts, and false is returned when no such player was made.
	 */
	private static boolean played(List<ShadowMediaPlayer> sounds, int rawId) {
		for (ShadowMediaPlayer sound : sounds) {
			if (sound.getSourceResId() == rawId) {
				return sound.getState() == ShadowMediaPlayer.State.STARTED || sound.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED;
			}
		}
		return false;
	}

	private static void pressOk() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.settle(200);
	}

	private static int icon(Activity activity, int id) {
		// Returns the resource ID the shown drawable was created from, so tests compare it with
		// R.drawable constants.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** From Init to MainTab's device tab. */
	private static MainTab deviceTab() {
		// Page 3 of MainTab's pager is the device tab; the 500 ms settle lets its fragment lay out
		// before tests look up views in it.
		MainTab main = (MainTab) AppRunner.launch();
		((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(3, false);
		AppRunner.settle(500);
		return main;
	}

	/** Starts the screen of that class that the app asked for last (other screens it asked for are left). */
	private static Activity opened(Class<? extends Activity> type) {
		Intent found = null;
		// The whole queue is drained: the last matching intent wins and every other one is
		// dropped, so a later nextStarted sees only what comes after this start.
		for (Intent next; (next = AppRunner.nextStarted()) != null; ) {
			if (next.getComponent().getClassName().equals(type.getName())) {
				found = next;
			}
		}
		assertTrue("not opened: " + type.getSimpleName(), found != null);
		return AppRunner.start(found);
	}

	/**
	 * Returns the first fragment of that class in the manager's list, or fails the test with an
	 * AssertionError.
	 */
	private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(fragment)) {
				return type.cast(fragment);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	private static void click(Fragment fragment, int id) {
		click(fragment.getView(), id);
	}

	/**
	 * Every click is followed by 300 ms of settled time, so handlers, posted work and screen
	 * starts happen before the next step.
	 */
	private static void click(View root, int id) {
		root.findViewById(id).performClick();
		AppRunner.settle(300);
	}

	/**
	 * Throws ClassCastException when the view is not a TextView, and NullPointerException when the
	 * ID is not found under root.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
