/*
 * Signs the dispatcher out. It clears the stored user, wipes the facebook-session preferences so a
 * later resume finds no credentials, and logs out of Facebook.
 */
package app.social2;

import android.content.SharedPreferences;

import dk.torlatro.android.PMActivity;

import d.a.a.a.events.Task;
import d.a.a.a.events.TaskCallback;

final class LogoutAction implements TaskCallback
{
	private ResultDispatcher service;
	
	LogoutAction(ResultDispatcher service)
	{
		this.service = service;
	}
	
    @Override
    public final void onDone(Task task)
    {
		try 
		{
			// The user is cleared first, so isAuthenticated turns false even if a later step
			// throws. Any Exception is ignored and the task completes.
			this.service.userId = null;
			this.service.userName = null;

			SharedPreferences preferences = PMActivity.instance
	            .getSharedPreferences("facebook-session", 0);
			SharedPreferences.Editor editor = preferences.edit();
			editor.clear();
			editor.commit();
			
			service.facebook.logout(PMActivity.instance);
		}
		catch (Exception e)
		{
			
		}

		task.complete();
    }
}
