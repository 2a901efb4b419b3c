package com.elretro.ap7.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.elretro.ap7.CustomInterface;
import com.elretro.ap7.util.UtilCommon;
import com.elretro.ap7.util.VibeLog;
import com.sinch.android.rtc.AudioController;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.video.VideoController;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;

import java.util.HashMap;

/**
 * The chat service: partner chat and commands over XMPP, and voice/video calls. MainTab starts and
 * binds it; the chat and call screens bind it through ChatBinder.
 *
 * This version keeps the state the screens read (connection, call, permissions, mute and speaker)
 * but opens no XMPP connection and runs no call client yet, so it is never connected, has no
 * current call, and sends nothing: a message is refused with NotConnectedException (the screen
 * then marks it failed, which puts it on dalChat's list of messages to resend), a command is
 * dropped, and a call gets no id.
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
    private Call moCurrentCall = null;
    private long mnCallStartTime = 0;
    private boolean mbMute = false;
    private boolean mbLoudSpeaker = false;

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

    /** Null while no call client runs. */
    public VideoController GetSinchVideoController() {
        return null;
    }

    /** Null while no call client runs. */
    public AudioController GetSinchAudioController() {
        return null;
    }

    /** Returns the new call's id, or "" when no call was placed (no call client runs). */
    public String SendVoiceCall(String sUserId) {
        return "";
    }

    /** Returns the new call's id, or "" when no call was placed (no call client runs). */
    public String SendVideoCall(String sUserId) {
        return "";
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
        mbMute = true;
    }

    public void UnMuteCall() {
        mbMute = false;
    }

    public boolean IsMute() {
        return mbMute;
    }

    public void EnableLoudSpeaker() {
        mbLoudSpeaker = true;
    }

    public void DisableLoudSpeaker() {
        mbLoudSpeaker = false;
    }

    public boolean IsLoudSpeaker() {
        return mbLoudSpeaker;
    }
}
