package backend;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The backend replacement's accounts, and the account, profile and settings endpoints. */
public final class Accounts {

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
	}

	/** By lower-cased nickname. */
	public static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();

	private Accounts() {
	}

	static void register(Backend backend) {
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
