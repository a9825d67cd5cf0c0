/*
 * Posts a message through the game context's own post provider for the leaderboard session,
 * queuing the work on the session's shared task queue. Availability needs three things together:
 * this session is authenticated, a game context exists, and the context's provider reports itself
 * available.
 */
package app.leaderboard.remote;

import app.leaderboard.GameContext;
import app.leaderboard.PostProvider;
import app.leaderboard.ViewScroller;
import task.AsyncTask;

public final class FacebookPostProvider implements PostProvider {
   public AuthSession session;

   public FacebookPostProvider(AuthSession session) {
      this.session = session;
   }

   @Override
   public final AsyncTask post(String message, String link, String description, String picture) {
      AsyncTask task;
      (task = new AsyncTask()).setQueue(this.session.header);
      task.setCallback(new PostToFacebookTask(this, message, link, description, picture));
      return task;
   }

   @Override
   public final boolean isAvailable() {
      GameContext context = ViewScroller.getGameContext();
      return this.session.isAuthenticated() && context != null && context.postProvider.isAvailable();
   }
}
