package social.achievements;

import dk.torlatro.android.PMActivity;
import task.AsyncTask;
import task.TaskHandler;

final class LoginAction implements TaskHandler {
	
	final FacebookService service;
	
	LoginAction(FacebookService service) {
		this.service = service;
	}
	
	/**
	 * The dialog runs on the UI thread. This handler then waits until the listener succeeds or
	 * fails the task.
	 */
	@Override
	public final void onTaskReady(AsyncTask t) {
		// Get the facebook instance up and running.
		PMActivity.instance.runOnUiThread(new LoginRunnable(this, t));

		// Block until that thing is done.
		t.awaitCompletion();
	}			
}
