/*
 * Hands out sign-in, resume, sign-out and friend-list jobs, all queued on one dispatcher and each
 * carrying a task that does the work when the job runs. Those tasks reach back into this object:
 * they share its session, and the login, resume and logout tasks set or clear userId and userName.
 * Signed-in state is read from userId alone.
 */
package app.achievement;

import app.achievement.facebook.FacebookConfig;
import app.achievement.facebook.FacebookSession;
import app.jobs.AsyncDispatcher;
import app.jobs.Job;
import app.jobs.ObjectJob;

public final class FacebookManager implements GameService, FriendsSource {

	/**
	 * PublishProvider also queues its jobs here, so publishing runs on the same dispatcher as
	 * sign-in.
	 */
	public AsyncDispatcher taskQueue;
	String userId;
	String userName;
	public FacebookSession session;

	public FacebookManager() {
		super();
		taskQueue = new AsyncDispatcher();
		session = new FacebookSession("YOUR_FACEBOOK_APP_ID");
		// created only for the side effects of its constructor
		new FacebookConfig((byte) 0);
	}

	public final Job authenticate() {
		Job job = new Job();

		job.setDispatcher(taskQueue);
		job.setListener(new LoginTask(this));

		return job;
	}

	public final Job signIn() {
		Job job = new Job();

		job.setDispatcher(taskQueue);
		job.setListener(new ResumeTask(this));

		return job;
	}

	public final Job signOut() {
		Job job = new Job();
		job.setDispatcher(taskQueue);
		job.setListener(new LogoutTask(this));
		return job;
	}

	public final boolean isAuthenticated() {
		return userId != null;
	}

	/**
	 * Returns the signed-in user's id, and getErrorMessage returns the name; both are null before
	 * any sign-in and after sign-out.
	 */
	public final String getErrorTitle() {
		return userId;
	}

	public final String getErrorMessage() {
		return userName;
	}

	public final ObjectJob getFriends(){
		ObjectJob j = new ObjectJob();

		j.setDispatcher(taskQueue);
		j.setListener(new FriendsTask(this));

		return j;
	}

}
