/*
 * Loads one page of a named leaderboard as ScoreRecord objects. After the session check, the name
 * is matched to an index in LeaderboardIds.ids, and that index picks the server id from
 * LiveContext.numericIds. SoapClient then fetches the range, and each returned entry is wrapped as
 * a FriendInfo plus a ScoreInfo.
 */
package app.live.service;

import d.a.a.a.events.ObjectTask;
import d.a.a.a.events.Task;
import d.a.a.a.events.TaskCallback;
import app.live.sdk.core.network.FriendInfo;
import app.live.sdk.core.network.LeaderboardIds;
import app.live.sdk.core.network.ScoreInfo;
import app.live.sdk.core.network.ScoreRecord;
import app.live.sdk.core.network.SoapClient;

/**
 * Loads a range of scores from a leaderboard.
 */
public final class ScoreSubmitAction implements TaskCallback {
  private LiveContext context;
  private int count;
  /**
   * Zero-based number of rows to skip; count is how many rows follow.
   */
  private int offset;
  private String leaderboardName;
  private boolean friendsOnly;
  
  public ScoreSubmitAction(LiveContext context, String leaderboardName,
		int offset, int count, boolean friendsOnly) {
	this.leaderboardName = leaderboardName;
	this.context = context;
	this.offset = offset;
	this.count = count;
	this.friendsOnly = friendsOnly;
  }

  @Override
  public final void onDone(Task task) {
	if (!context.session.isAuthenticated()) {
	  task.finishWithError(1,
			  "Could not report score, the player was not authenticated.");
	  return;
	}
	
	// Translate leaderboard ID
	int boardId = -1;
	
	// A null name or one with no match leaves boardId at -1, which fails the task with code 5.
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
	
	// The same index selects entries in ids, numericIds and scoreNames. Bounds sent are offset+1
	// and offset+count+1, so offset 0 and count 10 ask for positions 1 to 11.
	int boardId2 = LiveContext.numericIds[boardId];
	
	// Submit request
	ObjectTask range = SoapClient.SOAP.getLeaderboardRange(
			this.context.session.getUserId(),
			boardId2,
			this.offset + 1,
			this.offset + this.count + 1,
			this.friendsOnly ? 1 : 0 );
	
	// Wait for result
	range.cancel();
	
	if (range.isSucceeded()) {
	  LeaderboardEntry[] result =
			  (LeaderboardEntry[])range.getData();
	  
	  ScoreRecord[] records = new ScoreRecord[result.length];
	  
	  for ( int i = 0; i < result.length; i++ )
	  {
		// Every record gets network id type 0.
		FriendInfo user = new FriendInfo( result[i].userId,
				result[i].userName, 0 );
		// Pairs the caller's leaderboard name with the score name stored at the same index.
		ScoreInfo score = new ScoreInfo( this.leaderboardName,
				LeaderboardIds.scoreNames[boardId] );
		score.setScore( result[i].score ); 
		records[i] = new ScoreRecord(user, score);
	  }
	  
	  ((ObjectTask)task).setData(records);
	  task.complete();
	  return;
	}
	else {
	  // The range request's code and message are passed on unchanged.
	  task.finishWithError(range.getCode(), range.getMessage());
	  return;
	}
  }
}
