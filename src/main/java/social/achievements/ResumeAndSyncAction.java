/*
 * Task handler behind resumeSession. It resumes each service that is not logged in, stops only
 * when the primary service's resume failed, and otherwise runs AchievementManager.syncServices to
 * load the profile and friends.
 */
package social.achievements;

import task.AsyncTask;
import task.TaskHandler;

public final class ResumeAndSyncAction implements TaskHandler {

	private ServiceEntry[] services;
	
	public ResumeAndSyncAction(ServiceEntry[] services) {
		this.services = services;
	}

	@Override
	public final void onTaskReady(AsyncTask t) {
		AsyncTask[] resumeTasks = new AsyncTask[this.services.length];
		AsyncTask resumeTask = null;
		for (int i = 0; i < this.services.length; i++) {
			if (!this.services[i].socialService.isAuthenticated()) {				
				resumeTasks[i] = this.services[i].socialService.resume();
				resumeTasks[i].complete();
				if (this.services[i].socialService == AchievementManager.primaryService) {
					// If the primary service was already logged in, this stays null and the sync
					// goes ahead.
					resumeTask = resumeTasks[i];
				}
			}
		}
		
		if (resumeTask != null && !resumeTask.isSucceeded()) {
			t.fail(resumeTask.getResult(), resumeTask.getMessage());
			return;
		}
		
		AchievementManager.syncServices(this.services);
		
		t.succeed();
	}

}
