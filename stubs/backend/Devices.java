package backend;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The backend replacement's device endpoints: a toy's connection diagnostic (SEND_DIAGNOSTIC) and
 * the toy's pre-order notice (GET_NOTIFIED). Both are kept as they arrive.
 */
public final class Devices {

	/** Diagnostics received, as sent (Username, PhoneModel, OSVersion, AppVersion, ConnectionMessage, ConnectionStatus). */
	public static final List<JSONObject> DIAGNOSTICS = new CopyOnWriteArrayList<>();
	/** Pre-order notices received (Username, EmailAddress). */
	public static final List<JSONObject> PREORDERS = new CopyOnWriteArrayList<>();

	private Devices() {
	}

	static void register(Backend backend) {
		backend.route("adddiagnosticdata", request -> keep(request, DIAGNOSTICS));
		backend.route("signupgetnotified", request -> keep(request, PREORDERS));
	}

	private static Backend.Reply keep(Backend.Request request, List<JSONObject> into) throws Exception {
		if (Accounts.signedIn(request) == null) {
			return Accounts.invalidToken();
		}
		into.add(request.json());
		return Backend.Reply.ok();
	}
}
