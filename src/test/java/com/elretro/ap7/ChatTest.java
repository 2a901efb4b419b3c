/*
 * Drives the app's chat features end to end under Robolectric, against the in-process backend and
 * chat server, with a ChatPartner as a second signed-in XMPP user. setUp resets the app, starts
 * the backend and the app's components, and signs in a fresh nickname; tearDown closes any partner
 * connection and then stops the services. Most tests open the chat tab through ChatPartner, work
 * the views, and then poll with AppRunner.waitUntil. The effects they check are those the partner
 * records (bodies, "TYPE:DATA" commands, receipt ids), the backend's static Chat collections, the
 * local dalChat and dalContact tables, or Robolectric shadows for notifications and broadcasts.
 * Private helpers reach private fields by reflection, so menus, listeners and scroll handlers run
 * without real gestures.
 */
package com.elretro.ap7;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.support.v7.widget.PopupMenu;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elretro.ap7.dal.dalChat;
import com.elretro.ap7.dal.dalContact;
import com.elretro.ap7.service.ServiceBLE;
import com.elretro.ap7.service.ServiceDevice;
import com.elretro.ap7.dto.dtoChatMessage;
import com.elretro.ap7.util.ImageManager;
import com.sun.net.httpserver.HttpServer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import backend.Backend;
import backend.Chat;
import backend.ChatServer;
import com.elretro.ap7.service.ServiceChatNew;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

/** The chat jobs, run from Init with a signed-in user; the partner is a second account with its own XMPP client. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * Nickname of the app's user, made fresh in every setUp from the base "alice" with a counter
	 * suffix, so each test has its own account and roster.
	 */
	private String me;
	/**
	 * Set only by tests that need a partner; tearDown checks for null, so tests without one need
	 * no cleanup.
	 */
	private ChatPartner partner;
	/**
	 * Set by chatTab() even where a test declares a local main of its own; the disconnect test
	 * reads svcChat through this field after openChat().
	 */
	private MainTab main;

	@Before
	public void setUp() throws Exception {
		// Order matters: the app state is reset first, and signInApp is documented to run after
		// AppRunner.reset(), with the backend's accounts and components already started.
		AppRunner.reset();
		backend.Backend.start();
		AppRunner.startComponents();
		me = ChatPartner.nickname("alice");
		ChatPartner.signInApp(me);
	}

	@After
	public void tearDown() {
		// The partner's connection is shut down before the app's services stop; instantShutdown
		// does not wait for the server.
		if (partner != null) {
			partner.close();
		}
		AppRunner.stopServices();
	}

	private MainTab chatTab() {
		// Assigns the field as well as returning, so helpers that only see the field can reach the
		// tab opened by any test.
		return main = ChatPartner.chatTab();
	}

	private static void waitForText(Activity activity, String text) {
		ChatPartner.waitForText(activity, text);
	}

	@Test
	public void contactListAndTextBothWaysWithReceipts() throws Exception {
		// The partner logs in with the token from ChatPartner.account, and the server link below
		// is made before the tab opens, so the first sign-in already lists the partner.
		partner = new ChatPartner(ChatPartner.nickname("bobby"));
		ChatServer.addContacts(me, partner.nickname, false);

		MainTab main = chatTab();
		waitForText(main, partner.nickname);

		ListView list = main.findViewById(R.id.listViewActive);
		// The first row is the partner's, the only contact; the click only records an intent,
		// which AppRunner.start then launches.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity chat = AppRunner.start(AppRunner.nextStarted());
		assertTrue(chat instanceof ChatConversationNew);

		((EditText) chat.findViewById(R.id.txtChat)).setText("hello there");
		chat.findViewById(R.id.btnSend).performClick();
		AppRunner.waitUntil("partner gets the text", 20000, () -> partner.messages.contains("hello there"));
		// Status 1 marks the single stored row as confirmed. That comes from the receipt the
		// partner's DeliveryReceiptManager returns automatically (mode always).
		AppRunner.waitUntil("receipt stored", 20000, () -> {
			List<dtoChatMessage> rows = new dalChat(chat).GetAllChatMessageList(partner.nickname);
			return rows.size() == 1 && rows.get(0).getStatus() == 1;
		});

		// ChatPartner.send adds a receipt request, so the id it returns should appear in
		// partner.receipts once the app confirms the message.
		String id = partner.send(me, "hi alice");
		waitForText(chat, "hi alice");
		AppRunner.waitUntil("receipt to partner", 20000, () -> partner.receipts.contains(id));
		// One row sent and one received, stored under the partner's nickname.
		assertEquals(2, new dalChat(chat).GetAllChatMessageList(partner.nickname).size());
	}

	/**
	 * Shared start for tests that need a partner on the contact list before the chat tab opens;
	 * the third argument is false, where the bot test passes true.
	 */
	private void withPartner() throws Exception {
		partner = new ChatPartner(ChatPartner.nickname("bobby"));
		ChatServer.addContacts(me, partner.nickname, false);
	}

	/** From Init to the conversation with the partner (the first row of the chat list). */
	private ChatConversationNew openChat() {
		// chatTab() also sets the main field that some tests use afterwards.
		return ChatPartner.openChat(chatTab(), partner.nickname);
	}

	/**
	 * which is a DialogInterface.BUTTON_* constant. The wait skips a ProgressDialog because it is
	 * also an AlertDialog and may be the latest one shown while work is running; the 300 ms settle
	 * lets the button's work run before the caller checks results.
	 */
	private static void clickDialog(int which) {
		AppRunner.waitUntil("a dialog", 20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing() && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		AppRunner.settle(300);
	}

	private static void menu(Activity chat, int item) {
		// Calls the popup's private click listener with the item looked up by id, so the menu
		// never has to be shown. The field names must match the activity and PopupMenu exactly.
		PopupMenu popup = (PopupMenu) field(chat, "mPopupMenu");
		((PopupMenu.OnMenuItemClickListener) field(popup, "mMenuItemClickListener")).onMenuItemClick(popup.getMenu().findItem(item));
		AppRunner.settle(300);
	}

	static Object field(Object owner, String name) {
		try {
			// getDeclaredField looks only at the object's own class, so a field declared in a
			// superclass is not found and ends as IllegalStateException.
			java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Wraps ChatServer.isContact's checked exception so the call fits in waitUntil conditions and
	 * plain asserts.
	 */
	private static boolean contacts(String a, String b) {
		try {
			return ChatServer.isContact(a, b);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void waitForCommand(String command) {
		// Commands are recorded as "TYPE:DATA", for example "SYS:" plus a ServiceChatNew constant,
		// or "VIBEREQ:ACP".
		AppRunner.waitUntil(command + " at the partner", 20000, () -> partner.commands.contains(command));
	}

	private static boolean broadcast(String action, String pattern) {
		// Scans every broadcast the application has sent during the test, so a match from earlier
		// in the same test also counts; "Pattern" holds values such as "4|250".
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> action.equals(i.getAction()) && pattern.equals(i.getStringExtra("Pattern")));
	}

	@Test
	public void addPartnerWithdrawAndAddBot() throws Exception {
		partner = new ChatPartner(ChatPartner.nickname("bobby"));
		MainTab main = chatTab();
		main.findViewById(R.id.btnAddContact).performClick();
		Intent addIntent = AppRunner.nextStarted();
		Activity add = AppRunner.start(addIntent);
		waitForText(add, "Add " + Chat.BOT);

		// The first tap on btnSend comes before a nickname is typed; the second, below, sends the
		// request to the partner.
		add.findViewById(R.id.btnSend).performClick();
		((EditText) add.findViewById(R.id.txtNickname)).setText(partner.nickname);
		add.findViewById(R.id.btnSend).performClick();
		waitForCommand("SYS:" + ServiceChatNew.CMD_CONTACT_NEW_PARTNER);
		// The backend keeps the request in Chat.REQUESTS until it is withdrawn, as checked after
		// the pending step.
		assertTrue(Chat.REQUESTS.stream().anyMatch(r -> r.from.equals(me) && r.to.equals(partner.nickname)));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(add.isFinishing());
		// Robolectric does not hand a finished activity's result back by itself, so the add
		// screen's result code and intent are delivered to MainTab by hand.
		shadowOf(main).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

		// the outgoing request, on the screen nothing starts (hosted in MainTab), withdrawn
		ChatPending pendingTab = new ChatPending();
		// commitNow attaches the fragment synchronously, so its listViewPending exists when
		// findViewById runs on the next line.
		main.getSupportFragmentManager().beginTransaction().add(R.id.view_pager, pendingTab, "pending").commitNow();
		ListView pending = main.findViewById(R.id.listViewPending);
		AppRunner.waitUntil("outgoing request listed", 10000, () -> {
			// GetCacheData reloads the pending list on each poll until the one outgoing request
			// appears.
			pendingTab.GetCacheData();
			return pending.getCount() == 1;
		});
		pending.performItemClick(pending.getChildAt(0), 0, 0);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitForCommand("SYS:" + ServiceChatNew.CMD_CONTACT_WITHDRAW);
		// After the withdrawal no request from this user remains on the backend.
		assertFalse(Chat.REQUESTS.stream().anyMatch(r -> r.from.equals(me)));
		main.getSupportFragmentManager().beginTransaction().remove(pendingTab).commitNow();

		main.findViewById(R.id.btnAddContact).performClick();
		Intent addBotIntent = AppRunner.nextStarted();
		Activity addBot = AppRunner.start(addBotIntent);
		waitForText(addBot, "Add " + Chat.BOT);
		ViewGroup bots = addBot.findViewById(R.id.layoutBotList);
		// The first entry of the bot list adds the bot; the wait then checks the server's roster,
		// not the screen.
		bots.getChildAt(0).performClick();
		AppRunner.waitUntil("bot added", 10000, () -> contacts(me, Chat.BOT));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		shadowOf(main).receiveResult(addBotIntent, shadowOf(addBot).getResultCode(), shadowOf(addBot).getResultIntent());
		waitForText(main, Chat.BOT);
	}

	@Test
	public void acceptRejectAndRemovePartnersThenRefuseTheRemovedOnesRequest() throws Exception {
		partner = new ChatPartner(ChatPartner.nickname("bobby"));
		try (ChatPartner other = new ChatPartner(ChatPartner.nickname("carol"))) {
			// Both requests are put straight into the backend before the tab opens, so the app
			// finds them when it signs in.
			Chat.addRequest(partner.nickname, me);
			Chat.addRequest(other.nickname, me);
			MainTab main = chatTab();
			waitForText(main, partner.nickname);

			// the first request on the empty list's panel: accept
			main.findViewById(R.id.btnAccept).performClick();
			waitForCommand("SYS:" + ServiceChatNew.CMD_CONTACT_APPROVE);
			assertTrue(contacts(me, partner.nickname));

			// the other in the incoming tab: reject
			ListView incoming = main.findViewById(R.id.listViewIncoming);
			// the list refreshes as a swipe on it does
			AppRunner.waitUntil("one request left", 20000, () -> {
				// RefreshData runs on each poll so the incoming list drops the accepted request.
				main.RefreshData();
				return incoming.getCount() == 1;
			});
			incoming.performItemClick(incoming.getChildAt(0), 0, 0);
			clickDialog(DialogInterface.BUTTON_NEGATIVE);
			// The reject command goes to the requester, so it is awaited on the other partner, not
			// on the main one.
			AppRunner.waitUntil("rejected", 20000, () -> other.commands.contains("SYS:" + ServiceChatNew.CMD_CONTACT_REJECT));
			assertTrue(Chat.REQUESTS.stream().noneMatch(r -> r.to.equals(me)));
			assertFalse(contacts(me, other.nickname));

			// remove the partner with a long press on its row
			ListView active = main.findViewById(R.id.listViewActive);
			AppRunner.waitUntil("partner listed", 20000, () -> active.getCount() == 1);
			// The long-press listener is called directly with the first row, standing for the
			// press on the partner's row.
			active.getOnItemLongClickListener().onItemLongClick(active, active.getChildAt(0), 0, 0);
			clickDialog(DialogInterface.BUTTON_POSITIVE);
			waitForCommand("SYS:" + ServiceChatNew.CMD_CONTACT_REMOVE);
			assertFalse(contacts(me, partner.nickname));

			// a control request from the removed partner is refused
			partner.command(me, "VIBEREQ", "REQ");
			waitForCommand("VIBEREQ:REJ");
		}
	}

	@Test
	public void controlOfEachOthersToyBothWays() throws Exception {
		withPartner();
		ChatConversationNew chat = openChat();

		// a pattern from a partner who may not control this phone does nothing
		partner.command(me, "VIBEPATTERN", "4|250");
		// ask for control: the request goes out with its chat line
		chat.findViewById(R.id.txtTouchPadDisabled).performClick();
		// The control request goes out as a command, and the request's text follows as an ordinary
		// chat message.
		waitForCommand("VIBEREQ:REQ");
		AppRunner.waitUntil("request text", 20000, () -> partner.messages.contains(chat.getString(R.string.sent_vibe_request)));
		assertFalse(partner.commands.stream().anyMatch(c -> c.startsWith("VIBEFEEDBACK")));
		// The earlier VIBEPATTERN "4|250" from a partner without permission produced no feedback
		// command and no broadcast to either toy service.
		assertFalse(broadcast(ServiceDevice.VIB_DEV_DURATION, "4|250") || broadcast(ServiceBLE.VIB_BLE_DURATION, "4|250"));

		// granted: the touch pad drives the partner's toy, whose feedback shows
		partner.command(me, "VIBEREQ", "ACP");
		waitForText(chat, chat.getString(R.string.request_granted));
		elretro.touchpad.TouchPad pad = chat.findViewById(R.id.touchpad);
		((elretro.touchpad.OnTouchPadListener) field(pad, "listener")).OnTouch(6, 10);
		waitForCommand("VIBEPATTERN:6|500");
		partner.command(me, "VIBEFEEDBACK", "6|500");
		// Reads feedbackView's private ball and its strength; Integer.valueOf(6).equals(...) stays
		// false while that field is still null.
		AppRunner.waitUntil("feedback shown", 20000, () -> Integer.valueOf(6).equals(field(field(chat.findViewById(R.id.feedbackView), "ball"), "strength")));

		// the partner asks for control of this phone: granted, its patterns reach the toy
		partner.command(me, "VIBEREQ", "REQ");
		AppRunner.waitUntil("request panel", 20000, () -> chat.findViewById(R.id.layoutRequest).getVisibility() == View.VISIBLE);
		// Accepting sends VIBEREQ:ACP; after that the partner's patterns are echoed back as
		// VIBEFEEDBACK with the same data.
		chat.findViewById(R.id.btnRequestAccept).performClick();
		waitForCommand("VIBEREQ:ACP");
		partner.command(me, "VIBEPATTERN", "7|500");
		waitForCommand("VIBEFEEDBACK:7|500");
		// The pattern reaches the toy as a broadcast with ServiceDevice's action and the pattern
		// string as its "Pattern" extra.
		AppRunner.waitUntil("pattern to the toy", 5000, () -> broadcast(ServiceDevice.VIB_DEV_DURATION, "7|500"));
	}

	@Test
	public void trustedPartnerGetsControlAtOnceAndClearedHistory() throws Exception {
		withPartner();
		ChatConversationNew chat = openChat();
		menu(chat, R.id.btnProfile);
		Activity profile = AppRunner.start(AppRunner.nextStarted());
		assertTrue(profile instanceof PartnerProfile);
		waitForText(profile, partner.nickname);
		// The toggle stores the partner's mark in the contact table, read back as 1.
		profile.findViewById(R.id.btnToggle).performClick();
		assertEquals(1, new dalContact(profile).GetTrustedPartner(partner.nickname));

		partner.command(me, "VIBEREQ", "REQ");
		// With that mark stored, the partner's request is answered with ACP at once, with no
		// accept button pressed.
		waitForCommand("VIBEREQ:ACP");

		partner.send(me, "to be cleared");
		waitForText(chat, "to be cleared");
		menu(chat, R.id.btnClearChat);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// Clearing sends CHATHISTORY:CLR to the partner and empties the local rows for that
		// partner.
		waitForCommand("CHATHISTORY:CLR");
		assertTrue(new dalChat(chat).GetAllChatMessageList(partner.nickname).isEmpty());
	}

	@Test
	public void botConversationFollowsItsScript() throws Exception {
		// The bot is added with the flag true, unlike human partners, and no ChatPartner is
		// created, so tearDown has nothing to close.
		ChatServer.addContacts(me, Chat.BOT, true);
		MainTab main = chatTab();
		waitForText(main, Chat.BOT);
		ListView list = main.findViewById(R.id.listViewActive);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity bot = AppRunner.start(AppRunner.nextStarted());
		// A bot row opens ChatBotConversation instead of ChatConversationNew.
		assertTrue(bot instanceof ChatBotConversation);

		((EditText) bot.findViewById(R.id.txtChat)).setText("hi");
		bot.findViewById(R.id.btnSend).performClick();
		waitForText(bot, "Shall we play?");
		ViewGroup options = bot.findViewById(R.id.layoutOption);
		// The bot's reply offers its answers as buttons in layoutOption, "Yes" first.
		assertEquals("Yes", ((Button) options.getChildAt(0)).getText().toString());
		options.getChildAt(0).performClick();
		// the vibration marker is taken off the text and the answer list becomes buttons
		waitForText(bot, "Feel this.");
		assertFalse(AppRunner.visibleTexts(bot).stream().anyMatch(t -> t.contains("[*VIBE")));
		AppRunner.waitUntil("answers More|Stop", 10000, () -> options.getChildCount() == 2 && "Stop".equals(((Button) options.getChildAt(1)).getText().toString()));
		options.getChildAt(0).performClick();
		// answers with their own markers: without a toy, picking one says so instead
		AppRunner.waitUntil("answers Soft|Strong|NO", 10000, () -> options.getChildCount() == 3 && "Soft".equals(((Button) options.getChildAt(0)).getText().toString()));
		options.getChildAt(0).performClick();
		waitForText(bot, bot.getString(R.string.device_not_connected));
	}

	@Test
	public void messageSentWhileDisconnectedIsMarkedFailedAndResent() throws Exception {
		withPartner();
		ChatConversationNew chat = openChat();
		// the connection drops
		((XMPPTCPConnection) main.svcChat.getConnetion()).instantShutdown();
		AppRunner.waitUntil("disconnected", 10000, () -> !main.svcChat.IsConnected());
		((EditText) chat.findViewById(R.id.txtChat)).setText("sent offline");
		chat.findViewById(R.id.btnSend).performClick();
		// Status 2 is stored at once when sending fails; the row is read right after the click,
		// without waiting.
		assertEquals(2, new dalChat(chat).GetAllChatMessageList(partner.nickname).get(0).getStatus());

		// the chat screen asks for the connection again when it comes back
		chat.sendBroadcast(new Intent("com.elretro.ap7.filter.chat.status.refersh"));
		AppRunner.waitUntil("resent", 20000, () -> partner.messages.contains("sent offline"));
		// After the resend the same row changes from 2 to 1 when the partner's receipt arrives.
		AppRunner.waitUntil("delivered", 20000, () -> new dalChat(chat).GetAllChatMessageList(partner.nickname).get(0).getStatus() == 1);
	}

	@Test
	public void photoSentShownAndOnThePartnersProfile() throws Exception {
		withPartner();
		ChatConversationNew chat = openChat();
		File picture = new File(chat.getCacheDir(), "picked.jpg");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// A 64 by 48 JPEG written to the app's cache stands in for the gallery pick.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		chat.findViewById(R.id.btnViewGallery).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivity();
		// The gallery intent is answered with a file Uri, as a picker would return it.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		AppRunner.waitUntil("photo at the partner", 20000, () -> partner.messages.stream().anyMatch(m -> m.startsWith("[*SHAREDPHOTO:")));
		String sent = partner.messages.get(0);
		// The file name lies between the prefix and the first '|'; its 24 characters fit a name
		// such as "0123456789abcdef0123.jpg", 20 characters plus ".jpg".
		String file = sent.substring("[*SHAREDPHOTO:".length(), sent.indexOf('|'));
		assertEquals(24, file.length());
		assertTrue(Chat.FILES.containsKey(file));

		// the photo row opens the viewer
		ListView rows = chat.findViewById(R.id.listview);
		// The newest row is the last child; the wait ends only once it holds an imgMessage view.
		AppRunner.waitUntil("photo row", 10000, () -> rows.getChildCount() > 0 && rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.imgMessage) != null);
		rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.imgMessage).performClick();
		Intent viewer = AppRunner.nextStarted();
		assertEquals(ImageViewer.class.getName(), viewer.getComponent().getClassName());
		// The viewer gets the shared file's name, the same key the backend stored in Chat.FILES.
		assertEquals(file, viewer.getStringExtra("ImageFile"));

		// the shared photos on the partner's profile
		menu(chat, R.id.btnProfile);
		Activity profile = AppRunner.start(AppRunner.nextStarted());
		GridView photos = profile.findViewById(R.id.listSharePhoto);
		AppRunner.waitUntil("shared photo listed", 10000, () -> photos.getCount() == 1);
		photos.performItemClick(photos.getChildAt(0), 0, 0);
		Intent sliding = AppRunner.nextStarted();
		// On the profile the photo opens SlidingImage, still with the file name as "ImageFile".
		assertEquals(SlidingImage.class.getName(), sliding.getComponent().getClassName());
		assertEquals(file, sliding.getStringExtra("ImageFile"));
	}

	@Test
	public void photoAtAPlainHttpAddressIsShownInTheViewer() throws Exception {
		byte[] jpeg = Files.readAllBytes(new File("stubs/market/cover.jpg").toPath());
		// Port 0 lets the system choose a free port, read back through getAddress() when building
		// the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, jpeg.length);
			exchange.getResponseBody().write(jpeg);
			exchange.close();
		});
		server.start();
		// a file that isn't there decodes to nothing, as on a phone
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		try {
			Activity viewer = AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), ImageViewer.class)
					.putExtra("ImageFile", "http://localhost:" + server.getAddress().getPort() + "/photo.jpg"));
			ImageView image = viewer.findViewById(R.id.imgMain);
			// The wait ends only when the drawable holds a bitmap 200 pixels wide, the width the
			// test expects of the JPEG the server returns.
			AppRunner.waitUntil("the photo", 10000, () -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 200);
		} finally {
			// Stopped in finally so a failed wait does not leave the server bound.
			server.stop(0);
		}
	}

	@Test
	public void sharedPhotoIsAskedForOnceByTheViewer() throws Exception {
		byte[] jpeg = Files.readAllBytes(new File("stubs/market/cover.jpg").toPath());
		// Reads the backend's private route map so this test can swap in a counting handler for
		// downloadsharedphoto.
		Map<String, Backend.Endpoint> routes = ReflectionHelpers.getField(Backend.start(), "mEndpoints");
		Backend.Endpoint download = routes.get("downloadsharedphoto");
		AtomicInteger asked = new AtomicInteger();
		// The handler counts every request and returns the JPEG; the viewer must ask for it once.
		routes.put("downloadsharedphoto", r -> {
			asked.incrementAndGet();
			return Backend.Reply.bytes("image/jpeg", jpeg);
		});
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		try {
			Activity viewer = AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), ImageViewer.class)
					.putExtra("ImageFile", "0123456789abcdef0123.jpg"));
			ImageView image = viewer.findViewById(R.id.imgMain);
			AppRunner.waitUntil("the photo", 10000, () -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 200);
			assertEquals(1, asked.get());
		} finally {
			// The original handler goes back in finally, because the map outlives this test.
			routes.put("downloadsharedphoto", download);
		}
	}

	@Test
	public void sharedPhotoInTwoViewsStillDrawsWhenOneReloadsIt() throws Exception {
		// Same shape of name as the shared files checked in the photo test: 20 characters and
		// ".jpg".
		String photo = "0123456789abcdef0123.jpg";
		Activity screen = AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), ImageViewer.class).putExtra("ImageFile", photo));
		ImageManager images = new ImageManager(screen);
		ImageView first = new ImageView(screen);
		ImageView second = new ImageView(screen);
		images.DisplayImage(photo, first);
		// getCreatedFromPath is set once the first view's bitmap has been decoded from a file.
		AppRunner.waitUntil("the photo", 10000, () -> shadowOf(((BitmapDrawable) first.getDrawable()).getBitmap()).getCreatedFromPath() != null);
		images.DisplayImage(photo, second);
		// The first view reloads the same photo after the second view has been given it; the
		// second view's bitmap must stay drawable.
		images.ReDisplayImage(photo, first);
		// a phone's canvas refuses to draw a recycled bitmap
		assertFalse(((BitmapDrawable) second.getDrawable()).getBitmap().isRecycled());
	}

	/**
	 * A message is notified while the app is in the background (the tap opens Init), not while it is in front; it sounds the
	 * chosen conversation tone (none chosen: the default) and vibrates unless vibration is turned off in the settings.
	 */
	@Test
	public void messageNotifiedOnlyWhileTheAppIsInTheBackground() throws Exception {
		withPartner();
		MainTab main = chatTab();
		waitForText(main, partner.nickname);
		NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager notifications = shadowOf(manager);
		partner.send(me, "in front");
		waitForText(main, "in front"); // the chat list shows it once the service has handled it
		// While MainTab is resumed the message only updates the chat list; no notification is
		// posted.
		assertEquals(0, notifications.size());

		// the user leaves the app
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		partner.send(me, "are you there?");
		AppRunner.waitUntil("notified", 20000, () -> notifications.size() == 1);
		Notification shown = notifications.getAllNotifications().get(0);
		assertEquals(partner.nickname, shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("are you there?", shown.extras.getString(Notification.EXTRA_TEXT));
		// The notification's content intent starts Init.
		assertEquals(Init.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		// Before any tone is chosen, the channel uses the system default notification sound.
		assertEquals(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI, manager.getNotificationChannel(shown.getChannelId()).getSound());
		assertTrue(manager.getNotificationChannel(shown.getChannelId()).shouldVibrate());

		Uri bell = Uri.parse("content://media/internal/audio/media/9");
		Uri chime = Uri.parse("content://media/internal/audio/media/7");
		// This call expects vibration to be on before it, as asserted just above; its tap turns it
		// off.
		chooseVibrationAndTone(main, false, bell);
		NotificationChannel channel = notifiedOn(manager, "quiet now?");
		assertEquals(bell, channel.getSound());
		assertFalse(channel.shouldVibrate());
		chooseVibrationAndTone(main, true, chime);
		channel = notifiedOn(manager, "and now?");
		assertEquals(chime, channel.getSound());
		assertTrue(channel.shouldVibrate());
		// Two setting changes still leave a single channel, so each change updates that channel
		// instead of adding one.
		assertEquals(1, manager.getNotificationChannels().size());
	}

	/** Back in the app, the user turns vibration on or off and picks the conversation tone in Settings, then leaves the app. */
	private static void chooseVibrationAndTone(MainTab main, boolean vibrate, Uri tone) {
		// Resumes MainTab before changing settings; the pause at the end puts the app back in the
		// background for the next message.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(4, false);
		AppRunner.settle(500);
		Activity vibration = AccountSteps.row(main, main.getString(R.string.vibrate_settings));
		ToggleButton toggle = vibration.findViewById(R.id.btnVibrate);
		// Each tap flips the setting, so the caller passes the state expected after the tap.
		toggle.performClick();
		assertEquals(vibrate, toggle.isChecked());
		vibration.finish();
		Activity tones = AccountSteps.row(main, main.getString(R.string.notification_settings));
		AccountSteps.tap(tones, tones.getString(R.string.conversation_tone));
		Intent picker = shadowOf(tones).getNextStartedActivityForResult().intent;
		// The ringtone picker is answered with the chosen Uri under EXTRA_RINGTONE_PICKED_URI.
		shadowOf(tones).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		tones.finish();
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
	}

	/** The partner's next message, notified while the app is in the background; the channel it was posted on. */
	private NotificationChannel notifiedOn(NotificationManager manager, String text) throws Exception {
		partner.send(me, text);
		// Reads index 0 in both the wait and the return, so the channel returned is the one that
		// notification was posted on.
		AppRunner.waitUntil("notified", 20000, () -> text.equals(shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT)));
		return manager.getNotificationChannel(shadowOf(manager).getAllNotifications().get(0).getChannelId());
	}

	/** A voice message recorded (the microphone button held), uploaded and sent, and one from the partner downloaded; both play. */
	@Test
	public void voiceMessagesRecordedSentReceivedAndPlayed() throws Exception {
		withPartner();
		ChatConversationNew chat = openChat();
		// Recording needs RECORD_AUDIO granted before the microphone button is pressed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		View mic = chat.findViewById(R.id.btnMicrophone);
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// The main looper is run for 3 seconds between the press and the release, so the recording
		// runs while the button is held.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 3000, MotionEvent.ACTION_UP, 5, 5, 0));
		AppRunner.waitUntil("voice at the partner", 20000, () -> partner.messages.stream().anyMatch(m -> m.startsWith("[*SHAREDVOICE:")));
		String sent = partner.messages.get(0);
		String name = sent.substring("[*SHAREDVOICE:".length(), sent.indexOf('|'));
		// The chat row must be exactly the prefix, the name, and "|2000!]".
		assertEquals("[*SHAREDVOICE:" + name + "|2000!]", sent);
		// The local recording at GetPathVoice() plus the voice extension must match byte for byte
		// what the backend received under the name plus ".m4a".
		byte[] recording = Files.readAllBytes(new File(AppSettings.GetPathVoice() + name + CONST.EXT_VOICE).toPath());
		assertArrayEquals(recording, Chat.FILES.get(name + ".m4a"));
		play(chat, R.id.imgProfile);

		// The partner uploads the same bytes with 2000 ms, so its row should also show "00:02".
		partner.sendVoice(me, recording, 2000);
		play(chat, R.id.imgPartner);
	}

	/** Waits for the newest voice row of the side (R.id.imgProfile mine, R.id.imgPartner the partner's) to be playable; plays it. */
	private static void play(ChatConversationNew chat, int side) {
		ListView rows = chat.findViewById(R.id.listview);
		// A one-element array lets the wait's lambda hand back the row it found.
		View[] row = new View[1];
		AppRunner.waitUntil("a playable voice row " + AppRunner.visibleTexts(chat), 20000, () -> {
			// Cleared on each poll so a row seen in an earlier pass is not kept.
			row[0] = null;
			for (int i = 0; i < rows.getChildCount(); i++) {
				View child = rows.getChildAt(i);
				// The loop keeps overwriting, so the last matching child, the lowest voice row on
				// that side, is the one kept.
				row[0] = child.findViewById(R.id.btnPlayVoice) != null && child.findViewById(side) != null ? child : row[0];
			}
			// "00:02" is the length of the 2000 ms clip; the row counts as playable once its timer
			// shows it.
			return row[0] != null && "00:02".equals(((TextView) row[0].findViewById(R.id.txtTimer)).getText().toString());
		});
		row[0].findViewById(R.id.btnPlayVoice).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		// After 1.1 seconds of playback the timer counts down to "00:01".
		assertEquals("00:01", ((TextView) row[0].findViewById(R.id.txtTimer)).getText().toString());
	}

	@Test
	public void inviteByReferralCodeByEmailAndSms() throws Exception {
		MainTab main = chatTab();
		// A user with no contacts gets the empty-list text and its invite button.
		waitForText(main, "You have no partners yet.");
		main.findViewById(R.id.btnInvitePartner).performClick();
		assertEquals(ChatInvitePartner.class.getName(), AppRunner.nextStarted().getComponent().getClassName());

		main.findViewById(R.id.btnAddContact).performClick();
		Activity add = AppRunner.start(AppRunner.nextStarted());
		add.findViewById(R.id.btnEmail).performClick();
		// Only an explicit intent with a component ends the wait; the e-mail screen is started
		// with the referral code.
		AppRunner.waitUntil("invite e-mail screen", 20000, () -> {
			Intent next = shadowOf(add).peekNextStartedActivity();
			return next != null && next.getComponent() != null;
		});
		Intent email = AppRunner.nextStarted();
		String code = email.getStringExtra("referralCode");
		// The backend maps the new code to this user.
		assertEquals(me, backend.Accounts.REFERRALS.get(code));

		add.findViewById(R.id.btnSMS).performClick();
		AppRunner.waitUntil("sms", 20000, () -> shadowOf(add).peekNextStartedActivity() != null);
		Intent sms = AppRunner.nextStarted();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		// The SMS is an ACTION_VIEW intent whose body carries the invite link with the code.
		assertTrue(sms.getStringExtra("sms_body").contains("invite?ref="));
	}

	@Test
	public void actionMenuStartedDirectlyListsTheChatActions() {
		// Started with no extras at all; the menu must still list the photo and control actions.
		Activity menu = AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), ChatDialogActionMenu.class));
		assertTrue(AppRunner.visibleTexts(menu).containsAll(java.util.Arrays.asList(menu.getString(R.string.request_vibe),
				menu.getString(R.string.take_photo), menu.getString(R.string.select_from_gallery))));
	}

	/** Scrolling up to an older day keeps the header of the day already shown above that day's messages. */
	@Test
	public void olderDayLoadedByScrollingKeepsTheShownDaysHeader() throws Exception {
		withPartner();
		dalChat db = new dalChat(RuntimeEnvironment.getApplication());
		long now = System.currentTimeMillis();
		// One message two days old and twelve from today give two days to show, with today's
		// messages filling the first screen.
		db.AddOfflineMessage(partner.nickname, me, "two days ago", new java.util.Date(now - 2 * 24 * 3600 * 1000L));
		for (int i = 0; i < 12; i++) {
			db.AddOfflineMessage(partner.nickname, me, "today " + i, new java.util.Date(now));
		}
		ChatConversationNew chat = openChat();
		ListView rows = chat.findViewById(R.id.listview);
		android.widget.AbsListView.OnScrollListener scroll = (android.widget.AbsListView.OnScrollListener) field(chat, "mScrollListener");
		// A touch scroll followed by onScroll with first visible item 0 is how the screen detects
		// a scroll to the top and loads the older day.
		scroll.onScrollStateChanged(rows, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		scroll.onScroll(rows, 0, 1, rows.getCount());
		int today = -1;
		int headers = 0;
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			com.elretro.ap7.dto.dtoConversation row = (com.elretro.ap7.dto.dtoConversation) rows.getAdapter().getItem(i);
			// Rows of type 3 are day headers; the loop also finds where "today 0" now sits.
			headers += row.getType() == 3 ? 1 : 0;
			today = "today 0".equals(row.getMessage()) ? i : today;
		}
		// Exactly two headers: one per day, with today's header not doubled or lost.
		assertEquals(2, headers);
		// The row just before today's first message must still be a header.
		assertEquals(3, ((com.elretro.ap7.dto.dtoConversation) rows.getAdapter().getItem(today - 1)).getType());
	}

	/** A refused request leaves the remarks as typed (a quote not doubled), so sending again sends the same text. */
	@Test
	public void remarksWithAQuoteStayAsTypedAfterARefusedRequest() throws Exception {
		MainTab main = chatTab();
		main.findViewById(R.id.btnAddContact).performClick();
		Activity add = AppRunner.start(AppRunner.nextStarted());
		waitForText(add, "Add " + Chat.BOT);
		add.findViewById(R.id.btnSend).performClick();
		((EditText) add.findViewById(R.id.txtNickname)).setText("nosuchpartner");
		((EditText) add.findViewById(R.id.txtRemarks)).setText("it's me");
		add.findViewById(R.id.btnSend).performClick();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// After the refusal dialog is dismissed, the add screen stays open with its fields.
		assertFalse(add.isFinishing());
		assertEquals("it's me", ((EditText) add.findViewById(R.id.txtRemarks)).getText().toString());
	}
}
