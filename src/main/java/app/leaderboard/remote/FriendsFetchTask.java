/*
 * Runs FriendsLoader's task: gathers friends from the game context's friends source, uploads them
 * to the score service for the session's user, and returns them as the task's values. Fails with
 * code 1 when the leaderboard session is not signed in.
 */
package app.leaderboard.remote;

import app.leaderboard.FriendsCollector;
import app.leaderboard.GameContext;
import app.leaderboard.Player;
import app.leaderboard.SoapService;
import app.leaderboard.ViewScroller;
import task.ArrayTask;
import task.AsyncTask;
import task.TaskHandler;

public final class FriendsFetchTask implements TaskHandler {
   private FriendsLoader holder;

   public FriendsFetchTask(FriendsLoader holder) {
      this.holder = holder;
   }

   @Override
   public final void onTaskReady(AsyncTask task) {
      GameContext context = ViewScroller.getGameContext();
      if(!this.holder.session.isAuthenticated()) {
         task.fail(1, "Could not get friends, not authenticated.");
      } else {
         FriendsCollector collector = new FriendsCollector();
         ArrayTask networkFriends;
         // With no context, or with its auth signed out, the collector stays as freshly built, and
         // its friends are what gets uploaded and returned.
         if(context != null && context.auth.isAuthenticated()) {
            (networkFriends = context.friends.fetchFriends()).complete();
            if(networkFriends.isSucceeded()) {
               collector.setFriends((Player[])networkFriends.getValues());
            }
         }

         Player[] friends = collector.getFriends();
         // The upload is completed before the task goes on, but its outcome is not checked; this
         // task succeeds either way.
         SoapService.client.updateNetworkFriends(this.holder.session.getUserId(), friends).complete();
         ((ArrayTask)task).setValues(friends);
         task.succeed();
      }
   }
}
