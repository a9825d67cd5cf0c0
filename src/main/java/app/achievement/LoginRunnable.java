/*
 * Opens the sign-in dialog on the UI thread for a queued login job, asking for two permissions.
 * LoginCallback receives the dialog's outcome and finishes the same job.
 */
package app.achievement;

import app.jobs.Job;
import social.facebook.FacebookHelper;
import dk.torlatro.android.PMActivity;

final class LoginRunnable implements Runnable {
	final LoginTask task;
	final Job job;
	
	public final void run()
	{
		String permissions[] = new String[2];
		permissions[0] = "publish_stream";
		permissions[1] = "offline_access";
		FacebookHelper.authorize(PMActivity.instance, permissions, new LoginCallback(this));
	}
	  
	LoginRunnable(LoginTask task, Job job)
	{
		this.task = task;
		this.job = job;
	}
}
