/*
 * Task handler behind AchievementManager.getLeaderboard. It picks a service entry that has a
 * leaderboard, checks its login, runs that service's fetch to completion, and copies either the
 * entries or the failure onto the outer ArrayTask.
 */
package social.achievements;

import task.ArrayTask;
import task.AsyncTask;
import task.TaskHandler;

public final class LeaderboardRequest implements TaskHandler {

	private ServiceEntry[] services;
	private int start;
	private int pageSize;
	private String leaderboardId;
	private boolean friendsOnly;
	
	public LeaderboardRequest(ServiceEntry[] services, String leaderboardId, int start, int pageSize, boolean scoped) {
		this.leaderboardId = leaderboardId;
		this.services = services;		
		// Start and page size are used as passed in.
		this.start = start;
		this.pageSize = pageSize;
		this.friendsOnly = scoped;
	}
	
	@Override
	public final void onTaskReady(AsyncTask t) {
		// The loop has no break, so the last entry with a leaderboard wins: with entries A
		// (leaderboard), B (none) and C (leaderboard), C is picked.
		ServiceEntry selectedService = null;
		for (int i = 0; i < this.services.length; i++) {
			if (this.services[i].leaderboardService != null) {
                selectedService = this.services[i];
			}
		}
		if (selectedService == null) {
			t.fail(5, "Cannot get leaderboard because no leaderboard service exists.");
			return;
		}
		
		// Login is read from the chosen entry's social service, not from the leaderboard service
		// itself.
		if (!selectedService.socialService.isAuthenticated()) {
			t.fail(1, "Cannot get leaderboard because no leaderboard service is not authenticated.");
			return;	
		}
		
		ArrayTask task = selectedService.leaderboardService.fetchLeaderboard(this.leaderboardId, this.start, this.pageSize, this.friendsOnly);
		task.complete();
		if (!task.isSucceeded()) {
			// The inner task's result code and message pass through unchanged.
			t.fail(task.getResult(), task.getMessage());
		}
		else
		{
			((ArrayTask)t).setValues(task.getValues());
			t.succeed();
		}
	}

}
