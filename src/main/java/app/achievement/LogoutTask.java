/*
 * Signs out by clearing the manager's user fields, wiping the saved facebook-session preferences
 * and logging the session out. The job succeeds even if any of these steps throws.
 */
package app.achievement;

import android.content.SharedPreferences;

import app.jobs.CompletionListener;
import app.jobs.Job;
import dk.torlatro.android.PMActivity;

final class LogoutTask implements CompletionListener {
	private FacebookManager manager;  
	
	public final void onComplete(Job job) {
	    try
	    {
	      // The user fields are cleared first, so isAuthenticated is already false even if a later
	      // step throws.
	      manager.userId = null;
	      manager.userName = null;
	      
		  SharedPreferences prefs = PMActivity.instance.getSharedPreferences("facebook-session", 0);
		  SharedPreferences.Editor editor = prefs.edit();
		  editor.clear();
		  editor.commit();
	 
	      manager.session.logout(PMActivity.instance);
		}
		catch (Exception ignored) {
		}
	    job.succeed();
	}

	LogoutTask(FacebookManager inst) {
		this.manager = inst;
	}
}
