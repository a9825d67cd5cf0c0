/*
 * Receives the result of the Facebook authorize dialog and finishes the login Task with it. On
 * success it saves the access token and expiry in the facebook-session preferences, which
 * ResumeSessionAction reads back. It then requests "me" and stores the returned name and id on the
 * ResultDispatcher, and the stored id is what makes isAuthenticated true. A cancel finishes the
 * Task with code 3, and the other failures it reports use code 0.
 */
package app.social2;

import android.content.SharedPreferences;
import android.os.Bundle;

import dk.torlatro.android.PMActivity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import d.a.a.a.events.Task;

import app.social2.facebook.DialogError;
import app.social2.facebook.DialogListener;
import app.social2.facebook.Facebook;
import app.social2.facebook.FacebookError;

final class FacebookLoginListener implements DialogListener
{
	private FacebookLoginRunnable runnable;
	
	FacebookLoginListener(FacebookLoginRunnable runnable)
	{
		this.runnable = runnable;
	}
	
    @Override
    public final void onCancel()
    {
    	// Code 3 is also what PublishListener uses when the user cancels.
    	runnable.result.finishWithError(3, "User cancelled login");
    }

    @Override
    public final void onComplete(Bundle values)
    {
    	// The chain runnable.task.service leads back to the dispatcher that started the login.
    	Facebook facebook = runnable.task.service.facebook;
    	
    	// Set up the session by saving the access token
		SharedPreferences.Editor editor = PMActivity.instance
            .getSharedPreferences("facebook-session", 0).edit();
		
        editor.putString("access_token", facebook.getAccessToken());
        editor.putLong("expires_in", facebook.getAccessExpires());
        
        // commit writes synchronously, so the token is stored even if the request below fails.
        editor.commit();

    	ResultDispatcher service = runnable.task.service;
    	Task task = runnable.result;
    	
        try 
        {
            String response = service.facebook.request("me");
            
            // A bare "false" body counts as a failed request.
            if (response.equals("false"))
            {
                throw new FacebookError("request failed", (byte) 0);
            }
            if (response.equals("true"))
            {
                // A bare "true" is wrapped so that it parses. It has no name key, so getString
                // below throws JSONException and the Task finishes with code 0.
                response = "{value : true}";
            }
            
            JSONObject json = null;
            
            json = new JSONObject(response);

            // The error shapes are checked in this order, and the first one present supplies the
            // FacebookError message. For example, {"error_code":"12","error_msg":"x"} fails with
            // message x.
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

            // Both fields are set only after every error check passes; setting userId is what
            // signs the dispatcher in.
            service.userName = json.getString("name");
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
        	// FacebookError is caught on its own so the message names its kind, always with code
        	// 0.
        	task.finishWithError(0, "PMFacebookAuthenticator.requestMe(): FacebookError " + e);
        }
    }

    @Override
    public final void onFacebookError(FacebookError e)
    {
    	runnable.result.finishWithError(0, e.getMessage());
    }

    @Override
    public final void onError(DialogError e)
    {
    	runnable.result.finishWithError(0, e.getMessage());
    }
}
