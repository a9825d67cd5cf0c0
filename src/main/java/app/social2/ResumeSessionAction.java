/*
 * Restores a Facebook session from the token and expiry that login saved in the facebook-session
 * preferences. It confirms the session by requesting "me" and storing the user's name and id on
 * the dispatcher. An invalid session finishes with code 4, and request, parse or Facebook errors
 * finish with code 0.
 */
package app.social2;

import android.content.SharedPreferences;

import dk.torlatro.android.PMActivity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import d.a.a.a.events.Task;
import d.a.a.a.events.TaskCallback;

import app.social2.facebook.Facebook;
import app.social2.facebook.FacebookError;

final class ResumeSessionAction implements TaskCallback
{
	private ResultDispatcher service;
	
	ResumeSessionAction(ResultDispatcher service)
	{
		this.service = service;
	}
	
	@Override
	public final void onDone(Task task)
	{
		// Restore session

		Facebook facebook = service.facebook;
		
		SharedPreferences savedSession = PMActivity.instance
	        .getSharedPreferences("facebook-session", 0);
	    // The defaults null and 0 apply when nothing was saved or after logout cleared the
	    // preferences; isSessionValid then decides.
	    String accessToken = savedSession.getString("access_token", null);
	    long expires = savedSession.getLong("expires_in", 0);
	    facebook.setAccessToken(accessToken);
	    facebook.setAccessExpires(expires);
	    
	    boolean success = facebook.isSessionValid(); 
	    
	    // A network request is made only for a session the client reports as valid.
	    if (success)
	    {
			try 
	        {
	            String response = service.facebook.request("me");

	            if (response.equals("false"))
	            {
	                throw new FacebookError("request failed", (byte) 0);
	            }
	            if (response.equals("true"))
	            {
	                // As in login, a bare true parses but has no name key, so getString below
	                // throws JSONException.
	                response = "{value : true}";
	            }
	            
	            JSONObject json = null;
	            
	            json = new JSONObject(response);

	            // The first error shape present supplies the message of the thrown FacebookError.
	            if (json.has("error"))
	            {
	                JSONObject json_error = json.getJSONObject("error");
	                String message = json_error.getString("message");
	                json_error.getString("type");
	                throw new FacebookError(message);
	            }
	            else if (json.has("error_code") && json.has("error_msg"))
	            {
	                String message = json.getString("error_msg");
	                Integer.parseInt(json.getString("error_code"));
	                throw new FacebookError(message);
	            }
	            else if (json.has("error_code"))
	            {
	                Integer.parseInt(json.getString("error_code"));
	                throw new FacebookError("request failed");
	            }
	            else if (json.has("error_msg"))
	            {
	                throw new FacebookError(json.getString("error_msg"), (byte) 0);
	            }
	            else if (json.has("error_reason"))
	            {
	                throw new FacebookError(json.getString("error_reason"), (byte) 0);
	            }

	            service.userName = json.getString("name");
	            // Setting userId is what makes isAuthenticated true, and it happens only after all
	            // error checks pass.
	            service.userId = json.getString("id");
	            task.complete();
	        }
	        catch (IOException e)
	        {
	        	task.finishWithError(0, "PMFacebookAuthenticator.requestMe(): IOException " + e);
	        }
	        catch (JSONException e)
	        {
	        	task.finishWithError(0, "PMFacebookAuthenticator.requestMe(): JSONException " + e);
	        }
	        catch (FacebookError e)
	        {
	        	task.finishWithError(0, "PMFacebookAuthenticator.requestMe(): FacebookError " + e);
	        }
	    }
	    else
	    {
	    	task.finishWithError(4, "Unable to resume, no credentials saved.");
	    }
	}
}
