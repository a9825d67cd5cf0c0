/*
 * Task handler behind recordProgress. It records a new score value on the profile, submits it to
 * each authenticated service that has a leaderboard, waits for those submissions and then saves
 * the profiles.
 */
package social.achievements;

import task.AsyncTask;
import task.TaskHandler;

public final class ProgressAction implements TaskHandler {
	
	private Score achievement;
	private ServiceEntry[] services;
	private long progress;
	
	public ProgressAction(ServiceEntry[] services, Score achievement, long progress) {
		this.achievement = achievement;
		this.progress = progress;
		this.services = services;
	}

	@Override
	public final void onTaskReady(AsyncTask t) {
		// A value the score already holds ends the task at once, with no submission and no save.
		if (achievement.isRecorded(progress)) {
			// Already recorded, nothing to report.
			t.succeed();
			return;
		}
		
		achievement.recordValue(progress);
		
		AsyncTask[] scoreTasks = new AsyncTask[this.services.length];
		for (int i = 0; i < this.services.length; i++) {
			if (this.services[i].leaderboardService != null && this.services[i].socialService.isAuthenticated()) {				
				scoreTasks[i] = this.services[i].leaderboardService.submitScore(achievement.getLeaderboardId(), progress);
				// Every submission is started in this loop before any is waited on in the next
				// one.
				scoreTasks[i].execute();
			}			
		}
		
		for (int i = 0; i < scoreTasks.length; i++) {
			if (scoreTasks[i] != null) {
                scoreTasks[i].awaitCompletion();
			}
		}
		
		// Save the recorded score.
		AchievementManager.saveProfiles();
		// Submission results are not read, so the task succeeds whatever they returned.
		t.succeed();
	}

}
