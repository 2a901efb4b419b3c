package backend;

import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The backend replacement's fantasy endpoints (likes). */
public final class Fantasies {

	/** Who likes each fantasy: identifier → lower-cased nicknames. */
	public static final Map<String, Set<String>> LIKES = new ConcurrentHashMap<>();

	private Fantasies() {
	}

	static void register(Backend backend) {
		// GET loveFantasyItem/<identifier>: toggles the signed-in user's like; Type 1 = now liked, 0 = not.
		backend.route("loveFantasyItem", request -> {
			Accounts.Account account = Accounts.signedIn(request);
			if (account == null) {
				return Accounts.invalidToken();
			}
			if (request.args.isEmpty() || request.args.get(0).trim().isEmpty()) {
				return Backend.Reply.fail("Unknown fantasy.");
			}
			Set<String> likes = LIKES.computeIfAbsent(request.args.get(0), id -> ConcurrentHashMap.newKeySet());
			String nick = account.nickname.toLowerCase(Locale.ROOT);
			boolean liked = likes.add(nick) || !likes.remove(nick);
			return Backend.Reply.json(new JSONObject().put("Type", liked ? 1 : 0));
		});
	}
}
