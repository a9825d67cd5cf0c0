/*
 * Creates the deferred friends-fetch task on the session's shared queue; FriendsFetchTask carries
 * it out and reads the session through this loader's public field.
 */
package app.leaderboard.remote;

import app.leaderboard.FriendsSource;
import task.ArrayTask;

public final class FriendsLoader implements FriendsSource {
   public AuthSession session;

   public FriendsLoader(AuthSession session) {
      this.session = session;
   }

   @Override
   public final ArrayTask fetchFriends() {
      ArrayTask task;
      (task = new ArrayTask()).setQueue(this.session.header);
      task.setCallback(new FriendsFetchTask(this));
      return task;
   }
}
