package com.elretro.ap7.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import com.elretro.ap7.AppSettings;
import com.elretro.ap7.ChatIncomingCall;
import com.elretro.ap7.CustomInterface;
import com.elretro.ap7.dal.dalChat;
import com.elretro.ap7.util.UtilCommon;
import com.elretro.ap7.util.VibeLog;
import com.sinch.android.rtc.AudioController;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.calling.CallClientListener;
import com.sinch.android.rtc.video.VideoCallListener;
import com.sinch.android.rtc.video.VideoController;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The chat service: partner chat and commands over XMPP, and voice/video calls. MainTab starts and
 * binds it; the chat and call screens bind it through ChatBinder.
 *
 * This version keeps the state the screens read (connection, call, permissions, mute and speaker)
 * but opens no XMPP connection yet, so it is never connected and sends nothing: a message is
 * refused with NotConnectedException (the screen then marks it failed, which puts it on dalChat's
 * list of messages to resend) and a command is dropped. Calls run through the call client
 * (Sinch) with the signed-in nickname as the user id.
 */
public class ServiceChatNew extends Service {

    private static final String TAG = "ServiceChatNew";

    // SYS command data; receivers split "SYS:<data>" on ':', so none may hold one.
    public static final String CMD_CONTACT_NEW_PARTNER = "CONTACT_NEW_PARTNER";
    public static final String CMD_CONTACT_APPROVE = "CONTACT_APPROVE";
    public static final String CMD_CONTACT_REJECT = "CONTACT_REJECT";
    public static final String CMD_CONTACT_REMOVE = "CONTACT_REMOVE";
    public static final String CMD_CONTACT_WITHDRAW = "CONTACT_WITHDRAW";

    /** Set by MainTab while it is in front; a new message is notified only when false. */
    public static boolean isAppActive = false;

    public class ChatBinder extends Binder {
        public ServiceChatNew getService() {
            return ServiceChatNew.this;
        }
    }

    private final IBinder mBinder = new ChatBinder();

    private XMPPConnection moConnection = null;
    private boolean mbConnected = false;
    private boolean mbPartnerConnect = false;

    // Per contact jid: may I drive their toy, may they drive mine.
    private final HashMap<String, Boolean> maMeControlThem = new HashMap<>();
    private final HashMap<String, Boolean> maTheyControlMe = new HashMap<>();

    // Call listeners of the screens, by page name.
    private final HashMap<String, CustomInterface.OnSinchCallback> maSinchCallbacks = new HashMap<>();
    private SinchClient moSinchClient = null;
    private final SinchCallListener moCallListener = new SinchCallListener();
    private Call moCurrentCall = null;
    private long mnCallStartTime = 0;
    private boolean mbMute = false;
    private boolean mbLoudSpeaker = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // The call client runs while the service does, so that calls can come in.
        GetSinchClient();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A plain start or the action "elretro.servicechat.connect" asks for a (re)connect to the
        // chat server; this version has no connection to open, so it stays disconnected.
        if (intent != null && UtilCommon.ACTION_SEND_COMMAND.equals(intent.getAction())) {
            SendCommand(intent.getStringExtra(UtilCommon.EXTRA_TYPE),
                    intent.getStringExtra(UtilCommon.EXTRA_COMMAND),
                    intent.getStringExtra(UtilCommon.EXTRA_DESTINATION));
        }
        return START_STICKY;
    }

    // ---------------------------------------------------------------- connection

    public boolean IsConnected() {
        return mbConnected;
    }

    /** Null while no connection object exists. */
    public XMPPConnection getConnetion() {
        return moConnection;
    }

    public boolean IsUserOnline(String sJid) {
        // Presence is known only from the roster of a connection.
        return false;
    }

    public void Logout() {
        EndSinchCall();
        moConnection = null;
        mbConnected = false;
        mbPartnerConnect = false;
        maMeControlThem.clear();
        maTheyControlMe.clear();
    }

    /** Drops the service's own receivers; it has registered none yet. */
    public void unregisterReceiver() {
    }

    // ---------------------------------------------------------------- messages and commands

    /**
     * Sends a chat message whose stanza id is the dalChat row id. There is no connection to send
     * it on yet, so it is refused with NotConnectedException.
     */
    public void SendMessageWithID(int nID, String sMessage, String sJid) throws SmackException.NotConnectedException {
        throw new SmackException.NotConnectedException();
    }

    /** Sends the command "sType:sData" to the contact. There is no connection yet: it is dropped. */
    public void SendCommand(String sType, String sData, String sJid) {
        if ("MISSCALL".equals(sData)) {
            SendMissedCall(sType, sJid);
            return;
        }
        VibeLog.w(TAG, "not connected, command not sent: " + sType + ":" + sData + " to " + sJid);
    }

    // ---------------------------------------------------------------- remote control permissions

    public boolean GetPermissionMeControlThem(String sJid) {
        return Boolean.TRUE.equals(maMeControlThem.get(sJid));
    }

    public void SetPermissionMeControlThem(String sJid, boolean bAllowed) {
        maMeControlThem.put(sJid, bAllowed);
    }

    public boolean GetPermissionTheyControlMe(String sJid) {
        return Boolean.TRUE.equals(maTheyControlMe.get(sJid));
    }

    public void SetPermissionTheyControlMe(String sJid, boolean bAllowed) {
        maTheyControlMe.put(sJid, bAllowed);
    }

    /** Whether the partner's toy is connected (VIBEREQ:CON / DIS). */
    public boolean isPartnerConnect() {
        return mbPartnerConnect;
    }

    public void setPartnerConnect(boolean bConnect) {
        mbPartnerConnect = bConnect;
    }

    // ---------------------------------------------------------------- calls

    /** The call client of the signed-in user, started with the service so that calls can come in. */
    private SinchClient GetSinchClient() {
        String sNickname = ((AppSettings) getApplication()).getNickname();
        if (moSinchClient == null || !moSinchClient.getLocalUserId().equals(sNickname)) {
            if (moSinchClient != null) {
                moSinchClient.terminate();
            }
            moSinchClient = Sinch.getSinchClientBuilder().context(getApplicationContext()).userId(sNickname).build();
            moSinchClient.setSupportCalling(true);
            moSinchClient.getCallClient().addCallClientListener(moCallListener);
            moSinchClient.start();
        }
        return moSinchClient;
    }

    public void addSinchCallback(String sKey, CustomInterface.OnSinchCallback callback) {
        maSinchCallbacks.put(sKey, callback);
    }

    public void removeSinchCallback(String sKey) {
        maSinchCallbacks.remove(sKey);
    }

    /** The call being made, ringing or running, or null. */
    public Call GetSinchCurrentCall() {
        return moCurrentCall;
    }

    public VideoController GetSinchVideoController() {
        return GetSinchClient().getVideoController();
    }

    public AudioController GetSinchAudioController() {
        return GetSinchClient().getAudioController();
    }

    /** Calls the user (a nickname); returns the new call's id. */
    public String SendVoiceCall(String sUserId) {
        return Place(GetSinchClient().getCallClient().callUser(sUserId));
    }

    /** Calls the user with video; returns the new call's id. */
    public String SendVideoCall(String sUserId) {
        return Place(GetSinchClient().getCallClient().callUserVideo(sUserId));
    }

    private String Place(Call call) {
        call.addCallListener(moCallListener);
        moCurrentCall = call;
        mbMute = false;
        mbLoudSpeaker = false;
        return call.getCallId();
    }

    /**
     * A call that ended before it was established ("VOICECALL"/"VIDEOCALL" MISSCALL): the row
     * "[*VOICECALL:MISSCALL!]" is kept in this side's chat and goes to the contact as a chat
     * message, so that it shows there as a missed call too (or is resent once connected).
     */
    private void SendMissedCall(String sType, String sJid) {
        String sMessage = "[*" + sType + ":MISSCALL!]";
        dalChat dbChat = new dalChat(this);
        int nID = dbChat.AddMessage(((AppSettings) getApplication()).getNickname(), sJid.split("@")[0], sMessage);
        try {
            SendMessageWithID(nID, sMessage, sJid);
        } catch (SmackException.NotConnectedException e) {
            dbChat.MessageFailed(nID);
        }
    }

    public void AnswerSinchCall() {
        if (moCurrentCall != null) {
            moCurrentCall.answer();
        }
    }

    public void EndSinchCall() {
        if (moCurrentCall != null) {
            moCurrentCall.hangup();
            moCurrentCall = null;
        }
        mnCallStartTime = 0;
        mbMute = false;
        mbLoudSpeaker = false;
    }

    /** SystemClock.elapsedRealtime() when the current call was established (Chronometer base). */
    public long GetCallStartTime() {
        return mnCallStartTime;
    }

    public void MuteCall() {
        GetSinchAudioController().mute();
        mbMute = true;
    }

    public void UnMuteCall() {
        GetSinchAudioController().unmute();
        mbMute = false;
    }

    public boolean IsMute() {
        return mbMute;
    }

    public void EnableLoudSpeaker() {
        GetSinchAudioController().enableSpeaker();
        mbLoudSpeaker = true;
    }

    public void DisableLoudSpeaker() {
        GetSinchAudioController().disableSpeaker();
        mbLoudSpeaker = false;
    }

    public boolean IsLoudSpeaker() {
        return mbLoudSpeaker;
    }

    /**
     * Hears the call client and the calls (on the main thread) and tells the screens' callbacks.
     * An incoming call becomes the current call and rings in ChatIncomingCall.
     */
    private class SinchCallListener implements CallClientListener, VideoCallListener {
        @Override
        public void onIncomingCall(CallClient callClient, Call call) {
            call.addCallListener(this);
            moCurrentCall = call;
            mbMute = false;
            mbLoudSpeaker = false;
            Intent intent = new Intent(ServiceChatNew.this, ChatIncomingCall.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        @Override
        public void onCallProgressing(Call call) {
            for (CustomInterface.OnSinchCallback callback : new ArrayList<>(maSinchCallbacks.values())) {
                callback.OnCalling(call);
            }
        }

        @Override
        public void onCallEstablished(Call call) {
            mnCallStartTime = SystemClock.elapsedRealtime();
            for (CustomInterface.OnSinchCallback callback : new ArrayList<>(maSinchCallbacks.values())) {
                callback.OnCallStarted(call);
            }
        }

        @Override
        public void onCallEnded(Call call) {
            if (call == moCurrentCall) {
                moCurrentCall = null;
            }
            for (CustomInterface.OnSinchCallback callback : new ArrayList<>(maSinchCallbacks.values())) {
                callback.OnCallEnded(call);
            }
        }

        @Override
        public void onVideoTrackAdded(Call call) {
            for (CustomInterface.OnSinchCallback callback : new ArrayList<>(maSinchCallbacks.values())) {
                callback.OnVideoTracked(call);
            }
        }
    }
}
