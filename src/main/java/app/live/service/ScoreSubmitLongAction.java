/*
 * Reports a score to a leaderboard named by string. It checks the session, maps the name through
 * LeaderboardIds.ids and LiveContext.numericIds to a server board id, and calls
 * SoapClient.reportScore. The submitting task then mirrors that call's success or error.
 */
package app.live.service;

import d.a.a.a.events.PlainTask;
import d.a.a.a.events.Task;
import d.a.a.a.events.TaskCallback;
import app.live.sdk.core.network.LeaderboardIds;
import app.live.sdk.core.network.SoapClient;

/**
 * Reports a score to a leaderboard.
 */
public final class ScoreSubmitLongAction implements TaskCallback {
  private LiveContext context;
  private String leaderboardName;
  private long score;
  
  public ScoreSubmitLongAction(LiveContext context, String leaderboardName,
		long score) {
	this.context = context;
	this.leaderboardName = leaderboardName;
	this.score = score;
  }
  
  @Override
  public final void onDone(Task task) {
	if (!context.session.isAuthenticated()) {
	  task.finishWithError(1,
			  "Could not report score.");
	  return;
	}
	
	// Translate leaderboard ID
	int boardId = -1;
	
	// A null name or one not in the list keeps boardId at -1, failing with code 5.
	if (this.leaderboardName != null) {
	  for (int i = 0; i < LiveContext.numericIds.length; i++)
		if (this.leaderboardName.equals(LeaderboardIds.ids[i])) {
		  boardId = i;
		  break;
		}
	}
	
	if (boardId < 0) {
	  task.finishWithError(5,
			  "Invalid leaderboard ID.");
	  return;
	}
	
	// Same index mapping as ScoreSubmitAction: position in ids picks the numeric server id.
	int boardId2 = LiveContext.numericIds[boardId];
	
	// Submit request
	PlainTask range = SoapClient.SOAP.reportScore(
			this.context.session.getUserId(),
			(int)this.score,
			boardId2);
	
	// Wait for result
	range.cancel();
	
	// Completes with no data on success; errors carry the report call's code and message.
	if (range.isSucceeded()) {
	  task.complete();
	}
	else {
	  task.finishWithError(range.getCode(), range.getMessage());
	}
  }
}
