package com.elretro.ap7;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.elretro.ap7.util.PinLocker;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import backend.Accounts;

/**
 * The chat partner of the tests: a second account of the backend replacement, signed in to the chat server
 * with a Smack client of its own, recording what it receives. Also signs the app's own user in.
 */
final class ChatPartner implements AutoCloseable {

	static final String DOMAIN = "chat.messenger.example";
	private static final AtomicInteger NEXT = new AtomicInteger(1);

	final String nickname;
	private final String token;
	final XMPPTCPConnection connection;
	/** Bodies of the chat messages received. */
	final List<String> messages = new CopyOnWriteArrayList<>();
	/** Commands received, as "TYPE:DATA". */
	final List<String> commands = new CopyOnWriteArrayList<>();
	/** Ids of the partner's messages the app confirmed. */
	final List<String> receipts = new CopyOnWriteArrayList<>();

	/** A new nickname for this test run (accounts and rosters live as long as the JVM). */
	static String nickname(String base) {
		return base + NEXT.getAndIncrement();
	}

	static Accounts.Account account(String nickname) {
		Accounts.Account account = Accounts.create(nickname, "secret1", nickname + "@mail.example", "1990-01-01", "M");
		account.token = "token-" + nickname;
		account.tokenExpiry = System.currentTimeMillis() + 86_400_000L;
		return account;
	}

	/** Makes the account and signs the app in as it, as after a login (after AppRunner.reset()). */
	static void signInApp(String nickname) {
		Accounts.Account account = account(nickname);
		AppSettings settings = (AppSettings) RuntimeEnvironment.getApplication();
		settings.init(settings);
		settings.setFirstTimeRun(false);
		settings.setNickname(nickname);
		settings.setToken(account.token);
		settings.setTokenExpiry("2099-01-01 00:00:00");
		settings.SetPreferenceInt("ForceLogout", 1);
		new PinLocker().setPIN(settings, 0, "");
		AppSettings.setInternetStatus(true);
	}

	/** Opens the chat tab of MainTab, started from Init, once the chat service has signed in. */
	static MainTab chatTab() {
		Activity top = AppRunner.launch();
		if (!(top instanceof MainTab)) {
			throw new AssertionError(top.getClass().getName() + " " + AppRunner.visibleTexts(top));
		}
		MainTab main = (MainTab) top;
		((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(2);
		AppRunner.waitUntil("chat signed in", 20000, () -> main.svcChat != null && main.svcChat.IsConnected());
		return main;
	}

	/** From the chat tab to the conversation with the contact listed first. */
	static ChatConversationNew openChat(MainTab main, String contact) {
		waitForText(main, contact);
		ListView list = main.findViewById(R.id.listViewActive);
		list.performItemClick(list.getChildAt(0), 0, 0);
		return (ChatConversationNew) AppRunner.start(AppRunner.nextStarted());
	}

	static void waitForText(Activity activity, String text) {
		AppRunner.waitUntil("\"" + text + "\" on " + activity.getClass().getSimpleName() + " " + AppRunner.visibleTexts(activity), 20000,
				() -> AppRunner.visibleTexts(activity).stream().anyMatch(t -> t.contains(text)));
	}

	ChatPartner(String nickname) throws Exception {
		this.nickname = nickname;
		Accounts.Account account = Accounts.ACCOUNTS.containsKey(nickname) ? Accounts.ACCOUNTS.get(nickname) : account(nickname);
		token = account.token;
		connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setXmppDomain(DOMAIN).setHostAddress(InetAddress.getByName(DOMAIN)).setPort(5222)
				.setUsernameAndPassword(nickname, account.token).setResource("partner")
				.setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
		DeliveryReceiptManager receiptManager = DeliveryReceiptManager.getInstanceFor(connection);
		receiptManager.setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
		receiptManager.addReceiptReceivedListener((from, to, id, receipt) -> receipts.add(id));
		connection.addSyncStanzaListener(stanza -> {
			Message message = (Message) stanza;
			ExtensionElement command = message.getExtension("command", "urn:elretro:chat:command");
			if (command instanceof StandardExtensionElement) {
				commands.add(((StandardExtensionElement) command).getAttributeValue("type") + ":"
						+ ((StandardExtensionElement) command).getAttributeValue("data"));
			} else if (message.getBody() != null) {
				messages.add(message.getBody());
			}
		}, StanzaTypeFilter.MESSAGE);
		connection.setReplyTimeout(30000);
		connection.connect().login();
	}

	/** Sends a chat message to the user, asking for a receipt; returns its id. */
	String send(String to, String body) throws Exception {
		Message message = new Message(JidCreate.entityBareFrom(to + "@" + DOMAIN), Message.Type.chat);
		message.setBody(body);
		DeliveryReceiptRequest.addTo(message);
		connection.sendStanza(message);
		return message.getStanzaId();
	}

	/** Uploads a voice clip as the partner's app does (UPLOAD_VOICE_MESSAGE) and sends its chat row. */
	void sendVoice(String to, byte[] clip, int millis) throws Exception {
		String name = "voice" + NEXT.getAndIncrement();
		HttpsURLConnection upload = (HttpsURLConnection) new URL("https://api.service.example/WebService/vibesvc.svc/sharedaudioupload/" + name + ".m4a").openConnection();
		upload.setRequestMethod("POST");
		upload.setDoOutput(true);
		upload.setRequestProperty("Content-Type", "application/octet-stream");
		upload.setRequestProperty("AuthField1", nickname);
		upload.setRequestProperty("AuthField2", token);
		upload.getOutputStream().write(clip);
		if (upload.getResponseCode() != 200) {
			throw new IllegalStateException("upload refused: " + upload.getResponseCode());
		}
		send(to, "[*SHAREDVOICE:" + name + "|" + millis + "!]");
	}

	/** Sends a command "type:data" the way the app's chat service does. */
	void command(String to, String type, String data) throws Exception {
		Message message = new Message(JidCreate.entityBareFrom(to + "@" + DOMAIN), Message.Type.normal);
		message.addExtension(StandardExtensionElement.builder("command", "urn:elretro:chat:command")
				.addAttribute("type", type).addAttribute("data", data).build());
		connection.sendStanza(message);
	}

	@Override
	public void close() {
		connection.instantShutdown();
	}
}
