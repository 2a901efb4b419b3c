package com.elretro.ap7;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.elretro.ap7.dal.dalChat;
import com.elretro.ap7.dal.dalContact;
import com.elretro.ap7.dto.dtoChatMessage;
import com.elretro.ap7.dto.dtoContact;
import com.elretro.ap7.service.ServiceChatNew;
import com.elretro.ap7.util.PinLocker;
import com.sinch.android.rtc.CallNetwork;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallState;

import org.json.JSONObject;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Voice and video calls between the signed-in user and a partner that the test drives through the
 * call stand-in (CallNetwork), with the call time the backend replacement meters.
 * The chat conversation is started directly (its chat connection is another issue's); calls are
 * placed from it by tapping a missed-call row, whose call-back goes through the credit check.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

	private static final String ME = "tester8";
	private static final String PARTNER = "anna";

	private final Application app = RuntimeEnvironment.getApplication();
	private Accounts.Account account;

	@Before
	public void setUp() {
		AppRunner.reset();
		CallNetwork.reset();
		Calls.TIME_USED.clear();
		Calls.CALL_LOGS.clear();
		backend.Backend.start();
		account = new Accounts.Account();
		account.nickname = ME;
		account.token = "token-8";
		account.tokenExpiry = System.currentTimeMillis() + 3600000;
		Accounts.ACCOUNTS.put(ME, account);

		AppSettings settings = (AppSettings) app;
		settings.init(settings);
		settings.setFirstTimeRun(false);
		settings.setNickname(ME);
		settings.setToken("token-8");
		new PinLocker().setPIN(settings, 0, "");
		dtoContact anna = new dtoContact();
		anna.setName(PARTNER);
		anna.setProfilePhotoURI("");
		anna.setAppFeatures("0,1,2,3");
		anna.setGender(1);
		new dalContact(app).AddContact(anna);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
		AppRunner.startServices();
		// The chat screen binds with the service's "connect" action: hand it the same service.
		Intent connect = new Intent(app, ServiceChatNew.class).setAction("elretro.servicechat.connect");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(connect, connect.getComponent(), boundService().onBind(connect));
	}

	@Test
	public void voiceCallPlacedRunsItsTimerAndIsRatedAndLogged() {
		account.callSeconds = 600;
		CONST.referralCode = "INVITE1"; // a pending invitation code doesn't change the credit request
		ChatConversationNew chat = openChatWithMissedCall();
		callBack(chat, 0);

		ChatVoiceCall screen = (ChatVoiceCall) AppRunner.start(nextStarted(ChatVoiceCall.class));
		Call call = CallNetwork.lastCall();
		assertEquals(PARTNER, call.getRemoteUserId());
		assertFalse(call.getDetails().isVideoOffered());
		assertTrue(AppRunner.visibleTexts(screen).containsAll(java.util.Arrays.asList("Calling", PARTNER)));

		CallNetwork.ring(call);
		CallNetwork.answer(call);
		AppRunner.settle(200);
		assertTrue(AppRunner.visibleTexts(screen).contains(app.getString(R.string.on_call_with)));
		assertTrue(screen.findViewById(R.id.chronoTimer).isShown());
		screen.findViewById(R.id.btnMicrophone).performClick();
		screen.findViewById(R.id.btnSpeaker).performClick();
		assertTrue(CallNetwork.isMuted(ME));
		assertTrue(CallNetwork.isSpeakerOn(ME));

		passCallTime(75);
		screen.findViewById(R.id.btnEndCall).performClick();
		AppRunner.waitUntil("the time used reported", 10000, () -> Calls.TIME_USED.size() == 1);
		assertEquals(75, Calls.TIME_USED.get(0).optInt("CallDuration"));
		assertEquals(525, account.callSeconds);

		int stars = rate();
		AppRunner.waitUntil("the call logged", 10000, () -> Calls.CALL_LOGS.size() == 1);
		JSONObject log = Calls.CALL_LOGS.get(0);
		assertEquals(PARTNER, log.optString("ContactUsername"));
		assertEquals(75, log.optInt("CallDuration"));
		assertEquals(stars, log.optInt("CallRating"));
		assertEquals(0, log.optInt("CallWithVideo"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void callRefusedWithoutCallTime() {
		ChatConversationNew chat = openChatWithMissedCall();
		chat.findViewById(R.id.LinearLayoutMissCall).performClick();
		AppRunner.waitUntil("the refusal", 10000, () -> isShowing(app.getString(R.string.credit_insufficient_to_make_call)));
		assertNull(CallNetwork.lastCall());
		assertNull(AppRunner.nextStarted());
	}

	@Test
	public void callEndedBeforeEstablishedLeavesMissedCallRow() {
		account.callSeconds = 600;
		callBack(openChatWithMissedCall(), 0);
		ChatVoiceCall screen = (ChatVoiceCall) AppRunner.start(nextStarted(ChatVoiceCall.class));
		CallNetwork.ring(CallNetwork.lastCall());
		passCallTime(20);
		CallNetwork.hangUp(CallNetwork.lastCall());
		AppRunner.settle(500);
		assertTrue(screen.isFinishing());
		assertTrue(Calls.TIME_USED.isEmpty()); // ringing is no call time
		assertEquals(600, account.callSeconds);

		int mine = 0;
		for (dtoChatMessage row : new dalChat(app).GetAllChatMessageList(PARTNER)) {
			if (row.getSender().equals(ME) && row.getMessage().equals("[*VOICECALL:MISSCALL!]")) {
				mine++;
			}
		}
		assertEquals(1, mine);
		ChatConversationNew reopened = openChat();
		ViewGroup list = (ViewGroup) reopened.findViewById(R.id.listview);
		int shown = 0;
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i).findViewById(R.id.LinearLayoutMissCall);
			shown += row != null && row.isShown() ? 1 : 0;
		}
		assertEquals(2, shown); // the partner's earlier one and this one
	}

	@Test
	public void incomingCallAnsweredAsVoiceOrVideo_orRejected() {
		Call voice = CallNetwork.callFrom(PARTNER, ME, false);
		AppRunner.settle(100);
		Activity ringing = AppRunner.start(nextStarted(ChatIncomingCall.class));
		assertEquals(PARTNER, ((TextView) ringing.findViewById(R.id.txtName)).getText().toString());
		ringing.findViewById(R.id.btnAnswerCall).performClick();
		assertEquals(CallState.ESTABLISHED, voice.getState());
		Intent answered = nextStarted(ChatVoiceCall.class);
		assertEquals("incomingCall", answered.getStringExtra("incomingStatus"));
		ChatVoiceCall screen = (ChatVoiceCall) AppRunner.start(answered);
		assertTrue(AppRunner.visibleTexts(screen).contains(app.getString(R.string.on_call_with)));
		CallNetwork.hangUp(voice);
		AppRunner.settle(300);
		assertTrue(screen.isFinishing());
		assertTrue(Calls.TIME_USED.isEmpty()); // only the caller's time is metered

		Call video = CallNetwork.callFrom(PARTNER, ME, true);
		AppRunner.settle(100);
		ringing = AppRunner.start(nextStarted(ChatIncomingCall.class));
		ringing.findViewById(R.id.btnAnswerCall).performClick();
		ChatConversationNew chat = (ChatConversationNew) AppRunner.start(nextStarted(ChatConversationNew.class));
		assertTrue(chat.findViewById(R.id.layoutVideoCall).isShown());
		assertEquals(1, ((LinearLayout) chat.findViewById(R.id.vremoteVideo)).getChildCount());
		CallNetwork.hangUp(video);
		AppRunner.settle(300);
		assertFalse(chat.findViewById(R.id.layoutVideoCall).isShown());

		Call rejected = CallNetwork.callFrom(PARTNER, ME, false);
		AppRunner.settle(100);
		ringing = AppRunner.start(nextStarted(ChatIncomingCall.class));
		ringing.findViewById(R.id.btnEndCall).performClick();
		assertEquals(CallState.ENDED, rejected.getState());
		assertTrue(ringing.isFinishing());
		assertNull(nextStarted(ChatVoiceCall.class));
	}

	@Test
	public void videoCallPlacedInTheChatIsMeteredAndRated() {
		account.callSeconds = 600;
		ChatConversationNew chat = openChatWithMissedCall();
		callBack(chat, 1);
		Call call = CallNetwork.lastCall();
		assertTrue(call.getDetails().isVideoOffered());
		assertTrue(chat.findViewById(R.id.layoutVideoCall).isShown());
		assertTrue(chat.findViewById(R.id.vlayoutCalling).isShown());

		CallNetwork.answer(call);
		AppRunner.settle(200);
		assertFalse(chat.findViewById(R.id.vlayoutCalling).isShown());
		assertEquals(1, ((LinearLayout) chat.findViewById(R.id.vlocalVideo)).getChildCount());
		passCallTime(30);
		CallNetwork.hangUp(call);
		AppRunner.waitUntil("the time used reported", 10000, () -> Calls.TIME_USED.size() == 1);
		assertEquals(30, Calls.TIME_USED.get(0).optInt("CallDuration"));
		rate();
		AppRunner.waitUntil("the call logged", 10000, () -> Calls.CALL_LOGS.size() == 1);
		assertEquals(1, Calls.CALL_LOGS.get(0).optInt("CallWithVideo"));
		assertTrue(chat.findViewById(R.id.layoutChatConversation).isShown());
	}

	/** The stand-alone video screen, which nothing in the app starts, run on a call placed through the service. */
	@Test
	public void standAloneVideoCallScreenSwitchesCameraAndEnds() {
		ServiceChatNew service = boundService();
		service.SendVideoCall(PARTNER);
		Call call = CallNetwork.lastCall();
		Activity screen = AppRunner.start(new Intent(app, ChatVideoCall.class));
		assertTrue(screen.findViewById(R.id.layoutCalling).isShown());

		CallNetwork.answer(call);
		AppRunner.settle(200);
		assertFalse(screen.findViewById(R.id.layoutCalling).isShown());
		assertSame(service.GetSinchVideoController().getRemoteView(), ((LinearLayout) screen.findViewById(R.id.remoteVideo)).getChildAt(0));
		assertEquals(PARTNER, ((TextView) screen.findViewById(R.id.txtName)).getText().toString());
		assertEquals(1, CallNetwork.cameraOf(ME));
		screen.findViewById(R.id.btnSwitchCamera).performClick();
		assertEquals(0, CallNetwork.cameraOf(ME));
		screen.findViewById(R.id.btnMicrophone).performClick();
		assertTrue(CallNetwork.isMuted(ME));

		screen.findViewById(R.id.btnEndCall).performClick();
		AppRunner.settle(200);
		assertEquals(CallState.ENDED, call.getState());
		assertTrue(screen.isFinishing());
		assertNull(service.GetSinchCurrentCall());
	}

	// ---------------------------------------------------------------- steps

	private ChatConversationNew openChat() {
		Intent intent = new Intent(app, ChatConversationNew.class).putExtra("ContactID", PARTNER + "@chat.elretro.com")
				.putExtra("ContactName", PARTNER).putExtra("ProfileImage", "").putExtra("incomingStatus", "noIncomingCall");
		return (ChatConversationNew) AppRunner.start(intent);
	}

	private ChatConversationNew openChatWithMissedCall() {
		new dalChat(app).AddIncomingMessage(PARTNER, ME, "[*VOICECALL:MISSCALL!]");
		return openChat();
	}

	/** Taps the missed-call row; after the credit check, picks voice (0) or video (1). */
	private void callBack(ChatConversationNew chat, int which) {
		chat.findViewById(R.id.LinearLayoutMissCall).performClick();
		AppRunner.waitUntil("the call options", 10000, () -> isShowing("Call options"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		AppRunner.settle(200);
	}

	private int rate() {
		RatingBar bar = (RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar);
		float x = bar.getWidth() * 0.7f;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
		int stars = (int) bar.getRating();
		assertTrue(stars >= 1 && stars <= 5);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit).performClick();
		return stars;
	}

	private static void passCallTime(int seconds) {
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static boolean isShowing(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null || !dialog.isShowing()) {
			return false;
		}
		CharSequence title = shadowOf(dialog).getTitle();
		CharSequence message = shadowOf(dialog).getMessage();
		return text.equals(String.valueOf(title)) || text.equals(String.valueOf(message));
	}

	private static Intent nextStarted(Class<? extends Activity> type) {
		for (Intent intent; (intent = AppRunner.nextStarted()) != null; ) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
				return intent;
			}
		}
		return null;
	}

	private ServiceChatNew boundService() {
		final ServiceChatNew[] bound = new ServiceChatNew[1];
		app.bindService(new Intent(app, ServiceChatNew.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound[0] = ((ServiceChatNew.ChatBinder) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		AppRunner.settle(100);
		assertNotNull(bound[0]);
		return bound[0];
	}
}
