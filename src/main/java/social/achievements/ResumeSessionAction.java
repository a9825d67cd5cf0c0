/*
 * Restores a Facebook session from the access token and expiry saved in the facebook-session
 * preferences. It then confirms the session by asking the API for the current user and caches the
 * name and id on FacebookService. Without a valid session it fails with code 4, and lookup
 * failures fail with code 0.
 */
package social.achievements;

import android.app.Activity;
import android.content.SharedPreferences;

import dk.torlatro.android.PMActivity;
import org.json.JSONException;
import org.json.JSONObject;
import java.io.IOException;
import social.achievements.facebook.Facebook;
import social.achievements.facebook.FacebookError;
import task.AsyncTask;
import task.TaskHandler;

final class ResumeSessionAction implements TaskHandler {
	
	private FacebookService service;
	
	ResumeSessionAction(FacebookService service) {
		this.service = service;
	}
	
	@Override
	public final void onTaskReady(AsyncTask t) {
		String name;
		String id;
		
		Facebook facebook = this.service.facebook;
		SharedPreferences prefs = PMActivity.instance.getSharedPreferences("facebook-session", Activity.MODE_PRIVATE);
		// Missing entries, as after ClearSessionAction wipes the preferences, give null and 0, and
		// the client's isSessionValid decides what that means.
		facebook.setAccessToken(prefs.getString("access_token", null));
		facebook.setAccessExpires(prefs.getLong("expires_in", 0));
		
		// If we have a session
		if (facebook.isSessionValid()) {
		
			try {
				String response = this.service.facebook.request("me");
				if (response.equals("false")) {
					throw new FacebookError("request failed", (byte) 0);
				}
				if (response.equals("true")) {
					response = "{value : true}";
				}
				// The error checks match LoginListener: a nested error object, then error_code
				// with error_msg, then error_code alone, error_msg and error_reason, tested in
				// that order.
				JSONObject json = new JSONObject(response);
				
				// Handles the error response
				if (json.has("error")) {
					JSONObject json_error = json.getJSONObject("error");
					String message = json_error.getString("message");
					json_error.getString("type");
					throw new FacebookError(message);
				}
				
				// Handles the error response
				if (json.has("error_code") && json.has("error_msg")) {
					String message = json.getString("error_msg");
					Integer.parseInt(json.getString("error_code"));
					throw new FacebookError(message);
				}
				
				// Handles the rest API's error response
				if (json.has("error_code")) {
					Integer.parseInt(json.getString("error_code"));
					throw new FacebookError("request failed");
				}
				
				if (json.has("error_msg")) {
					throw new FacebookError(json.getString("error_msg"), (byte) 0);
				}
				
				if (json.has("error_reason")) {
					throw new FacebookError(json.getString("error_reason"), (byte) 0);
				}
				
				name = json.getString("name");
				this.service.userName = name;
				id = json.getString("id");
				// Setting userId is what makes isAuthenticated true, so the service counts as
				// logged in only after both fields were read.
				this.service.userId = id;
				t.succeed();
				
			} catch (IOException e) {
				t.fail(0, "PMFacebookAuthenticator.requestMe(): IOException " + e);			
			} catch (JSONException e) {
				t.fail(0, "PMFacebookAuthenticator.requestMe(): JSONException " + e);
			} catch (FacebookError e) {
				t.fail(0, "PMFacebookAuthenticator.requestMe(): FacebookError " + e);
			}
		}
		else {
			// Code 4 means there is no session to resume. ResumeAndSyncAction passes it on only
			// when this is the primary service.
			t.fail(4, "Unable to resume, no credentials saved.");
		}
	}
}
