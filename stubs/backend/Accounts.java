package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the account part of the app's backend web service: accounts with passwords, tokens with expiry,
 * profiles with photos and codes, and the account, profile, settings, news, support and logging endpoints.
 */
public final class Accounts {

	/** A token lives this long; the app renews it when less than 5 days are left. */
	static final long TOKEN_LIFE = 30L * 24 * 3600 * 1000;

	/** One account. A new one has no credit, no call time and is not premium; only tests change that. */
	public static final class Account {
		public String nickname;
		public String password;
		public String email;
		public String token;
		public long tokenExpiry;
		public int credit;
		public int callSeconds;
		public boolean premium;
		public int userId;
		/** yyyy-MM-dd */
		public String dateOfBirth = "";
		/** "M" or "F" */
		public String gender = "";
		public String field2 = "";
		public String friendCode = "";
		public String requestCode = "";
		/** The stored profile photo's file name ("" = none), and the one handed out for the next upload. */
		public String photo = "";
		public String pendingPhoto = "";
		public String facebookId = "";
		public String lastPing = "";
		public int passwordResets;
	}

	/** By lower-cased nickname. */
	public static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();
	/** Profile photos by file name. */
	public static final Map<String, byte[]> PHOTOS = new ConcurrentHashMap<>();
	/** Referral codes handed out, and the nickname each belongs to. */
	public static final Map<String, String> REFERRALS = new ConcurrentHashMap<>();
	/** What the server recorded: support requests, app errors, accepted invitations, e-mail invitations. */
	public static final List<JSONObject> SUPPORT_REQUESTS = new CopyOnWriteArrayList<>();
	public static final List<JSONObject> APP_ERRORS = new CopyOnWriteArrayList<>();
	public static final List<String> ACCEPTED_INVITATIONS = new CopyOnWriteArrayList<>();
	public static final List<JSONObject> EMAIL_INVITATIONS = new CopyOnWriteArrayList<>();
	/** The system news, newest first. */
	public static final List<JSONObject> NEWS = new CopyOnWriteArrayList<>();
	/** The app version the store offers. */
	public static volatile String latestVersion = "2.60.7";

	private static final AtomicInteger NEXT_ID = new AtomicInteger(1000);

	private Accounts() {
	}

	static void register(Backend backend) throws Exception {
		NEWS.add(new JSONObject().put("SysNotificationTitle", "Welcome").put("SysNotificationContent",
				"New fantasies arrive in the market every week.").put("SysNotificationDate", "2026-12-01 10:00:00"));

		backend.route("newregistration", Accounts::signUp);
		backend.route("registersocialuser", Accounts::socialSignUp);
		backend.route("registereduserlogin", Accounts::logIn);
		backend.route("socialuserlogin", Accounts::socialLogIn);
		backend.route("passwordreset", Accounts::resetPassword);
		backend.route("renewusertoken", Accounts::renewToken);
		backend.route("getuserprofile", r -> signedIn(r, a -> Backend.Reply.json(profile(a))));
		backend.route("userprofile", r -> signedIn(r, a -> {
			JSONObject in = r.json();
			a.email = in.optString("EmailAddress", a.email);
			a.dateOfBirth = dateOfBirth(in.optString("DateOfBirth"), a.dateOfBirth);
			a.gender = in.optString("GenderName", a.gender);
			return Backend.Reply.ok();
		}));
		backend.route("prepareprofilephotoupload", r -> signedIn(r, a -> {
			a.pendingPhoto = a.nickname + "_" + UUID.randomUUID().toString().substring(0, 8) + "."
					+ r.json().optString("FileExtension", "jpg");
			return Backend.Reply.json(new JSONObject().put("Filename", a.pendingPhoto));
		}));
		backend.route("profilephotoupload", r -> signedIn(r, a -> {
			if (a.pendingPhoto.isEmpty() || r.body.length == 0) {
				return Backend.Reply.fail("No upload was prepared.");
			}
			PHOTOS.put(a.pendingPhoto, r.body);
			a.photo = a.pendingPhoto;
			a.pendingPhoto = "";
			return Backend.Reply.ok();
		}));
		backend.route("profilephoto", r -> {
			byte[] photo = r.args.isEmpty() ? null : PHOTOS.get(r.args.get(0));
			return photo == null ? Backend.Reply.status(404) : Backend.Reply.bytes("image/jpeg", photo);
		});
		backend.route("updatepassword", r -> signedIn(r, a -> {
			JSONObject in = r.json();
			if (!a.password.equals(in.optString("Field1"))) {
				return Backend.Reply.fail("The current password is wrong.");
			}
			if (in.optString("Field2").length() < 6) {
				return Backend.Reply.fail("The new password is too short.");
			}
			a.password = in.optString("Field2");
			return Backend.Reply.ok();
		}));
		backend.route("updateemail", r -> signedIn(r, a -> {
			a.email = r.json().optString("NewEmailAddress");
			return Backend.Reply.ok();
		}));
		backend.route("updaterequestcode", r -> signedIn(r, a -> {
			a.requestCode = r.json().optString("RequestCode");
			return Backend.Reply.ok();
		}));
		backend.route("pingfromapp", r -> signedIn(r, a -> {
			a.lastPing = utc(System.currentTimeMillis());
			return Backend.Reply.ok();
		}));
		backend.route("getuseraccountinfo", r -> signedIn(r, a ->
				Backend.Reply.json(new JSONObject().put("IsPremium", a.premium ? 1 : 0).put("Balance", a.credit))));
		backend.route("generatereferralcode", r -> signedIn(r, a -> {
			String code = Integer.toString(NEXT_ID.incrementAndGet(), 36).toUpperCase(Locale.ROOT) + a.userId;
			REFERRALS.put(code, a.nickname);
			return Backend.Reply.json(new JSONObject().put("ReferralCode", code));
		}));
		backend.route("acceptinvitation", r -> signedIn(r, a -> {
			String inviter = r.args.isEmpty() ? null : REFERRALS.get(r.args.get(0));
			if (inviter == null || inviter.equals(a.nickname)) {
				return Backend.Reply.fail("This invitation is not valid.");
			}
			ACCEPTED_INVITATIONS.add(inviter + ">" + a.nickname);
			return Backend.Reply.json(new JSONObject().put("ContactUsername", inviter));
		}));
		// A deferred invitation (from the invite page before the app was installed): none is kept here.
		backend.route("processinvitation", r -> signedIn(r, a -> Backend.Reply.ok()));
		backend.route("emailinvitepartner", r -> signedIn(r, a -> {
			EMAIL_INVITATIONS.add(r.json().put("Username", a.nickname));
			return Backend.Reply.ok();
		}));
		backend.route("getsysnotificationlist", r -> signedIn(r, a ->
				Backend.Reply.json(new JSONObject().put("SysNotificationList", new JSONArray(NEWS)))));
		backend.route("getnewsysnotificationcount", r -> signedIn(r, a ->
				Backend.Reply.json(new JSONObject().put("LatestAvailableVersionNo", latestVersion))));
		backend.route("helprequest", r -> signedIn(r, a -> {
			SUPPORT_REQUESTS.add(r.json().put("Username", a.nickname));
			return Backend.Reply.ok();
		}));
		backend.route("logapperror", r -> {
			APP_ERRORS.add(r.json());
			return Backend.Reply.ok();
		});
		// The chat tab's first request, which logs out on an invalid token; Chat registers the full one after this.
		backend.route("getbatchcontactinfo", r -> signedIn(r, a -> Backend.Reply.json(new JSONObject()
				.put("AcceptedContact", new JSONArray()).put("OutgoingContactRequest", new JSONArray())
				.put("IncomingContactRequestList", new JSONObject().put("IncomingContactRequestList", new JSONArray())))));
		Facebook.register(backend);
	}

	/** An account the way sign-up makes it (tests use it to start from a known account). */
	public static Account create(String nickname, String password, String email, String dateOfBirth, String gender) {
		Account account = new Account();
		account.nickname = nickname;
		account.password = password;
		account.email = email;
		account.dateOfBirth = dateOfBirth;
		account.gender = gender;
		account.userId = NEXT_ID.incrementAndGet();
		account.field2 = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
		account.friendCode = "F" + account.userId;
		ACCOUNTS.put(nickname.toLowerCase(Locale.ROOT), account);
		return account;
	}

	private static Backend.Reply signUp(Backend.Request request) throws Exception {
		JSONObject in = request.json();
		String nickname = in.optString("Username").trim().toLowerCase(Locale.ROOT);
		String password = in.optString("Password");
		String dob = dateOfBirth(in.optString("DateOfBirth"), "");
		if (nickname.length() < 6 || password.length() < 6) {
			return Backend.Reply.fail("The nickname and the password need at least 6 characters.");
		}
		if (dob.isEmpty() || age(dob) < 18) {
			return Backend.Reply.fail("You must be 18 or older.");
		}
		synchronized (ACCOUNTS) {
			if (ACCOUNTS.containsKey(nickname)) {
				return Backend.Reply.fail("This nickname is already taken.");
			}
			return signedUp(create(nickname, password, in.optString("EmailAddress"), dob, in.optString("GenderName")));
		}
	}

	private static Backend.Reply socialSignUp(Backend.Request request) throws Exception {
		JSONObject in = request.json();
		String nickname = in.optString("Username").trim().toLowerCase(Locale.ROOT);
		String facebookId = in.optString("SocialLoginID");
		if (nickname.length() < 6 || facebookId.isEmpty() || Facebook.user(facebookId) == null) {
			return Backend.Reply.fail("This sign-up is not valid.");
		}
		JSONObject facebook = new JSONObject(in.optString("SocialLoginData", "{}"));
		synchronized (ACCOUNTS) {
			if (ACCOUNTS.containsKey(nickname)) {
				return Backend.Reply.fail("This nickname is already taken.");
			}
			String gender = facebook.optString("gender").startsWith("f") ? "F" : "M";
			Account account = create(nickname, UUID.randomUUID().toString(), facebook.optString("email"), "", gender);
			account.facebookId = facebookId;
			return signedUp(account);
		}
	}

	private static Backend.Reply signedUp(Account account) throws Exception {
		issueToken(account);
		return Backend.Reply.json(new JSONObject().put("AuthorizationToken", account.token)
				.put("TokenExpiryDateTime", utc(account.tokenExpiry)).put("UserID", account.userId).put("Field2", account.field2));
	}

	private static Backend.Reply logIn(Backend.Request request) throws Exception {
		JSONObject in = request.json();
		String nickname = in.optString("Username").trim().toLowerCase(Locale.ROOT);
		Account account = ACCOUNTS.get(nickname);
		if (account == null || !account.password.equals(in.optString("Password"))) {
			return Backend.Reply.json(new JSONObject().put("Status", false).put("Username", nickname)
					.put("Message", "The nickname or the password is wrong."));
		}
		return loggedIn(account);
	}

	private static Backend.Reply socialLogIn(Backend.Request request) throws Exception {
		String facebookId = request.json().optString("SocialLoginID");
		for (Account account : ACCOUNTS.values()) {
			if (!facebookId.isEmpty() && facebookId.equals(account.facebookId)) {
				return loggedIn(account);
			}
		}
		return Backend.Reply.json(new JSONObject().put("Status", false).put("Username", "")
				.put("Message", "No account is joined to this Facebook account."));
	}

	private static Backend.Reply loggedIn(Account account) throws Exception {
		issueToken(account);
		return Backend.Reply.json(new JSONObject().put("Username", account.nickname)
				.put("AuthorizationToken", account.token).put("TokenExpiryDateTime", utc(account.tokenExpiry)));
	}

	private static Backend.Reply resetPassword(Backend.Request request) throws Exception {
		String input = request.json().optString("InputString").trim();
		for (Account account : ACCOUNTS.values()) {
			if (account.nickname.equalsIgnoreCase(input) || account.email.equalsIgnoreCase(input)) {
				account.passwordResets++;
				return Backend.Reply.ok();
			}
		}
		return Backend.Reply.fail("");
	}

	private static Backend.Reply renewToken(Backend.Request request) throws Exception {
		return signedIn(request, a -> {
			if (!a.token.equals(request.json().optString("CurrentToken"))) {
				return invalidToken();
			}
			issueToken(a);
			return Backend.Reply.json(new JSONObject().put("AuthorizationToken", a.token)
					.put("TokenExpiryDateTime", utc(a.tokenExpiry)));
		});
	}

	private static JSONObject profile(Account a) throws Exception {
		String photo = a.photo.isEmpty() ? "" : "https://storage.service.example/profilephoto/" + a.photo;
		return new JSONObject().put("UserID", a.userId).put("GenderName", a.gender).put("Field2", a.field2)
				.put("EmailAddress", a.email).put("ProfilePhotoURI", photo).put("ProfileThumbnailPhotoURI", photo)
				.put("DateOfBirth", a.dateOfBirth).put("Balance", a.credit).put("IsPremium", a.premium ? 1 : 0)
				.put("SubscriptionExpiryDateTime", a.premium ? utc(System.currentTimeMillis() + TOKEN_LIFE) : "")
				.put("FriendCode", a.friendCode);
	}

	static void issueToken(Account account) {
		account.token = UUID.randomUUID().toString();
		account.tokenExpiry = System.currentTimeMillis() + TOKEN_LIFE;
	}

	/** A date-time as the app reads it: yyyy-MM-dd HH:mm:ss, UTC. */
	public static String utc(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	/** The app sends yyyyMMdd; kept as yyyy-MM-dd ("" or unreadable: the fallback). */
	private static String dateOfBirth(String text, String fallback) {
		return text.matches("\\d{8}") ? text.substring(0, 4) + "-" + text.substring(4, 6) + "-" + text.substring(6) : fallback;
	}

	private static int age(String dob) {
		Calendar now = Calendar.getInstance();
		int years = now.get(Calendar.YEAR) - Integer.parseInt(dob.substring(0, 4));
		int monthDay = (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
		return monthDay < Integer.parseInt(dob.substring(5, 7) + dob.substring(8)) ? years - 1 : years;
	}

	/** An endpoint of a signed-in user. */
	interface SignedIn {
		Backend.Reply handle(Account account) throws Exception;
	}

	static Backend.Reply signedIn(Backend.Request request, SignedIn endpoint) throws Exception {
		Account account = signedIn(request);
		return account == null ? invalidToken() : endpoint.handle(account);
	}

	/** The account that the request's AuthField1/AuthField2 sign in, or null (then answer invalidToken()). */
	public static Account signedIn(Backend.Request request) {
		Account account = ACCOUNTS.get(request.nickname.toLowerCase(java.util.Locale.ROOT));
		if (account == null || account.token == null || !account.token.equals(request.token)
				|| account.tokenExpiry < System.currentTimeMillis()) {
			return null;
		}
		return account;
	}

	/** The exact refusal the app looks for to log the user out. */
	public static Backend.Reply invalidToken() {
		return Backend.Reply.fail("Invalid token.");
	}
}
