/*
 * Receives the outcome of the sign-in dialog started by LoginRunnable and finishes that runnable's
 * job. On success it first saves the session's access token and expiry under the facebook-session
 * preferences, the same keys ResumeTask reads back. It then fetches the user's own profile and
 * stores its name and id on the manager, which is what makes isAuthenticated true. Dialog errors
 * and provider errors fail the job with code 0, and cancellation fails it with code 3.
 */
package app.achievement;

import android.content.SharedPreferences;
import android.os.Bundle;

import app.achievement.facebook.DialogException;
import app.achievement.facebook.DialogListener;
import app.achievement.facebook.FacebookException;
import app.achievement.facebook.FacebookSession;
import dk.torlatro.android.PMActivity;
import java.io.IOException;
import org.json.JSONException;
import org.json.JSONObject;

final class LoginCallback implements DialogListener {
	private LoginRunnable runnable;
	  
	public final void onComplete(Bundle values)
	{
		FacebookSession s = runnable.task.manager.session;

		SharedPreferences prefs = PMActivity.instance.getSharedPreferences("facebook-session", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("access_token", s.getAccessToken());
		editor.putLong("expires_in", s.getExpiresIn());
		// The credentials are saved before the profile request, so they stay stored even if that
		// request fails and a later resume can still try them.
		editor.commit();
	    try
    	{
    		String response = runnable.task.manager.session.request("me");
		    // A literal false reply fails the job. A literal true is wrapped as an object so
		    // JSONObject can parse it, but it then fails on the missing name.
		    if (response.equals("false")) {
		    	throw new FacebookException("request failed", (byte) 0);
		    }

    	    if (response.equals("true")) {
    	    	response = "{value : true}";
    	    }
    	    JSONObject json = new JSONObject(response);

    	    // Any of these error keys fails the job with the message it carries; a reply with none
    	    // of them is taken as the profile.
    	    if (json.has("error")) {
    	      JSONObject error = json.getJSONObject("error");
    	      String msg = error.getString("message");
    	      String type = error.getString("type");

    	      throw new FacebookException(msg);
    	    }
    	    if ((json.has("error_code")) && (json.has("error_msg"))) {
    	      String msg = json.getString("error_msg");
    	      int code = Integer.parseInt(json.getString("error_code"));

    	      throw new FacebookException(msg);
    	    }
    	    if (json.has("error_code")) {
    	      int code = Integer.parseInt(json.getString("error_code"));
    	      throw new FacebookException("request failed");
    	    }
    	    if (json.has("error_msg")) {
    	      String error = json.getString("error_msg");
    	      throw new FacebookException(error, (byte) 0);
    	    }
    	    if (json.has("error_reason")) {
    	      String error = json.getString("error_reason");
    	      throw new FacebookException(error, (byte) 0);
    	    }

    	    // userId is what isAuthenticated checks. If the reply lacks id, the name is already
    	    // written but userId keeps its old value and the job fails with a JSONException
    	    // message.
    	    runnable.task.manager.userName = json.getString("name");
    	    runnable.task.manager.userId = json.getString("id");

    	    runnable.job.succeed();
    	}
	    catch (IOException e)
	    {
	    	runnable.job.fail(0, new StringBuilder().append("PMFacebookAuthenticator.requestMe(): IOException ").append(e).toString());
	    }
	    catch (JSONException e) {
	    	runnable.job.fail(0, new StringBuilder().append("PMFacebookAuthenticator.requestMe(): JSONException ").append(e).toString());
	    }
	    catch (FacebookException e) {
	    	runnable.job.fail(0, new StringBuilder().append("PMFacebookAuthenticator.requestMe(): FacebookError ").append(e).toString());
	    }
	}

  public final void onDialogError(DialogException e)
  {
    runnable.job.fail(0, e.getMessage());
  }

  public final void onCancel()
  {
    // Code 3 marks a user cancel, distinct from the code 0 used for errors.
    runnable.job.fail(3, "User cancelled login");
  }

  public final void onFacebookError(FacebookException e)
  {
    runnable.job.fail(0, e.getMessage());
  }

  LoginCallback(LoginRunnable runnable)
  {
    this.runnable = runnable;
  }
}
