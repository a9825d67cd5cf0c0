/*
 * Signs out of the game context's auth when that auth is signed in, then always clears the
 * leaderboard session and succeeds. The context sign-out is started with execute, and its outcome
 * is not read here.
 */
package app.leaderboard.remote;

import app.leaderboard.GameContext;
import app.leaderboard.ViewScroller;
import task.AsyncTask;
import task.TaskHandler;

public final class SignOutTask implements TaskHandler {
   private AuthSession session;

   public SignOutTask(AuthSession session) {
      this.session = session;
   }

   @Override
   public final void onTaskReady(AsyncTask task) {
      GameContext context;
      if((context = ViewScroller.getGameContext()) != null && context.auth.isAuthenticated()) {
         context.auth.signOut().execute();
      }

      this.session.clearSession();
      task.succeed();
   }
}
