/*
 * Stand-in for the old social sign-in SDK's session (sign-in dialog, access token, graph requests
 * and feed dialog), which the build does not have. It uses no network: a test or the start adds
 * the accounts with addUser and names in dialogUser the account that the sign-in dialog signs in
 * (none: the user cancels that dialog and the feed dialog); each feed post is kept in posts.
 */
package app.game.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSession {

	private static final Map<String, String> names = new HashMap<String, String>();
	private static final Map<String, String[]> friends = new HashMap<String, String[]>();

	/** The account that the sign-in dialog signs in; null makes the user cancel either dialog. */
	public static volatile String dialogUser;

	/** The parameters of every feed post made through the dialog, oldest first. */
	public static final List<Bundle> posts = Collections.synchronizedList(new ArrayList<Bundle>());

	private String accessToken;
	private long expiresIn;

	public FacebookSession(String appId) {
	}

	public static synchronized void addUser(String id, String name, String... friendIds) {
		names.put(id, name);
		friends.put(id, friendIds);
	}

	private static synchronized String userOf(String token) {
		if (token == null || !token.startsWith("token-")) {
			return null;
		}
		String id = token.substring(6);
		return names.containsKey(id) ? id : null;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		String id = dialogUser;
		if (id == null) {
			listener.onCancel();
			return;
		}
		accessToken = "token-" + id;
		expiresIn = 0;
		listener.onComplete(new Bundle());
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		// The dialog answers at once, without another activity, so no result is waited for.
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getExpiresIn() {
		return expiresIn;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setExpiresIn(long expires) {
		expiresIn = expires;
	}

	/** A token that never expires has 0 as its expiry time. */
	public boolean isSessionValid() {
		return accessToken != null && (expiresIn == 0 || System.currentTimeMillis() < expiresIn);
	}

	public void logout(Context context) {
		accessToken = null;
		expiresIn = 0;
	}

	public String request(String graphPath) throws IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	/** Answers "me" with the signed-in account and an FQL query with its friends. */
	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
		String id = userOf(accessToken);
		try {
			if (id == null) {
				JSONObject error = new JSONObject().put("message", "Invalid access token").put("type", "OAuthException");
				return new JSONObject().put("error", error).toString();
			}
			if ("me".equals(graphPath)) {
				return new JSONObject().put("id", id).put("name", names.get(id)).toString();
			}
			if ("fql.query".equals(parameters.getString("method"))) {
				JSONArray rows = new JSONArray();
				synchronized (FacebookSession.class) {
					for (String friend : friends.get(id)) {
						if (names.containsKey(friend)) {
							rows.put(new JSONObject().put("uid", friend).put("name", names.get(friend)));
						}
					}
				}
				return rows.toString();
			}
			return "false";
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		if (userOf(accessToken) == null) {
			listener.onFacebookError(new FacebookError("Not signed in"));
			return;
		}
		if (dialogUser == null) {
			listener.onCancel();
			return;
		}
		posts.add(parameters);
		listener.onComplete(parameters);
	}
}
