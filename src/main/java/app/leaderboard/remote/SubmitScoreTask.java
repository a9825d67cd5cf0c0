/*
 * Reports one score: checks the leaderboard session, finds the key in LeaderboardConfig.keys to
 * get the matching numeric id from LeaderboardService.leaderboardIds, then runs
 * SoapClient.reportScore and gives its own task the same outcome. Fails with code 1 when signed
 * out, code 5 for a null or unknown key, and otherwise with the report's own code and message.
 */
package app.leaderboard.remote;

import app.leaderboard.LeaderboardConfig;
import app.leaderboard.SoapService;
import task.AsyncTask;
import task.LoadTask;
import task.TaskHandler;

public final class SubmitScoreTask implements TaskHandler {
   private String leaderboardKey;
   private LeaderboardService service;
   private long score;

   public SubmitScoreTask(LeaderboardService service, String leaderboardKey, long score) {
      this.service = service;
      this.leaderboardKey = leaderboardKey;
      this.score = score;
   }

   @Override
   public final void onTaskReady(AsyncTask task) {
      if(!this.service.session.isAuthenticated()) {
         task.fail(1, "Could not report score.");
      } else {
         int index = -1;
         if(this.leaderboardKey != null) {
            // The first key equal to the given one wins, so a duplicate of that key later in the
            // array is never reached.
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
            // The long score is cut to int, so values above Integer.MAX_VALUE wrap.
            LoadTask report;
            (report = SoapService.client.reportScore(this.service.session.getUserId(), (int)this.score, leaderboardId)).complete();
            if(report.isSucceeded()) {
               task.succeed();
            } else {
               task.fail(report.getResult(), report.getMessage());
            }
         }
      }
   }
}
