/*
 * Runs whole call flows on the app's real screens under Robolectric. Each test resets app statics
 * and the backend's call records, signs in a fresh caller, starts the manifest's components, and
 * then acts both on views and as the partner through CallNetwork and ChatPartner. Simulated call
 * time comes from passCallTime, which moves only the main looper's clock. AppRunner.settle and
 * waitUntil also let real time pass, so background work and message delivery can finish. Checks
 * read screens, dialogs and the backend's records: Calls.TIME_USED for the reported duration,
 * Calls.CALL_LOGS for the logged call, and the account's callSeconds balance.
 */
package com.elretro.ap7;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.elretro.ap7.dal.dalChat;
import com.elretro.ap7.dto.dtoChatMessage;
import com.elretro.ap7.service.ServiceChatNew;
import com.sinch.android.rtc.CallNetwork;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.Accounts;
import backend.Calls;
import backend.ChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Voice and video calls between the signed-in user and a partner that the test drives through the
 * call stand-in (CallNetwork) and its own chat client, with the call time the backend replacement
 * meters. Calls are placed from the chat conversation reached from Init, through the credit check.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private String me;
	/**
	 * The caller's entry in Accounts.ACCOUNTS; tests write its callSeconds directly to give
	 * credit, then read it back to check what the call cost.
	 */
	private Accounts.Account account;
	private ChatPartner partner;

	@Before
	public void setUp() throws Exception {
		// Must come first: reset writes every non-final static back to its initial value, so
		// running it after the sign-in would undo the signed-in state.
		AppRunner.reset();
		CallNetwork.reset();
		// The records are cleared so that counts such as CALL_LOGS.size() == 1 and
		// TIME_USED.isEmpty() see only this test's calls.
		Calls.TIME_USED.clear();
		Calls.CALL_LOGS.clear();
		backend.Backend.start();
		me = ChatPartner.nickname("caller");
		ChatPartner.signInApp(me);
		account = Accounts.ACCOUNTS.get(me);
		// Granted before any screen or service starts, so permission checks made during the test
		// find them.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
		// after the sign-in, so that the chat service's call client is the user's
		AppRunner.startComponents();
		partner = new ChatPartner(ChatPartner.nickname("anna"));
		// Makes the partner one of the caller's contacts before any chat is opened.
		ChatServer.addContacts(me, partner.nickname, false);
	}

	@After
	public void tearDown() {
		// Runs after failing tests too, so the next setUp finds no partner connection open and no
		// service worker running.
		partner.close();
		AppRunner.stopServices();
	}

	@Test
	public void voiceCallPlacedRunsItsTimerAndIsRatedAndLogged() {
		// 600 s passes the credit check and gives a known starting balance for the deduction check
		// below.
		account.callSeconds = 600;
		CONST.referralCode = "INVITE1"; // a pending invitation code doesn't change the credit request
		callFromChat(openChat(), 0);

		// start rather than follow, since the call screen stays open and is the screen under test.
		ChatVoiceCall screen = (ChatVoiceCall) AppRunner.start(nextStarted(ChatVoiceCall.class));
		Call call = CallNetwork.lastCall();
		assertEquals(partner.nickname, call.getRemoteUserId());
		assertFalse(call.getDetails().isVideoOffered());
		assertTrue(AppRunner.visibleTexts(screen).containsAll(java.util.Arrays.asList("Calling", partner.nickname)));

		// Rings, then answers; settle lets the screen react to the established call before the
		// checks.
		CallNetwork.ring(call);
		CallNetwork.answer(call);
		AppRunner.settle(200);
		assertTrue(AppRunner.visibleTexts(screen).contains(app.getString(R.string.on_call_with)));
		assertTrue(screen.findViewById(R.id.chronoTimer).isShown());
		screen.findViewById(R.id.btnMicrophone).performClick();
		screen.findViewById(R.id.btnSpeaker).performClick();
		// CallNetwork records mute and speaker per user id, so the two clicks are checked at the
		// call layer rather than on the buttons.
		assertTrue(CallNetwork.isMuted(me));
		assertTrue(CallNetwork.isSpeakerOn(me));

		// Robolectric's idleFor also moves SystemClock, so the app counts 75 s of call without
		// waiting 75 s.
		passCallTime(75);
		screen.findViewById(R.id.btnEndCall).performClick();
		int used = timeUsed(75);
		// If 77 s was reported, the balance must be 600 - 77 = 523.
		assertEquals(600 - used, account.callSeconds);

		int stars = rate();
		AppRunner.waitUntil("the call logged", 10000, () -> Calls.CALL_LOGS.size() == 1);
		JSONObject log = Calls.CALL_LOGS.get(0);
		assertEquals(partner.nickname, log.optString("ContactUsername"));
		assertEquals(used, log.optInt("CallDuration"));
		assertEquals(stars, log.optInt("CallRating"));
		// 0 marks a voice call; the video test expects 1.
		assertEquals(0, log.optInt("CallWithVideo"));
		assertTrue(screen.isFinishing());
	}

	/** Neither the call button nor the partner's missed-call row places a call without call time. */
	@Test
	public void callRefusedWithoutCallTime() throws Exception {
		// callSeconds is left as the sign-in made it; the test relies on that being no call time.
		ChatConversationNew chat = openChat();
		chat.findViewById(R.id.btnVoiceCall).performClick();
		AppRunner.waitUntil("the refusal", 10000, () -> isShowing(app.getString(R.string.credit_insufficient_to_make_call)));
		// Dismissed so that the second wait below cannot pass on this first refusal still showing.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// The partner sends the missed-call marker as plain chat text; the chat shows it as a row
		// that can be clicked.
		partner.send(me, "[*VOICECALL:MISSCALL!]");
		AppRunner.waitUntil("the missed-call row", 20000, () -> chat.findViewById(R.id.LinearLayoutMissCall) != null);
		chat.findViewById(R.id.LinearLayoutMissCall).performClick();
		AppRunner.waitUntil("the refusal", 10000, () -> isShowing(app.getString(R.string.credit_insufficient_to_make_call)));
		// Neither refusal placed a call or started the call screen.
		assertNull(CallNetwork.lastCall());
		assertNull(nextStarted(ChatVoiceCall.class));
	}

	@Test
	public void callEndedBeforeEstablishedLeavesMissedCallRow() {
		account.callSeconds = 600;
		callFromChat(openChat(), 0);
		ChatVoiceCall screen = (ChatVoiceCall) AppRunner.start(nextStarted(ChatVoiceCall.class));
		// The call rings for 20 s and is hung up before it is ever answered.
		CallNetwork.ring(CallNetwork.lastCall());
		passCallTime(20);
		CallNetwork.hangUp(CallNetwork.lastCall());
		AppRunner.settle(500);
		assertTrue(screen.isFinishing());
		assertTrue(Calls.TIME_USED.isEmpty()); // ringing is no call time
		assertEquals(600, account.callSeconds);

		// Hanging up before the call was established makes the app send the missed-call marker to
		// the partner.
		AppRunner.waitUntil("the missed call at the partner", 20000, () -> partner.messages.contains("[*VOICECALL:MISSCALL!]"));
		// The conversation is new in each test, so the first stored message is the one the app
		// wrote for this marker.
		dtoChatMessage row = new dalChat(app).GetAllChatMessageList(partner.nickname).get(0);
		assertEquals(me, row.getSender());
		assertEquals("[*VOICECALL:MISSCALL!]", row.getMessage());
	}

	@Test
	public void incomingCallAnsweredAsVoiceOrVideo_orRejected() {
		ChatPartner.waitForText(ChatPartner.chatTab(), partner.nickname);
		Call voice = CallNetwork.callFrom(partner.nickname, me, false);
		// settle lets the incoming call reach the chat service, which starts ChatIncomingCall.
		AppRunner.settle(100);
		Activity ringing = AppRunner.start(nextStarted(ChatIncomingCall.class));
		assertEquals(partner.nickname, ((TextView) ringing.findViewById(R.id.txtName)).getText().toString());
		ringing.findViewById(R.id.btnAnswerCall).performClick();
		// Answering establishes the call at once, before the voice screen is even started.
		assertEquals(CallState.ESTABLISHED, voice.getState());
		Intent answered = nextStarted(ChatVoiceCall.class);
		// This extra tells the voice screen that it joins an incoming call rather than placing
		// one.
		assertEquals("incomingCall", answered.getStringExtra("incomingStatus"));
		ChatVoiceCall screen = (ChatVoiceCall) AppRunner.start(answered);
		assertTrue(AppRunner.visibleTexts(screen).contains(app.getString(R.string.on_call_with)));
		CallNetwork.hangUp(voice);
		AppRunner.settle(300);
		assertTrue(screen.isFinishing());
		assertTrue(Calls.TIME_USED.isEmpty()); // only the caller's time is metered

		Call video = CallNetwork.callFrom(partner.nickname, me, true);
		AppRunner.settle(100);
		ringing = AppRunner.start(nextStarted(ChatIncomingCall.class));
		ringing.findViewById(R.id.btnAnswerCall).performClick();
		// An answered video call opens the chat conversation with its video panel, not the voice
		// screen.
		ChatConversationNew chat = (ChatConversationNew) AppRunner.start(nextStarted(ChatConversationNew.class));
		assertTrue(chat.findViewById(R.id.layoutVideoCall).isShown());
		assertEquals(1, ((LinearLayout) chat.findViewById(R.id.vremoteVideo)).getChildCount());
		CallNetwork.hangUp(video);
		AppRunner.settle(300);
		assertFalse(chat.findViewById(R.id.layoutVideoCall).isShown());

		Call rejected = CallNetwork.callFrom(partner.nickname, me, false);
		AppRunner.settle(100);
		ringing = AppRunner.start(nextStarted(ChatIncomingCall.class));
		// btnEndCall on the ringing screen rejects the call: it ends, and no voice screen follows.
		ringing.findViewById(R.id.btnEndCall).performClick();
		assertEquals(CallState.ENDED, rejected.getState());
		assertTrue(ringing.isFinishing());
		assertNull(nextStarted(ChatVoiceCall.class));
	}

	/** A video call in the chat: its touch pad drives the partner's toy once granted, and shows the toy's feedback. */
	@Test
	public void videoCallPlacedInTheChatDrivesThePartnersToyAndIsMeteredAndRated() throws Exception {
		account.callSeconds = 600;
		ChatConversationNew chat = openChat();
		// 1 picks video. The video call then runs inside the chat screen instead of a separate
		// activity.
		callFromChat(chat, 1);
		Call call = CallNetwork.lastCall();
		assertTrue(call.getDetails().isVideoOffered());
		assertTrue(chat.findViewById(R.id.layoutVideoCall).isShown());
		assertTrue(chat.findViewById(R.id.vlayoutCalling).isShown());

		CallNetwork.answer(call);
		AppRunner.settle(200);
		assertFalse(chat.findViewById(R.id.vlayoutCalling).isShown());
		// Once the call is answered, the own camera view is added to the local video container.
		assertEquals(1, ((LinearLayout) chat.findViewById(R.id.vlocalVideo)).getChildCount());

		// the panel offers to ask for control; once granted, the touch pad is on top
		chat.findViewById(R.id.vbtnTouchpad).performClick();
		View disabled = chat.findViewById(R.id.txtTouchPadDisabled);
		assertTrue(disabled.isShown() && onTop(disabled));
		disabled.performClick();
		// partner.commands holds the commands the partner's client has received, as "NAME:VALUE".
		AppRunner.waitUntil("the control request at the partner", 20000, () -> partner.commands.contains("VIBEREQ:REQ"));
		// The partner grants control; only then may the touch pad come to the top.
		partner.command(me, "VIBEREQ", "ACP");
		elretro.touchpad.TouchPad pad = chat.findViewById(R.id.touchpad);
		AppRunner.waitUntil("control granted", 20000, () -> pad.isShown() && onTop(pad));
		((elretro.touchpad.OnTouchPadListener) ChatTest.field(pad, "listener")).OnTouch(6, 10);
		// The touch reached through the pad's listener must arrive at the partner as this pattern.
		AppRunner.waitUntil("the pattern at the partner", 20000, () -> partner.commands.contains("VIBEPATTERN:6|500"));
		partner.command(me, "VIBEFEEDBACK", "6|500");
		// The partner's feedback with strength 6 must reach the feedback view's ball.
		AppRunner.waitUntil("feedback shown", 20000, () -> Integer.valueOf(6).equals(
				ChatTest.field(ChatTest.field(chat.findViewById(R.id.feedbackView), "ball"), "strength")));

		// This time it is the partner who hangs up; metering, rating and the log must still
		// follow.
		passCallTime(30);
		CallNetwork.hangUp(call);
		timeUsed(30);
		rate();
		AppRunner.waitUntil("the call logged", 10000, () -> Calls.CALL_LOGS.size() == 1);
		assertEquals(1, Calls.CALL_LOGS.get(0).optInt("CallWithVideo"));
		// After the call, the chat's conversation layout is shown again.
		assertTrue(chat.findViewById(R.id.layoutChatConversation).isShown());
	}

	/** The stand-alone video screen, which nothing in the app starts, run on a call placed through the service. */
	@Test
	public void standAloneVideoCallScreenSwitchesCameraAndEnds() {
		MainTab main = ChatPartner.chatTab();
		ChatPartner.waitForText(main, partner.nickname);
		ServiceChatNew service = main.svcChat;
		// Placed through the chat service directly, since no button leads to ChatVideoCall.
		service.SendVideoCall(partner.nickname);
		Call call = CallNetwork.lastCall();
		Activity screen = AppRunner.start(new Intent(app, ChatVideoCall.class));
		assertTrue(screen.findViewById(R.id.layoutCalling).isShown());

		CallNetwork.answer(call);
		AppRunner.settle(200);
		assertFalse(screen.findViewById(R.id.layoutCalling).isShown());
		// The screen must show the very view the service's video controller gives for the remote
		// video.
		assertSame(service.GetSinchVideoController().getRemoteView(), ((LinearLayout) screen.findViewById(R.id.remoteVideo)).getChildAt(0));
		assertEquals(partner.nickname, ((TextView) screen.findViewById(R.id.txtName)).getText().toString());
		// The call starts on camera 1; one switch moves it to 0.
		assertEquals(1, CallNetwork.cameraOf(me));
		screen.findViewById(R.id.btnSwitchCamera).performClick();
		assertEquals(0, CallNetwork.cameraOf(me));
		screen.findViewById(R.id.btnMicrophone).performClick();
		assertTrue(CallNetwork.isMuted(me));

		screen.findViewById(R.id.btnEndCall).performClick();
		AppRunner.settle(200);
		assertEquals(CallState.ENDED, call.getState());
		assertTrue(screen.isFinishing());
		// Ending the call from this screen also clears the service's current call.
		assertNull(service.GetSinchCurrentCall());
	}

	/** In the stand-alone video screen, accepting the partner's control request leaves the own video in its place. */
	@Test
	public void standAloneVideoCallScreenKeepsTheOwnVideoInPlaceOnAcceptingControl() throws Exception {
		MainTab main = ChatPartner.chatTab();
		ChatPartner.waitForText(main, partner.nickname);
		main.svcChat.SendVideoCall(partner.nickname);
		Call call = CallNetwork.lastCall();
		Activity screen = AppRunner.start(new Intent(app, ChatVideoCall.class));
		CallNetwork.answer(call);
		AppRunner.settle(200);

		// Here the request comes from the partner, so this screen shows the accept panel.
		partner.command(me, "VIBEREQ", "REQ");
		AppRunner.waitUntil("the control request", 20000, () -> screen.findViewById(R.id.layoutRequest).isShown());
		screen.findViewById(R.id.btnRequestAccept).performClick();
		// Lets 1.5 s pass so that any later move of the own video would show up in the check.
		AppRunner.settle(1500);
		assertEquals(0f, screen.findViewById(R.id.localVideo).getTranslationX(), 0f);
	}

	// ---------------------------------------------------------------- steps

	private ChatConversationNew openChat() {
		return ChatPartner.openChat(ChatPartner.chatTab(), partner.nickname);
	}

	/** The chat screen's call button; after the credit check, picks voice (0) or video (1). */
	private static void callFromChat(ChatConversationNew chat, int which) {
		// The same button is used for both kinds of call; the options dialog appears only after
		// the credit check passes.
		chat.findViewById(R.id.btnVoiceCall).performClick();
		AppRunner.waitUntil("the call options", 10000, () -> isShowing("Call options"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		AppRunner.settle(200);
	}

	/**
	 * A child later in the panel is drawn over earlier ones, so the scan runs from the last child
	 * down. The first visible child at least as tall as the panel is the one on top. With children
	 * [pad, overlay] and the overlay visible at full height, onTop(pad) is false. If no such child
	 * is found, the result is false.
	 */
	private static boolean onTop(View view) {
		ViewGroup panel = (ViewGroup) view.getParent();
		for (int i = panel.getChildCount() - 1; i >= 0; i--) {
			if (panel.getChildAt(i).getVisibility() == View.VISIBLE && panel.getChildAt(i).getHeight() >= panel.getHeight()) {
				return panel.getChildAt(i) == view;
			}
		}
		return false;
	}

	/** The call time the caller reported (the clock also runs a little while the test waits). */
	private static int timeUsed(int atLeast) {
		// Exactly one report is expected; the check fails after 10 s otherwise.
		AppRunner.waitUntil("the time used reported", 10000, () -> Calls.TIME_USED.size() == 1);
		int used = Calls.TIME_USED.get(0).optInt("CallDuration");
		// Allows up to 4 s of drift. For atLeast 75, reports of 75 to 79 pass, and the failure
		// message shows the reported value.
		assertTrue(used + " s", used >= atLeast && used < atLeast + 5);
		return used;
	}

	private int rate() {
		RatingBar bar = (RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar);
		// A lift at 70% of the bar's width sets a rating partway along; the stars are read back
		// rather than assumed.
		float x = bar.getWidth() * 0.7f;
		// Arguments are down time 0, event time 0, ACTION_UP, x, y = 1 and no meta state.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
		int stars = (int) bar.getRating();
		assertTrue(stars >= 1 && stars <= 5);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit).performClick();
		// Returned so the test can compare it with CallRating in the log.
		return stars;
	}

	private static void passCallTime(int seconds) {
		// Unlike settle, no real time passes and no started services are delivered here.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static boolean isShowing(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null || !dialog.isShowing()) {
			return false;
		}
		CharSequence title = shadowOf(dialog).getTitle();
		CharSequence message = shadowOf(dialog).getMessage();
		// String.valueOf turns a missing title or message into "null", which no caller's text
		// matches.
		return text.equals(String.valueOf(title)) || text.equals(String.valueOf(message));
	}

	private static Intent nextStarted(Class<? extends Activity> type) {
		// Consumes the started-activity queue up to the first match, so intents before it are
		// discarded. Returns null once the queue runs empty.
		for (Intent intent; (intent = AppRunner.nextStarted()) != null; ) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
				return intent;
			}
		}
		return null;
	}
}
