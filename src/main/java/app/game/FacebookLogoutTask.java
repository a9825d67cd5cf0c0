/*
 * Clears the user id and name, which makes isLoggedIn false, wipes the saved session preferences
 * that FacebookResumeTask reads, and logs the session out. Exceptions in these steps are caught
 * and dropped, and the task is marked succeeded either way, so a logout dispatched by
 * ResetServicesTask reports success.
 */
package app.game;

import android.content.Context;
import android.content.SharedPreferences;

import dk.torlatro.android.PMActivity;

import app.task.Task;
import app.task.TaskCallback;

/** Logout runnable */
final class FacebookLogoutTask implements TaskCallback
{
    /** Parent object */
    private FacebookService facebook;

    /** Constructor */
    FacebookLogoutTask(FacebookService facebookService)
    {
        this.facebook = facebookService;
    }
    
    public final void onComplete(Task t)
    {
        try
        {
            // Reset user info
            facebook.userId=null;
            facebook.userName=null;
            
            // clear session out
            SharedPreferences.Editor editor = PMActivity.instance.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit();
            editor.clear();
            editor.commit();
    
            // Logout the facebook authenticator
            facebook.session.logout(PMActivity.instance);
        } 
        catch (Exception e2) {};
        
        t.markSucceeded();
    }
}
