/*
 * Receives the result of the Facebook authorize dialog and finishes the login task. On completion
 * it saves the access token and expiry to the facebook-session preferences, which
 * ResumeSessionAction later reads. It then asks the API for the current user and caches the name
 * and id on FacebookService. A cancel fails with code 3, and every other failure uses code 0.
 */
package social.achievements;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import dk.torlatro.android.PMActivity;
import org.json.JSONException;
import org.json.JSONObject;
import java.io.IOException;
import social.achievements.facebook.DialogError;
import social.achievements.facebook.DialogListener;
import social.achievements.facebook.Facebook;
import social.achievements.facebook.FacebookError;
import task.AsyncTask;

final class LoginListener implements DialogListener {

	/** Reference to the task from which we came */
	private LoginRunnable runnable;
	
	LoginListener(LoginRunnable runnable) {
		this.runnable = runnable;
	}
	
	@Override
	public final void onCancel()
	{
		this.runnable.task.fail(3, "User cancelled login");
	}
	
	@Override
	public final void onComplete(Bundle values)
	{  	
		Facebook facebook = this.runnable.loginAction.service.facebook;
    	
    	// The token is stored before the user lookup, so a failed lookup still leaves saved
    	// credentials for a later resume.
    	SharedPreferences.Editor editor = PMActivity.instance.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit();
    	editor.putString("access_token", facebook.getAccessToken());
    	editor.putLong("expires_in", facebook.getAccessExpires());
    	editor.commit();		
		        		        
		String name;
		String id;				
		AsyncTask task = this.runnable.task;
		FacebookService service = this.runnable.loginAction.service;
		
		try {
			String response = service.facebook.request("me");
			if (response.equals("false")) {
				throw new FacebookError("request failed", (byte) 0);
			}
			// A bare true becomes an object with none of the expected keys, so it later fails at
			// getString("name") with a JSONException.
			if (response.equals("true")) {
				response = "{value : true}";
			}
			// The checks below run in a fixed order: a nested error object, then error_code with
			// error_msg, then error_code alone, error_msg and error_reason. The first match
			// decides the message.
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
				// The parsed code is discarded, so only the message reaches the task.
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
			service.userName = name;
			id = json.getString("id");
			// userId is written only after both fields were read, and a non-null userId is what
			// makes isAuthenticated true.
			service.userId = id;
			task.succeed();
			
		} catch (IOException e) {
			task.fail(0, "PMFacebookAuthenticator.requestMe(): IOException " + e);			
		} catch (JSONException e) {
			task.fail(0, "PMFacebookAuthenticator.requestMe(): JSONException " + e);
		} catch (FacebookError e) {
			task.fail(0, "PMFacebookAuthenticator.requestMe(): FacebookError " + e);
		}		
	}
	
	@Override
	public final void onError(DialogError error)
	{
		// Dialog and API errors both fail with code 0 and carry only the error's message.
		this.runnable.task.fail(0, error.getMessage());
	}

	@Override
	public final void onFacebookError(FacebookError e)
	{
		this.runnable.task.fail(0, e.getMessage());		
	}

}
