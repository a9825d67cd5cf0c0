/*
 * Logs the Facebook user out by dropping the cached identity, wiping the saved session preferences
 * and asking the client to log out, then reports success whatever failed along the way.
 */
package social.achievements;

import android.app.Activity;
import android.content.SharedPreferences;

import dk.torlatro.android.PMActivity;
import task.AsyncTask;
import task.TaskHandler;

final class ClearSessionAction implements TaskHandler {
	
	private FacebookService service;
	
	ClearSessionAction(FacebookService service) {
		this.service = service;
	}
	
	@Override
	public final void onTaskReady(AsyncTask t) {
		try {
			// Cleared first because isAuthenticated only tests userId, so the service reads as
			// logged out even if a later step throws.
			this.service.userId = null;
			this.service.userName = null;
			
			// These are the same facebook-session preferences that LoginListener writes and
			// ResumeSessionAction reads, so a later resume reads only the defaults.
			SharedPreferences.Editor editor = PMActivity.instance.getSharedPreferences("facebook-session", Activity.MODE_PRIVATE).edit();
			editor.clear();
			editor.commit();
			
			this.service.facebook.logout(PMActivity.instance);			
		} catch(Exception e) {
			// Doesn't matter!
		}
		// This runs after the catch, so logout always reports success.
		t.succeed();
	}
}
