package backend;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The backend replacement's call time and call logs. Call time is a credit: a new account has none
 * (Account.callSeconds 0), only tests give some, and a caller's reported call duration is taken off.
 */
public final class Calls {

	/** Each UPDATE_AVAILABLE_CALL_TIME as received, with the caller's "Nickname" added. */
	public static final List<JSONObject> TIME_USED = new CopyOnWriteArrayList<>();
	/** Each NEW_CALL_LOG (ContactUsername, CallDuration, CallRating, CallWithVideo), with "Nickname" added. */
	public static final List<JSONObject> CALL_LOGS = new CopyOnWriteArrayList<>();

	private Calls() {
	}

	static void register(Backend backend) {
		// GET /vibesvc.svc/getavailablecalltime: the signed-in account's call time in seconds.
		backend.route("getavailablecalltime", request -> {
			Accounts.Account account = Accounts.signedIn(request);
			if (account == null) {
				return Accounts.invalidToken();
			}
			if (!request.args.isEmpty()) {
				// The operation takes no path segments; another path is no endpoint.
				return Backend.Reply.status(404);
			}
			return Backend.Reply.json(new JSONObject().put("AvailableCallTime", account.callSeconds));
		});
		// POST /vibesvc.svc/updateavailablecalltime {CallDuration}: the caller used that many seconds.
		backend.route("updateavailablecalltime", request -> {
			Accounts.Account account = Accounts.signedIn(request);
			if (account == null) {
				return Accounts.invalidToken();
			}
			JSONObject used = request.json();
			synchronized (account) {
				account.callSeconds = Math.max(0, account.callSeconds - used.optInt("CallDuration", 0));
			}
			TIME_USED.add(used.put("Nickname", account.nickname));
			return Backend.Reply.ok();
		});
		// POST /vibesvc.svc/newcalllog {ContactUsername, CallDuration, CallRating, CallWithVideo}.
		backend.route("newcalllog", request -> {
			Accounts.Account account = Accounts.signedIn(request);
			if (account == null) {
				return Accounts.invalidToken();
			}
			CALL_LOGS.add(request.json().put("Nickname", account.nickname));
			return Backend.Reply.ok();
		});
	}
}
