/*
 * Makes no server call: the sync task only checks the context's session, failing with code 1 while
 * it is signed out and completing otherwise.
 */
package app.live.service;

import d.a.a.a.events.Task;
import d.a.a.a.events.TaskCallback;

/**
 * Completes a leaderboard sync when the player is authenticated.
 */
public final class LeaderboardSyncAction implements TaskCallback {
  private LiveContext context;
  
  public LeaderboardSyncAction(LiveContext context) {
	this.context = context;
  }

  @Override
  public final void onDone(Task task) {
	if (!context.session.isAuthenticated()) {
	  task.finishWithError(1,
			  "Could not sync leaderboards.");
	  return;
	}
	
	task.complete();
  }
}
