/*
 * Loads a page of scores for one leaderboard key: checks the session, maps the key to a numeric
 * leaderboard id, requests that range from the SOAP client, and turns each returned ScoreRecord
 * into a LeaderboardEntry. Fails with code 1 when signed out and code 5 when the key is null or
 * unknown; a service failure passes through its own code and message.
 */
package app.leaderboard.remote;

import app.leaderboard.LeaderboardConfig;
import app.leaderboard.LeaderboardEntry;
import app.leaderboard.LeaderboardScore;
import app.leaderboard.Player;
import app.leaderboard.SoapService;
import task.ArrayTask;
import task.AsyncTask;
import task.TaskHandler;

public final class LoadScoresTask implements TaskHandler {
   private boolean friendsOnly;
   private String leaderboardKey;
   private LeaderboardService service;
   private int start;
   private int count;

   public LoadScoresTask(LeaderboardService service, String leaderboardKey, int start, int count, boolean friendsOnly) {
      this.leaderboardKey = leaderboardKey;
      this.service = service;
      this.start = start;
      this.count = count;
      this.friendsOnly = friendsOnly;
   }

   @Override
   public final void onTaskReady(AsyncTask task) {
      if(!this.service.session.isAuthenticated()) {
         task.fail(1, "Could not report score, the player was not authenticated.");
      } else {
         int index = -1;
         if(this.leaderboardKey != null) {
            // The loop bound comes from leaderboardIds but the comparison reads
            // LeaderboardConfig.keys, so the two arrays are read in parallel and keys must be at
            // least as long. A null key leaves index at -1.
            for(int i = 0; i < LeaderboardService.leaderboardIds.length; ++i) {
               if(this.leaderboardKey.equals(LeaderboardConfig.keys[i])) {
                  index = i;
                  break;
               }
            }
         }

         if(index < 0) {
            task.fail(5, "Invalid leaderboard ID.");
         } else {
            int leaderboardId = LeaderboardService.leaderboardIds[index];
            int friendsFlag = this.friendsOnly?1:0;
            // Start is zero-based here and one-based on the wire: start 0 with count 10 asks for
            // Start 1 to End 11.
            ArrayTask rangeTask = SoapService.client.getLeaderboardInRange(this.service.session.getUserId(), leaderboardId, this.start + 1, this.start + this.count + 1, friendsFlag);
            rangeTask.complete();
            if(rangeTask.isSucceeded()) {
               ScoreRecord[] records;
               LeaderboardEntry[] entries = new LeaderboardEntry[(records = (ScoreRecord[])rangeTask.getValues()).length];

               for(int i = 0; i < records.length; ++i) {
                  // Each Player gets 0 as its third argument; the record's rank is not copied into
                  // the entry.
                  Player player = new Player(records[i].playerId, records[i].playerName, 0);
                  LeaderboardScore score;
                  (score = new LeaderboardScore(this.leaderboardKey, LeaderboardConfig.names[index])).setScore(records[i].score);
                  entries[i] = new LeaderboardEntry(player, score);
               }

               ((ArrayTask)task).setValues(entries);
               task.succeed();
            } else {
               task.fail(rangeTask.getResult(), rangeTask.getMessage());
            }
         }
      }
   }
}
