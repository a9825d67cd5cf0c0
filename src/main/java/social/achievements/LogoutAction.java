/*
 * Task handler behind AchievementManager.logout. It logs out each authenticated service in turn
 * and clears the current profile, and it fails only if the primary service's logout failed.
 */
package social.achievements;

import task.AsyncTask;
import task.TaskHandler;

public final class LogoutAction implements TaskHandler {
	
	private ServiceEntry[] services;
	
	public LogoutAction(ServiceEntry[] services) {
		this.services = services;
	}

	@Override
	public final void onTaskReady(AsyncTask t) {
		AsyncTask[] resumeTasks = new AsyncTask[this.services.length];
		AsyncTask resumeTask = null;
		for (int i = 0; i < this.services.length; i++) {
			if (this.services[i].socialService.isAuthenticated()) {				
				resumeTasks[i] = this.services[i].socialService.logout();				
				if (this.services[i].socialService == AchievementManager.primaryService) {
					// Only the primary service's logout result is kept for the outcome. The other
					// services' results are not checked.
					resumeTask = resumeTasks[i];
				}
				resumeTasks[i].complete();
			}
		}
		
		// Reset the current profile.
		AchievementManager.resetProfile();		
		
		// The profile was already reset above, even when this logout failed.
		if (resumeTask != null && !resumeTask.isSucceeded()) {
			t.fail(resumeTask.getResult(), resumeTask.getMessage());
			return;
		}
		
		t.succeed();
	}

}
