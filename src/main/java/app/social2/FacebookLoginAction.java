/*
 * Runs as the callback of a login Task. It hands the Facebook authorize dialog to the UI thread,
 * then waits on that same Task, which the dialog's listener finishes.
 */
package app.social2;

import dk.torlatro.android.PMActivity;

import d.a.a.a.events.Task;
import d.a.a.a.events.TaskCallback;

final class FacebookLoginAction implements TaskCallback
{
	final ResultDispatcher service;
	
	FacebookLoginAction(ResultDispatcher service)
	{
		this.service = service;
	}
	
    @Override
    public final void onDone(Task task)
    {
    	PMActivity.instance.runOnUiThread(new FacebookLoginRunnable(
    			this,
    			task));
    	task.waitUntilFinished();
    }
}
