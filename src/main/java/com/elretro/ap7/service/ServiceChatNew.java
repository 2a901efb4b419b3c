package com.elretro.ap7.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.elretro.ap7.AppSettings;
import com.elretro.ap7.CONST;
import com.elretro.ap7.ChatIncomingCall;
import com.elretro.ap7.CustomInterface;
import com.elretro.ap7.Init;
import com.elretro.ap7.R;
import com.elretro.ap7.dal.dalChat;
import com.elretro.ap7.dal.dalContact;
import com.elretro.ap7.dto.dtoChatMessage;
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

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.delay.DelayInformationManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The chat service: partner chat and commands over XMPP, and voice/video calls. MainTab starts and
 * binds it; the chat and call screens bind it through ChatBinder.
 *
 * It signs in to the chat server as the app's nickname with the current token (Smack over TCP with
 * STARTTLS), sends messages with delivery receipts, stores what arrives (dalChat, unread counts) and
 * tells the screens by broadcasts: "com.elretro.ap7.filter.chat" (Type, ID for a receipt; Sender,
 * FullSenderID, Message, Command for the rest), ".chat.presence" (ContactID, Presence) and
 * ".chat.status" (connection changed). Commands travel as a message without body carrying
 * <command xmlns="urn:elretro:chat:command" type="TYPE" data="DATA"/>; the receiver hands them on as
 * Command "TYPE:DATA". Remote vibration from a partner who may control this phone goes to the toy
 * through ServiceBLE / ServiceDevice. Calls run through the call client (Sinch) with the signed-in
 * nickname as the user id.
 */
public class ServiceChatNew extends Service {

    private static final String TAG = "ServiceChatNew";

    // SYS command data; receivers split "SYS:<data>" on ':', so none may hold one.
    public static final String CMD_CONTACT_NEW_PARTNER = "CONTACT_NEW_PARTNER";
    public static final String CMD_CONTACT_APPROVE = "CONTACT_APPROVE";
    public static final String CMD_CONTACT_REJECT = "CONTACT_REJECT";
    public static final String CMD_CONTACT_REMOVE = "CONTACT_REMOVE";
    public static final String CMD_CONTACT_WITHDRAW = "CONTACT_WITHDRAW";

    /** The chat domain of every contact id (name@CHAT_DOMAIN, as dalContact builds them). */
    public static final String CHAT_DOMAIN = "chat.messenger.example";
    private static final int CHAT_PORT = 5222;
    private static final String COMMAND = "command", COMMAND_NS = "urn:elretro:chat:command";
    private static final String ACTION_CONNECT = "elretro.servicechat.connect";
    private static final String ACTION_STATUS_REFRESH = "com.elretro.ap7.filter.chat.status.refersh";
    private static final String CHANNEL = "chat";

    /** Set by MainTab while it is in front; a new message is notified only when false. */
    public static boolean isAppActive = false;

    public class ChatBinder extends Binder {
        public ServiceChatNew getService() {
            return ServiceChatNew.this;
        }
    }

    private final IBinder mBinder = new ChatBinder();

    private XMPPTCPConnection moConnection = null;
    private volatile boolean mbConnected = false;
    private boolean mbPartnerConnect = false;
    /** Connecting, sending and logging out happen one after the other, off the main thread. */
    private final ExecutorService moWorker = Executors.newSingleThreadExecutor();
    private BroadcastReceiver moRefreshReceiver = null;

    // Per contact jid: may I drive their toy, may they drive mine.
    private final java.util.Map<String, Boolean> maMeControlThem = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Map<String, Boolean> maTheyControlMe = new java.util.concurrent.ConcurrentHashMap<>();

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
        // ChatConversationNew asks for the connection state on each resume.
        moRefreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Connect();
                sendBroadcast(new Intent("com.elretro.ap7.filter.chat.status"));
            }
        };
        UtilCommon.RegisterOwnReceiver(this, moRefreshReceiver, new IntentFilter(ACTION_STATUS_REFRESH));
        // The call client runs while the service does, so that calls can come in.
        GetSinchClient();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A plain start or the action "elretro.servicechat.connect" asks for a (re)connect.
        if (intent != null && UtilCommon.ACTION_SEND_COMMAND.equals(intent.getAction())) {
            SendCommand(intent.getStringExtra(UtilCommon.EXTRA_TYPE),
                    intent.getStringExtra(UtilCommon.EXTRA_COMMAND),
                    intent.getStringExtra(UtilCommon.EXTRA_DESTINATION));
        } else {
            Connect();
            // after a logout the call client is started again for the signed-in user
            GetSinchClient();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver();
        final XMPPTCPConnection oConnection = moConnection;
        moConnection = null;
        mbConnected = false;
        if (oConnection != null) {
            moWorker.execute(new Runnable() {
                @Override
                public void run() {
                    oConnection.disconnect();
                }
            });
        }
        moWorker.shutdown();
        if (moSinchClient != null) {
            moSinchClient.terminate();
            moSinchClient = null;
        }
        super.onDestroy();
    }

    // ---------------------------------------------------------------- connection

    public boolean IsConnected() {
        XMPPTCPConnection oConnection = moConnection;
        return mbConnected && oConnection != null && oConnection.isAuthenticated();
    }

    /** Null while no connection object exists. */
    public XMPPConnection getConnetion() {
        return moConnection;
    }

    public boolean IsUserOnline(String sJid) {
        XMPPTCPConnection oConnection = moConnection;
        if (oConnection == null || !mbConnected)
            return false;
        try {
            return Roster.getInstanceFor(oConnection).getPresence(JidCreate.bareFrom(sJid)).isAvailable();
        } catch (Exception e) {
            return false;
        }
    }

    /** Signs in with the app's nickname and token, unless a connection exists or nobody is logged in. */
    private void Connect() {
        moWorker.execute(new Runnable() {
            @Override
            public void run() {
                if (moWorker.isShutdown())
                    return;
                if (moConnection != null) {
                    // the connection object stays while it is down: sign in on it again
                    try {
                        if (!moConnection.isConnected())
                            moConnection.connect().login();
                    } catch (Exception e) {
                        VibeLog.e(TAG, e);
                    }
                    return;
                }
                String sNickname = AppSettings.getNicknameStatic();
                String sToken = AppSettings.getTokenStatic();
                if (sNickname == null || sNickname.length() == 0 || sToken == null || sToken.length() == 0)
                    return;
                try {
                    XMPPTCPConnectionConfiguration oConfig = XMPPTCPConnectionConfiguration.builder()
                            .setXmppDomain(CHAT_DOMAIN)
                            .setHostAddress(InetAddress.getByName(CHAT_DOMAIN))
                            .setPort(CHAT_PORT)
                            .setUsernameAndPassword(sNickname, sToken)
                            .setResource("android")
                            .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                            .build();
                    XMPPTCPConnection oConnection = new XMPPTCPConnection(oConfig);
                    // a slow mobile network needs longer than Smack's 5 s for the sign-in steps
                    oConnection.setReplyTimeout(30000);
                    Listen(oConnection);
                    moConnection = oConnection;
                    oConnection.connect().login();
                } catch (Exception e) {
                    VibeLog.e(TAG, e);
                    XMPPTCPConnection oConnection = moConnection;
                    moConnection = null;
                    if (oConnection != null)
                        oConnection.disconnect();
                }
            }
        });
    }

    private void Listen(final XMPPTCPConnection oConnection) {
        oConnection.addConnectionListener(new AbstractConnectionListener() {
            @Override
            public void authenticated(XMPPConnection connection, boolean resumed) {
                mbConnected = true;
                sendBroadcast(new Intent("com.elretro.ap7.filter.chat.status"));
                ResendFailedMessages();
            }

            @Override
            public void connectionClosed() {
                SetDisconnected();
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                SetDisconnected();
            }
        });
        ReconnectionManager.getInstanceFor(oConnection).enableAutomaticReconnection();

        Roster oRoster = Roster.getInstanceFor(oConnection);
        oRoster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        oRoster.addRosterListener(new RosterListener() {
            @Override
            public void entriesAdded(Collection<Jid> addresses) {
            }

            @Override
            public void entriesUpdated(Collection<Jid> addresses) {
            }

            @Override
            public void entriesDeleted(Collection<Jid> addresses) {
            }

            @Override
            public void presenceChanged(Presence presence) {
                Intent intent = new Intent("com.elretro.ap7.filter.chat.presence");
                intent.putExtra("ContactID", presence.getFrom().asBareJid().toString());
                intent.putExtra("Presence", presence.getType().name());
                sendBroadcast(intent);
            }
        });

        DeliveryReceiptManager oReceipts = DeliveryReceiptManager.getInstanceFor(oConnection);
        oReceipts.setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        oReceipts.addReceiptReceivedListener(new ReceiptReceivedListener() {
            @Override
            public void onReceiptReceived(Jid fromJid, Jid toJid, String receiptId, Stanza receipt) {
                try {
                    int nID = Integer.parseInt(receiptId);
                    new dalChat(ServiceChatNew.this).MessageReceived(nID);
                    Intent intent = new Intent("com.elretro.ap7.filter.chat");
                    intent.putExtra("Type", "Receipt");
                    intent.putExtra("ID", String.valueOf(nID));
                    sendBroadcast(intent);
                } catch (NumberFormatException e) {
                    VibeLog.w(TAG, "receipt for an unknown message " + receiptId);
                }
            }
        });

        oConnection.addSyncStanzaListener(new StanzaListener() {
            @Override
            public void processStanza(Stanza stanza) {
                Message oMessage = (Message) stanza;
                if (oMessage.getType() == Message.Type.error || oMessage.getFrom() == null)
                    return;
                ExtensionElement oCommand = oMessage.getExtension(COMMAND, COMMAND_NS);
                if (oCommand instanceof StandardExtensionElement) {
                    StandardExtensionElement oElement = (StandardExtensionElement) oCommand;
                    ReceiveCommand(oMessage.getFrom(), oElement.getAttributeValue("type"), oElement.getAttributeValue("data"));
                } else if (oMessage.getBody() != null && oMessage.getBody().length() > 0) {
                    ReceiveMessage(oMessage);
                }
            }
        }, StanzaTypeFilter.MESSAGE);
    }

    private void SetDisconnected() {
        mbConnected = false;
        mbPartnerConnect = false;
        sendBroadcast(new Intent("com.elretro.ap7.filter.chat.status"));
    }

    /** Messages that could not be sent (status 2) go out again once signed in. */
    private void ResendFailedMessages() {
        dalChat oChat = new dalChat(this);
        for (dtoChatMessage oItem : oChat.GetFailedChatMessageList()) {
            try {
                SendMessageWithID(oItem.getID(), oItem.getMessage(), oItem.getRecipient() + "@" + CHAT_DOMAIN);
                oChat.MessageSent(oItem.getID());
            } catch (Exception e) {
                VibeLog.e(TAG, e);
                return;
            }
        }
    }

    public void Logout() {
        EndSinchCall();
        if (moSinchClient != null) {
            moSinchClient.terminate();
            moSinchClient = null;
        }
        mbConnected = false;
        mbPartnerConnect = false;
        maMeControlThem.clear();
        maTheyControlMe.clear();
        // on the worker, after a Connect that is still queued or running
        moWorker.execute(new Runnable() {
            @Override
            public void run() {
                XMPPTCPConnection oConnection = moConnection;
                moConnection = null;
                mbConnected = false;
                if (oConnection != null) {
                    ReconnectionManager.getInstanceFor(oConnection).disableAutomaticReconnection();
                    oConnection.disconnect();
                }
            }
        });
    }

    /** Drops the service's own receivers. */
    public void unregisterReceiver() {
        if (moRefreshReceiver != null) {
            unregisterReceiver(moRefreshReceiver);
            moRefreshReceiver = null;
        }
    }

    // ---------------------------------------------------------------- messages and commands

    /**
     * Sends a chat message whose stanza id is the dalChat row id, asking for a delivery receipt.
     * Without a signed-in connection it is refused with NotConnectedException (the screen then marks
     * it failed, and it is resent after the next sign-in).
     */
    public void SendMessageWithID(int nID, String sMessage, String sJid) throws SmackException.NotConnectedException {
        XMPPTCPConnection oConnection = moConnection;
        if (oConnection == null || !mbConnected || !oConnection.isAuthenticated())
            throw new SmackException.NotConnectedException();
        try {
            Message oMessage = new Message(JidCreate.entityBareFrom(sJid), Message.Type.chat);
            oMessage.setStanzaId(String.valueOf(nID));
            oMessage.setBody(sMessage);
            DeliveryReceiptRequest.addTo(oMessage);
            oConnection.sendStanza(oMessage);
        } catch (SmackException.NotConnectedException e) {
            throw e;
        } catch (Exception e) {
            VibeLog.e(TAG, e);
            throw new SmackException.NotConnectedException(e.getMessage());
        }
    }

    /**
     * Sends the command "sType:sData" to the contact (a jid, or a bare nickname from
     * UtilCommon.SendCommand). A contact change (SYS) also refreshes this side's roster and presence.
     */
    public void SendCommand(final String sType, final String sData, String sJid) {
        if ("MISSCALL".equals(sData)) {
            SendMissedCall(sType, sJid);
            return;
        }
        final String sTo = sJid.contains("@") ? sJid : sJid + "@" + CHAT_DOMAIN;
        if ("SYS".equals(sType) && CMD_CONTACT_REMOVE.equals(sData)) {
            SetPermissionMeControlThem(sTo, false);
            SetPermissionTheyControlMe(sTo, false);
        }
        moWorker.execute(new Runnable() {
            @Override
            public void run() {
                XMPPTCPConnection oConnection = moConnection;
                if (oConnection == null || !oConnection.isAuthenticated()) {
                    VibeLog.w(TAG, "not connected, command not sent: " + sType + ":" + sData + " to " + sTo);
                    return;
                }
                try {
                    Message oMessage = new Message(JidCreate.entityBareFrom(sTo), Message.Type.normal);
                    oMessage.addExtension(StandardExtensionElement.builder(COMMAND, COMMAND_NS)
                            .addAttribute("type", sType).addAttribute("data", sData).build());
                    oConnection.sendStanza(oMessage);
                    if ("SYS".equals(sType))
                        RefreshRoster(oConnection);
                } catch (Exception e) {
                    VibeLog.e(TAG, e);
                }
            }
        });
    }

    /** The server changes the rosters when contacts change: read it again and show this side's presence. */
    private void RefreshRoster(XMPPTCPConnection oConnection) {
        try {
            Roster.getInstanceFor(oConnection).reloadAndWait();
            oConnection.sendStanza(new Presence(Presence.Type.available));
        } catch (Exception e) {
            VibeLog.e(TAG, e);
        }
    }

    private void ReceiveMessage(Message oMessage) {
        String sSender = oMessage.getFrom().getLocalpartOrNull().toString();
        String sMe = AppSettings.getNicknameStatic();
        Date oDelay = DelayInformationManager.getDelayTimestamp(oMessage);
        dalChat oChat = new dalChat(this);
        if (oDelay != null)
            oChat.AddOfflineMessage(sSender, sMe, oMessage.getBody(), oDelay);
        else
            oChat.AddIncomingMessage(sSender, sMe, oMessage.getBody());
        new dalContact(this).AddChatCount(sSender);
        ((AppSettings) getApplicationContext()).AddChatCount();
        if (!isAppActive)
            Notify(sSender, oMessage.getBody());
        Broadcast(sSender, oMessage.getFrom().toString(), oMessage.getBody(), "");
    }

    /**
     * A command from a contact. Vibration commands act only while that partner may control this
     * phone; a control request from someone who is no longer a partner is refused, and one from a
     * trusted partner is granted at once.
     */
    private void ReceiveCommand(Jid oFrom, String sType, String sData) {
        if (sType == null || sData == null)
            return;
        String sSender = oFrom.getLocalpartOrNull().toString();
        String sJid = oFrom.asBareJid().toString();

        if (sType.equals("VIBEREQ")) {
            if (sData.equals("REQ")) {
                XMPPTCPConnection oConnection = moConnection;
                RosterEntry oEntry = oConnection == null ? null : Roster.getInstanceFor(oConnection).getEntry(oFrom.asBareJid());
                if (oEntry == null || oEntry.getType() != RosterPacket.ItemType.both) {
                    SendCommand("VIBEREQ", "REJ", sJid);
                    return;
                }
                if (new dalContact(this).GetTrustedPartner(sSender) == 1) {
                    SetPermissionTheyControlMe(sJid, true);
                    SendCommand("VIBEREQ", "ACP", sJid);
                }
            } else if (sData.equals("ACP")) {
                SetPermissionMeControlThem(sJid, true);
            } else if (sData.equals("REJ") || sData.equals("RVK")) {
                SetPermissionMeControlThem(sJid, false);
            } else if (sData.equals("END")) {
                SetPermissionMeControlThem(sJid, false);
                SetPermissionTheyControlMe(sJid, false);
                sendBroadcast(new Intent(AppSettings.isBLE() ? ServiceBLE.VIB_BLE_STOP : ServiceDevice.VIB_DEV_STOP));
            }
        } else if (sType.equals("VIBEPATTERN") || sType.equals("VIBE")) {
            if (!GetPermissionTheyControlMe(sJid))
                return;
            String sAction;
            if (sType.equals("VIBEPATTERN"))
                sAction = AppSettings.isBLE() ? ServiceBLE.VIB_BLE_DURATION : ServiceDevice.VIB_DEV_DURATION;
            else
                sAction = AppSettings.isBLE() ? ServiceBLE.VIB_BLE : ServiceDevice.VIB_DEV;
            sendBroadcast(new Intent(sAction).putExtra("Pattern", sData));
            ((AppSettings) getApplicationContext()).SetPreference("VibratePattern", sData);
            SendCommand("VIBEFEEDBACK", sData, sJid);
        } else if (sType.equals("VIBENAME")) {
            if (!GetPermissionTheyControlMe(sJid))
                return;
        } else if (sType.equals("CHATHISTORY") && sData.equals("CLR")) {
            new dalChat(this).DeleteChatHistory(sSender);
        } else if (sType.equals("SYS")) {
            if (sData.equals(CMD_CONTACT_REMOVE)) {
                SetPermissionMeControlThem(sJid, false);
                SetPermissionTheyControlMe(sJid, false);
            }
            XMPPTCPConnection oConnection = moConnection;
            if (oConnection != null)
                RefreshRoster(oConnection);
            sendBroadcast(new Intent(CONST.REFRESH_DATA));
        }
        Broadcast(sSender, oFrom.toString(), "", sType + ":" + sData);
    }

    private void Broadcast(String sSender, String sFullSenderID, String sMessage, String sCommand) {
        Intent intent = new Intent("com.elretro.ap7.filter.chat");
        intent.putExtra("Type", "chat");
        intent.putExtra("Sender", sSender);
        intent.putExtra("FullSenderID", sFullSenderID);
        intent.putExtra("Message", sMessage);
        intent.putExtra("Command", sCommand);
        sendBroadcast(intent);
    }

    /** A new message while the app is in the background: a notification that opens the app. */
    private void Notify(String sSender, String sMessage) {
        NotificationManager oManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String sText;
        if (sMessage.startsWith("[*SHAREDPHOTO"))
            sText = getString(R.string.sent_you_photo);
        else if (sMessage.startsWith("[*SHAREDVOICE"))
            sText = getString(R.string.sent_you_voice);
        else
            sText = sMessage;
        Intent oOpen = new Intent(this, Init.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        AppSettings oSettings = (AppSettings) getApplicationContext();
        Uri oTone = oSettings.getChatTone().length() > 0 ? Uri.parse(oSettings.getChatTone()) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        boolean bVibrate = oSettings.GetPreferenceInt("vibrateSettings") != 0;
        Notification.Builder oBuilder;
        if (Build.VERSION.SDK_INT >= 26) {
            // A channel's sound and vibration can't change once it is made: its id follows the choice, the previous one goes.
            String sChannel = CHANNEL + "-" + (oTone + "|" + bVibrate).hashCode();
            for (NotificationChannel oOld : oManager.getNotificationChannels())
                if (oOld.getId().startsWith(CHANNEL + "-") && !oOld.getId().equals(sChannel))
                    oManager.deleteNotificationChannel(oOld.getId());
            NotificationChannel oChannel = new NotificationChannel(sChannel, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            oChannel.setSound(oTone, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            oChannel.enableVibration(bVibrate);
            oManager.createNotificationChannel(oChannel);
            oBuilder = new Notification.Builder(this, sChannel);
        } else {
            oBuilder = new Notification.Builder(this).setSound(oTone).setDefaults(bVibrate ? Notification.DEFAULT_VIBRATE : 0);
        }
        oBuilder.setSmallIcon(R.drawable.icon_main)
                .setContentTitle(sSender)
                .setContentText(sText)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, oOpen,
                        Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        oManager.notify(sSender.hashCode(), oBuilder.build());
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
