/*
 * Opens the Facebook authorize dialog for the login Task. It runs on the UI thread, where
 * FacebookLoginAction posts it.
 */
package app.social2;

import dk.torlatro.android.PMActivity;

import d.a.a.a.events.Task;

final class FacebookLoginRunnable implements Runnable
{
	final FacebookLoginAction task;
	final Task result;
	
	FacebookLoginRunnable(FacebookLoginAction task, Task result)
	{
		this.task = task;
		this.result = result;
	}
	
	@Override
	public final void run()
	{
		String[] permissions = { "publish_stream", "offline_access" };
		
		// The listener receives this runnable so it can reach both the Task to finish and the
		// dispatcher to update.
		task.service.facebook.authorize(
    			PMActivity.instance,
    			permissions,
    			new FacebookLoginListener(this));
	}
}
