/*
 * Runs on the UI thread, where LoginAction posts it, to start Facebook authorization with the
 * publish and offline permissions. Its LoginListener finishes the waiting task.
 */
package social.achievements;

import dk.torlatro.android.PMActivity;
import task.AsyncTask;

final class LoginRunnable implements Runnable {
	
	/**
	 * Package-visible so that LoginListener can reach both the service and the task.
	 */
	final LoginAction loginAction;
	final AsyncTask task;
	
	LoginRunnable(LoginAction loginAction, AsyncTask task) {
		this.loginAction = loginAction;
		this.task = task;
	}
	
	@Override
	public final void run()
	{
		String[] allPerms = new String[]{"publish_stream", "offline_access"};
		loginAction.service.facebook.authorize(PMActivity.instance, allPerms, new LoginListener(this));
	}
}
