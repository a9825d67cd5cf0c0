/*
 * Restores a previous sign-in without a dialog. It loads the access token and expiry that
 * LoginCallback saved under the facebook-session preferences into the shared session. If the
 * session reports valid, it fetches the user's own profile and sets the manager's name and id.
 * Reply handling matches LoginCallback, so the same error keys fail the job with code 0. When the
 * session is not valid, the job fails with code 4 and no request is made.
 */
package app.achievement;

import android.content.SharedPreferences;

import app.achievement.facebook.FacebookException;
import app.achievement.facebook.FacebookSession;
import app.jobs.CompletionListener;
import app.jobs.Job;
import dk.torlatro.android.PMActivity;
import java.io.IOException;
import org.json.JSONException;
import org.json.JSONObject;

final class ResumeTask implements CompletionListener {
	private FacebookManager manager;
  
	public final void onComplete(Job job)
	{
		FacebookSession s = manager.session;

		SharedPreferences prefs = PMActivity.instance.getSharedPreferences("facebook-session", 0);
		// Missing preferences load a null token and an expiry of 0; isSessionValid decides whether
		// that counts as valid.
		s.setAccessToken(prefs.getString("access_token", null));
		s.setExpiresIn(prefs.getLong("expires_in", 0L));

		if (s.isSessionValid()) {
			try
			{
				String response = manager.session.request("me");
			    if (response.equals("false")) {
			    	throw new FacebookException("request failed", (byte) 0);
			    }

			    // A literal true becomes an object without a name, so getString below throws and
			    // the job fails with a JSONException message.
			    if (response.equals("true")) {
			    	response = "{value : true}";
			    }
	    	    JSONObject json = new JSONObject(response);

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
	    
	    	    // The name is written before the id, so a reply lacking id leaves the new name
	    	    // beside the previous userId.
	    	    manager.userName = json.getString("name");
	    	    manager.userId = json.getString("id");

	    	    job.succeed();
			}
			catch (IOException e)
			{
				job.fail(0, new StringBuilder().append("PMFacebookAuthenticator.requestMe(): IOException ").append(e).toString());
			}
			catch (JSONException e) {
				job.fail(0, new StringBuilder().append("PMFacebookAuthenticator.requestMe(): JSONException ").append(e).toString());
			}
			catch (FacebookException e) {
				job.fail(0, new StringBuilder().append("PMFacebookAuthenticator.requestMe(): FacebookError ").append(e).toString());
			}
        }
		else
		  job.fail(4, "Unable to resume, no credentials saved.");
	}

	ResumeTask(FacebookManager manager)
	{
		this.manager = manager;
	}
}
