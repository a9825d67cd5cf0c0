/*
 * Receives the outcome of the Facebook authorize dialog for a LoginRunnable and finishes its
 * result task. On completion it saves the session's token and expiry to the "facebook-session"
 * preferences that resume reads later. It then hands over to requestMe, which sets the user fields
 * and decides success.
 */
package app.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.social.facebook.FacebookDialogException;
import app.social.facebook.FacebookDialogListener;
import app.social.facebook.FacebookException;
import app.social.facebook.FacebookSession;
import dk.torlatro.android.PMActivity;

final class LoginListener implements FacebookDialogListener
{
    private LoginRunnable loginRunnable;

    LoginListener(LoginRunnable loginRunnable)
    {
        this.loginRunnable = loginRunnable;
    }

    public final void onCancel()
    {
        // Code 3 separates a cancelled dialog from the code 0 errors below, which pass the
        // exception's own message.
        loginRunnable.result.fail(3, "User cancelled login");
    }

    public final void onComplete(Bundle values)
    {
        FacebookSession temp = loginRunnable.loginTask.service.facebook;

        SharedPreferences settings = PMActivity.instance.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("access_token", temp.getAccessToken());
        editor.putLong("expires_in", temp.getExpiresIn());

        // commit writes synchronously, so the credentials are stored before the profile request;
        // they stay saved even if requestMe then fails.
        editor.commit();

        ActivityDispatcher.requestMe(loginRunnable.loginTask.service, loginRunnable.result);
    }

    public final void onError(FacebookDialogException e)
    {
        loginRunnable.result.fail(0, e.getMessage());
    }

    public final void onError(FacebookException e)
    {
        loginRunnable.result.fail(0, e.getMessage());
    }
}
