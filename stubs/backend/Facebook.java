package backend;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Facebook's sign-in server (graph.facebook.com and its login dialog), which can't be had here.
 * signIn answers the login request that the real Facebook SDK started, as Facebook's login activity would
 * after the person signed in; the Graph "me" request is then answered on the backend replacement's server
 * from that person's data. The SDK itself is the real one.
 */
public final class Facebook {

	/** Facebook user data by access token, and by Facebook id. */
	private static final Map<String, JSONObject> BY_TOKEN = new ConcurrentHashMap<>();
	private static final Map<String, JSONObject> BY_ID = new ConcurrentHashMap<>();

	private Facebook() {
	}

	static void register(Backend backend) {
		// GET https://graph.facebook.com/v3.2/me?fields=...&access_token=...: the operation is the version.
		backend.route("v3.2", r -> {
			JSONObject user = BY_TOKEN.get(String.valueOf(r.query.get("access_token")));
			if (user == null || r.args.size() != 1 || !r.args.get(0).equals("me")) {
				return Backend.Reply.json(new JSONObject().put("error", new JSONObject()
						.put("message", "Invalid OAuth access token.").put("type", "OAuthException").put("code", 190)));
			}
			return Backend.Reply.json(new JSONObject(user.toString()));
		});
	}

	static JSONObject user(String facebookId) {
		return BY_ID.get(facebookId);
	}

	/**
	 * Signs a Facebook user in for the login request the SDK started (the intent it gave to FacebookActivity)
	 * and returns the result data that FacebookActivity hands back with RESULT_OK.
	 */
	public static Intent signIn(Intent loginRequest, String facebookId, String name, String email, String gender) throws Exception {
		String token = "fb" + UUID.randomUUID().toString().replace("-", "");
		JSONObject user = new JSONObject().put("id", facebookId).put("name", name).put("email", email)
				.put("gender", gender).put("first_name", name).put("last_name", "").put("locale", "en_US").put("timezone", 0);
		BY_TOKEN.put(token, user);
		BY_ID.put(facebookId, user);

		Parcelable request = loginRequest.getBundleExtra("com.facebook.LoginFragment:Request")
				.getParcelable("request");
		Date expires = new Date(System.currentTimeMillis() + Accounts.TOKEN_LIFE);
		AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), facebookId,
				Arrays.asList("email", "public_profile"), Collections.<String>emptyList(), AccessTokenSource.WEB_VIEW,
				expires, new Date(), expires);
		// LoginClient.Result as FacebookActivity parcels it: code, token, error message and code, request, two maps.
		Parcel parcel = Parcel.obtain();
		parcel.writeString("SUCCESS");
		parcel.writeParcelable(accessToken, 0);
		parcel.writeString(null);
		parcel.writeString(null);
		parcel.writeParcelable(request, 0);
		parcel.writeInt(-1);
		parcel.writeInt(-1);
		parcel.setDataPosition(0);
		Parcelable.Creator<?> creator = (Parcelable.Creator<?>) Class.forName("com.facebook.login.LoginClient$Result")
				.getField("CREATOR").get(null);
		Parcelable result = (Parcelable) creator.createFromParcel(parcel);
		parcel.recycle();
		return new Intent().putExtra("com.facebook.LoginFragment:Result", result);
	}
}
