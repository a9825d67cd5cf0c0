/*
 * Task handler behind syncAchievements. Each service that is not logged in goes through its
 * interactive login. The task fails if the primary service's login failed, and otherwise
 * AchievementManager.syncServices runs.
 */
package social.achievements;

import task.AsyncTask;
import task.TaskHandler;

public final class SyncAction implements TaskHandler {

	private ServiceEntry[] services;
	
	public SyncAction(ServiceEntry[] services) {
		this.services = services;
	}

	@Override
	public final void onTaskReady(AsyncTask t) {
		AsyncTask resumeTask = null;
		for (int i = 0; i < this.services.length; i++) {
			if (!this.services[i].socialService.isAuthenticated()) {				
				AsyncTask loginTask = this.services[i].socialService.login();				
				if (this.services[i].socialService == AchievementManager.primaryService) {
					// Only the primary service's login result can fail the task.
					resumeTask = loginTask;
				}
				loginTask.complete();
			}
		}
		
		if (resumeTask != null && !resumeTask.isSucceeded()) {
			t.fail(resumeTask.getResult(), resumeTask.getMessage());
			return;
		}
		
		// This also runs when no login was needed, so the profile and friends are refreshed every
		// time.
		AchievementManager.syncServices(this.services);
		
		t.succeed();
	}

}
