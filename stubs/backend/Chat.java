package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The backend replacement's contacts, invitations, attachments and the chat bot; it starts the chat server
 * (ChatServer), whose rosters are the contact lists.
 */
public final class Chat {

	/** The bots a user may add; they answer over the CHATBOT request, never over XMPP. */
	public static final String BOT = "elretrobot";

	/** A contact request waiting for the recipient. */
	public static final class Request {
		public final int id;
		public final String from;
		public final String to;
		final String date;

		Request(int id, String from, String to) {
			this.id = id;
			this.from = from;
			this.to = to;
			this.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		}
	}

	public static final List<Request> REQUESTS = new ArrayList<>();
	private static final AtomicInteger NEXT_REQUEST = new AtomicInteger(1);
	/** Stored chat photos and voice clips by file name, with the nickname that sent each. */
	public static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
	static final Map<String, String> FILE_OWNERS = new ConcurrentHashMap<>();
	/** The bot's answers that wait for the user to open its chat. */
	private static final Map<String, List<String>> BOT_PENDING = new ConcurrentHashMap<>();

	private Chat() {
	}

	/** A contact request from one user to another, as NEW_MULTIPLE_CONTACT_REQUEST makes it. */
	public static Request addRequest(String from, String to) {
		Request request = new Request(NEXT_REQUEST.getAndIncrement(), name(from), name(to));
		synchronized (REQUESTS) {
			REQUESTS.add(request);
		}
		return request;
	}

	static void register(Backend backend) throws Exception {
		ChatServer.start();
		backend.route("getbatchcontactinfo", Chat::contactList);
		backend.route("newmultiplecontactrequest", Chat::newRequest);
		backend.route("newcontactrequest", Chat::newRequest);
		backend.route("processmultiplecontactrequest", Chat::processRequest);
		backend.route("processcontact", Chat::processContact);
		backend.route("getchatbotlist", request -> Backend.Reply.json(new JSONObject().put("ChatBotList", new JSONArray().put(BOT))));
		backend.route("chatbot", Chat::chatBot);
		backend.route("getpendingresponse", Chat::botPending);
		// Accounts makes the referral codes and takes e-mail invitations; an accepted one makes partners here
		backend.route("addinvitation", Chat::addInvitation);
		backend.route("acceptinvitation", Chat::acceptInvitation);
		backend.route("preparesharedphotoupload", Chat::preparePhoto);
		backend.route("sharedphotoupload", Chat::upload);
		backend.route("sharedaudioupload", Chat::upload);
		backend.route("downloadsharedphoto", request -> download(request, request.json().optString("Filename")));
		backend.route("downloadsharedaudio", request -> download(request, request.args.isEmpty() ? "" : request.args.get(0)));
	}

	private static String name(String nickname) {
		return nickname.trim().toLowerCase(Locale.ROOT);
	}

	// ---------------------------------------------------------------- contacts

	private static Backend.Reply contactList(Backend.Request request) throws Exception {
		Accounts.Account me = Accounts.signedIn(request);
		if (me == null) {
			return Accounts.invalidToken();
		}
		String user = name(me.nickname);
		JSONArray accepted = new JSONArray();
		for (String contact : ChatServer.contacts(user)) {
			accepted.put(contact(contact).put("ContactAppFeatures", "0,1,2,3").put("IsBot", BOT.equals(contact)));
		}
		JSONArray outgoing = new JSONArray();
		JSONArray incoming = new JSONArray();
		synchronized (REQUESTS) {
			for (Request r : REQUESTS) {
				if (r.from.equals(user)) {
					outgoing.put(contact(r.to).put("RequestID", r.id).put("RequestDate", r.date));
				} else if (r.to.equals(user)) {
					incoming.put(contact(r.from).put("RequestID", r.id).put("RequestDate", r.date).put("IsBot", false));
				}
			}
		}
		return Backend.Reply.json(new JSONObject().put("AcceptedContact", accepted).put("OutgoingContactRequest", outgoing)
				.put("IncomingContactRequestList", new JSONObject().put("IncomingContactRequestList", incoming)));
	}

	private static JSONObject contact(String nickname) throws Exception {
		return new JSONObject().put("ContactUsername", nickname).put("ContactGender", 0).put("ContactProfilePhotoURI", "");
	}

	private static Backend.Reply newRequest(Backend.Request request) throws Exception {
		Accounts.Account me = Accounts.signedIn(request);
		if (me == null) {
			return Accounts.invalidToken();
		}
		String user = name(me.nickname);
		String partner = name(request.json().optString("RecipientUsername"));
		if (partner.equals(user)) {
			return Backend.Reply.fail("You cannot add yourself.");
		}
		if (ChatServer.isContact(user, partner)) {
			return Backend.Reply.fail(partner + " is already your partner.");
		}
		if (BOT.equals(partner)) {
			ChatServer.addContacts(user, BOT, true);
			BOT_PENDING.computeIfAbsent(user, u -> new ArrayList<>()).add(botAnswer(user, ""));
			return Backend.Reply.ok();
		}
		if (!Accounts.ACCOUNTS.containsKey(partner)) {
			return Backend.Reply.fail("Nickname " + partner + " was not found.");
		}
		synchronized (REQUESTS) {
			for (Request r : REQUESTS) {
				if ((r.from.equals(user) && r.to.equals(partner)) || (r.from.equals(partner) && r.to.equals(user))) {
					return Backend.Reply.fail("A request between you and " + partner + " is already waiting.");
				}
			}
		}
		addRequest(user, partner);
		return Backend.Reply.ok();
	}

	private static Backend.Reply processRequest(Backend.Request request) throws Exception {
		Accounts.Account me = Accounts.signedIn(request);
		if (me == null) {
			return Accounts.invalidToken();
		}
		String user = name(me.nickname);
		JSONObject json = request.json();
		int id = json.optInt("RequestID");
		String action = json.optString("ActionType").toLowerCase(Locale.ROOT);
		synchronized (REQUESTS) {
			for (Iterator<Request> it = REQUESTS.iterator(); it.hasNext(); ) {
				Request r = it.next();
				if (r.id != id) {
					continue;
				}
				boolean mine = "withdraw".equals(action) ? r.from.equals(user) : r.to.equals(user);
				if (!mine || !("accept".equals(action) || "ignore".equals(action) || "withdraw".equals(action))) {
					break;
				}
				it.remove();
				if ("accept".equals(action)) {
					ChatServer.addContacts(r.from, r.to, false);
				}
				return Backend.Reply.ok();
			}
		}
		return Backend.Reply.fail("The request was not found.");
	}

	private static Backend.Reply processContact(Backend.Request request) throws Exception {
		Accounts.Account me = Accounts.signedIn(request);
		if (me == null) {
			return Accounts.invalidToken();
		}
		JSONObject json = request.json();
		String partner = name(json.optString("ContactUsername"));
		if (!"REMOVE".equalsIgnoreCase(json.optString("ActionType")) || !ChatServer.isContact(name(me.nickname), partner)) {
			return Backend.Reply.fail(partner + " is not your partner.");
		}
		ChatServer.removeContacts(name(me.nickname), partner);
		return Backend.Reply.ok();
	}

	// ---------------------------------------------------------------- invitations

	/** ADD_INVITATION/<code>: the code is sent out; only its maker may do so. */
	private static Backend.Reply addInvitation(Backend.Request request) throws Exception {
		Accounts.Account me = Accounts.signedIn(request);
		if (me == null) {
			return Accounts.invalidToken();
		}
		String code = request.args.isEmpty() ? "" : request.args.get(0);
		if (!me.nickname.equals(Accounts.REFERRALS.get(code))) {
			return Backend.Reply.fail("Unknown referral code.");
		}
		return Backend.Reply.ok();
	}

	/** ACCEPT_INVITATION/<code>: the invited user and the code's maker become partners. */
	private static Backend.Reply acceptInvitation(Backend.Request request) throws Exception {
		Accounts.Account me = Accounts.signedIn(request);
		if (me == null) {
			return Accounts.invalidToken();
		}
		String inviter = Accounts.REFERRALS.get(request.args.isEmpty() ? "" : request.args.get(0));
		if (inviter == null || inviter.equals(me.nickname)) {
			return Backend.Reply.fail("This invitation is not valid.");
		}
		Accounts.ACCEPTED_INVITATIONS.add(inviter + ">" + me.nickname);
		ChatServer.addContacts(inviter, name(me.nickname), false);
		return Backend.Reply.json(new JSONObject().put("ContactUsername", inviter));
	}

	// ---------------------------------------------------------------- photos and voice messages

	private static Backend.Reply preparePhoto(Backend.Request request) throws Exception {
		Accounts.Account me = Accounts.signedIn(request);
		if (me == null) {
			return Accounts.invalidToken();
		}
		// ImageManager fetches a shared photo back by a name of exactly 24 characters
		String file = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
		FILE_OWNERS.put(file, name(me.nickname));
		return Backend.Reply.json(new JSONObject().put("Filename", file));
	}

	/** .../sharedphotoupload/<prepared name> and .../sharedaudioupload/<name>.m4a: the raw file. */
	private static Backend.Reply upload(Backend.Request request) throws Exception {
		Accounts.Account me = Accounts.signedIn(request);
		if (me == null) {
			return Accounts.invalidToken();
		}
		String file = request.args.isEmpty() ? "" : request.args.get(0);
		String owner = "sharedphotoupload".equals(request.operation) ? FILE_OWNERS.get(file) : FILE_OWNERS.putIfAbsent(file, name(me.nickname));
		if (request.body.length == 0 || file.contains("/") || (owner != null && !owner.equals(name(me.nickname)))
				|| ("sharedphotoupload".equals(request.operation) && owner == null)) {
			return Backend.Reply.fail("Error Uploading");
		}
		FILES.put(file, request.body);
		return Backend.Reply.ok();
	}

	/** A stored file for its sender and the sender's partners. */
	private static Backend.Reply download(Backend.Request request, String file) throws Exception {
		Accounts.Account me = Accounts.signedIn(request);
		String owner = FILE_OWNERS.get(file);
		if (me == null || owner == null || !FILES.containsKey(file)
				|| !(owner.equals(name(me.nickname)) || ChatServer.isContact(owner, name(me.nickname)))) {
			return Backend.Reply.status(404);
		}
		return Backend.Reply.bytes(file.endsWith(".m4a") ? "audio/mp4" : "image/jpeg", FILES.get(file));
	}

	// ---------------------------------------------------------------- the bot

	private static Backend.Reply chatBot(Backend.Request request) throws Exception {
		Accounts.Account me = Accounts.signedIn(request);
		if (me == null) {
			return Accounts.invalidToken();
		}
		JSONObject json = request.json();
		if (!BOT.equals(name(json.optString("ContactName"))) || !ChatServer.isContact(name(me.nickname), BOT)) {
			return Backend.Reply.fail("This bot is not your partner.");
		}
		return botReply(new JSONArray().put(botAnswer(name(me.nickname), json.optString("Message").trim())));
	}

	private static Backend.Reply botPending(Backend.Request request) throws Exception {
		Accounts.Account me = Accounts.signedIn(request);
		if (me == null) {
			return Accounts.invalidToken();
		}
		List<String> pending = BOT_PENDING.remove(name(me.nickname));
		return botReply(pending == null ? new JSONArray() : new JSONArray(pending));
	}

	private static Backend.Reply botReply(JSONArray messages) throws Exception {
		JSONArray list = new JSONArray();
		if (messages.length() > 0) {
			list.put(new JSONObject().put("Key", BOT).put("Value", messages));
		}
		return Backend.Reply.json(new JSONObject().put("BotResponseList", list));
	}

	/**
	 * The bot's script: the answer lists "{$a|b!}" become buttons, "[*VIBE:<strength><ms>!]" vibrates the
	 * user's toy, and an answer with its own marker vibrates when picked.
	 */
	static String botAnswer(String user, String message) {
		switch (message) {
			case "Yes":
				return "Feel this.[*VIBE:5200!]{$More|Stop!}";
			case "More":
				return "Pick one{$Soft[*VIBE:3300!]|Strong[*VIBE:9300!]|NO[*VIBE:0000!]!}";
			case "Soft":
			case "Strong":
				return "Did you like it?{$Yes|No!}";
			case "No":
			case "NO":
			case "Stop":
				return "All right. Say hi when you want to play again.";
			default:
				return "Hi " + user + ", I am " + BOT + ". Shall we play?{$Yes|No!}";
		}
	}
}
