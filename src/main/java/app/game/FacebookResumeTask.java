/*
 * Restores a session from the token and expiry that FacebookLoginListener saved in private
 * preferences, then confirms it by requesting the current user's profile. A valid profile reply
 * fills in the service's name and id, which makes isLoggedIn true, and marks the task succeeded.
 * Error replies and exceptions fail the task with code 0. LoadAchievementsTask dispatches this for
 * each service that is not yet logged in, and stops if the primary service's resume fails.
 */
package app.game;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.content.SharedPreferences;

import dk.torlatro.android.PMActivity;

import app.game.facebook.FacebookError;
import app.game.facebook.FacebookSession;
import app.task.Task;
import app.task.TaskCallback;

/** Resume runnable */
final class FacebookResumeTask implements TaskCallback
{
    /** Parent object */
    private FacebookService facebook;

    /** Constructor */
    FacebookResumeTask(FacebookService facebookService)
    {
        this.facebook = facebookService;
    }
    
    public final void onComplete(Task t)
    {
        FacebookSession session = facebook.session;
        SharedPreferences savedSession = PMActivity.instance.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
        // Missing keys give a null token and a zero expiry. The session is loaded either way, and
        // isSessionValid below decides whether there is anything to resume.
        session.setAccessToken(savedSession.getString("access_token", null));
        session.setExpiresIn(savedSession.getLong("expires_in", 0));

        // TEST FOR SOME SAVED CREDENTIALS
        if (session.isSessionValid())
        {
            // Do the actual call
            try
            {
                // Make request
                String response = facebook.session.request("me");
                // A literal false throws. A literal true becomes an object without a name field,
                // so getString below throws JSONException and the task fails.
                if (response.equals("false"))
                    throw new FacebookError("request failed", (byte) 0);
                if (response.equals("true"))
                    response = "{value : true}";
                JSONObject json = new JSONObject(response);

                // Handle possible errors
                if (json.has("error"))
                {
                    // Error shapes are tested from the nested error object down to a bare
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
                // As in login, the id is written last, and isLoggedIn depends on the id alone.
                facebook.userId = json.getString("id");

                // Tell the parent that we're done
                t.markSucceeded();
            }
            catch (IOException ioe)
            {
                t.fail(0, "PMFacebookAuthenticator.requestMe(): IOException " + ioe);
            }
            catch (JSONException je)
            {
                t.fail(0, "PMFacebookAuthenticator.requestMe(): JSONException " + je);
            }
            catch (FacebookError e)
            {
                t.fail(0, "PMFacebookAuthenticator.requestMe(): FacebookError " + e);
            }
        }
        else
        {
            // Code 4 keeps "nothing saved" apart from request failures, which use 0.
            // LoadAchievementsTask passes this code on when the primary service is the one
            // resuming.
            t.fail(4, "Unable to resume, no credentials saved.");
        }
    }
}
