/*
 * Receives the outcome of the authorization dialog that FacebookLoginRunnable opens, and finishes
 * that runnable's task, which FacebookLoginAction is blocked waiting on. A cancel, a dialog error
 * or a service error fails the task. On completion the session token and expiry are saved to
 * private preferences. A request for the current user then fills in the service's name and id, and
 * the id is what makes isLoggedIn return true.
 */
package app.game;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import dk.torlatro.android.PMActivity;

import app.game.facebook.DialogError;
import app.game.facebook.DialogListener;
import app.game.facebook.FacebookError;
import app.game.facebook.FacebookSession;
import app.task.Task;

/** FacebookLoginListener */
final class FacebookLoginListener implements DialogListener
{
    private FacebookLoginRunnable loginTask;
    
    FacebookLoginListener(FacebookLoginRunnable p_runnable)
    {
        loginTask = p_runnable;
    }
    
    public final void onCancel()
    {
        // Code 3 keeps a user cancel apart from the code 0 used for errors.
        loginTask.callback.fail(3, "User cancelled login");
    }

    public final void onDialogError(DialogError p_error)
    {
        loginTask.callback.fail(0, p_error.getMessage());
    }

    public final void onFacebookError(FacebookError p_error)
    {
        loginTask.callback.fail(0, p_error.getMessage());
    }

    public final void onComplete(Bundle p_bundle)
    {
        // Save facebook session
        FacebookSession session = loginTask.parent.facebook.session;
        // This uses the same preferences name and keys that FacebookResumeTask reads and
        // FacebookLogoutTask clears. commit writes synchronously, so the values are stored before
        // the profile request runs.
        SharedPreferences.Editor editor = PMActivity.instance.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit();
        editor.putString("access_token", session.getAccessToken());
        editor.putLong("expires_in", session.getExpiresIn());
        editor.commit();

        // Authentication success
        // Get user name
        FacebookService facebook = loginTask.parent.facebook;
        Task callback = loginTask.callback;

        // Do the actual call
        try
        {
            // Make request
            String response = facebook.session.request("me");
            // A literal false throws. A literal true becomes an object with no name field, so
            // getString below throws JSONException and the task fails.
            if (response.equals("false"))
                throw new FacebookError("request failed", (byte) 0);
            if (response.equals("true"))
                response = "{value : true}";
            JSONObject json = new JSONObject(response);

            // Handle possible errors
            if (json.has("error"))
            {
                // Error shapes are checked from the nested error object down to a bare
                // error_reason, and each one throws a FacebookError that is caught below.
                JSONObject errorResponse;
                errorResponse = json.getJSONObject("error");
                String errorMessage = errorResponse.getString("message");
                String errorType = errorResponse.getString("type");
                throw new FacebookError(errorMessage);
            }
            if (json.has("error_code") && json.has("error_msg"))
            {
                String errorMessage = json.getString("error_msg");
                int errorCode = Integer.parseInt(json.getString("error_code"));
                throw new FacebookError(errorMessage);
            }
            if (json.has("error_code"))
            {
                int errorCode = Integer.parseInt(json.getString("error_code"));
                throw new FacebookError("request failed");
            }
            if (json.has("error_msg"))
            {
                throw new FacebookError(json.getString("error_msg"), (byte) 0);
            }
            if (json.has("error_reason"))
            {
                throw new FacebookError(json.getString("error_reason"), (byte) 0);
            }

            // Success so capture the user's name and id
            facebook.userName = json.getString("name");
            // The id is written last, and isLoggedIn tests only the id, so the user counts as
            // logged in only once both fields are filled.
            facebook.userId = json.getString("id");

            // Tell the parent that we're done
            callback.markSucceeded();
        }
        catch (IOException ioe)
        {
            // Every failure uses code 0 with a prefixed message and leaves userId unset here, so
            // the token stays saved while the service still reports not logged in.
            callback.fail(0, "PMFacebookAuthenticator.requestMe(): IOException " + ioe);
        }
        catch (JSONException je)
        {
            callback.fail(0, "PMFacebookAuthenticator.requestMe(): JSONException " + je);
        }
        catch (FacebookError e)
        {
            callback.fail(0, "PMFacebookAuthenticator.requestMe(): FacebookError " + e);
        }
    }
}
