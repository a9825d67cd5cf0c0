/*
 * Succeeds when the leaderboard service's session is authenticated and fails with code 1
 * otherwise; nothing is sent or changed.
 */
package app.leaderboard.remote;

import task.AsyncTask;
import task.TaskHandler;

public final class SyncLeaderboardsTask implements TaskHandler {
   private LeaderboardService service;

   public SyncLeaderboardsTask(LeaderboardService service) {
      this.service = service;
   }

   @Override
   public final void onTaskReady(AsyncTask task) {
      if(!this.service.session.isAuthenticated()) {
         task.fail(1, "Could not sync leaderboards.");
      } else {
         task.succeed();
      }
   }
}
