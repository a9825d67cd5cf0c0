/*
 * Restores the leaderboard session: reconnects the game context's auth if it is signed out, then
 * trades that auth's user id and session id for a score-service id through networkSignIn. The
 * session's current id, null when signed out, is sent as the existing id. The outcome depends only
 * on whether the session is authenticated at the end, so an earlier sign-in still succeeds when
 * the network step fails.
 */
package app.leaderboard.remote;

import app.leaderboard.GameContext;
import app.leaderboard.SoapService;
import app.leaderboard.SystemClock2;
import app.leaderboard.ViewScroller;
import task.AsyncTask;
import task.StringTask;
import task.TaskHandler;

public final class ReconnectTask implements TaskHandler {
   private AuthSession session;

   public ReconnectTask(AuthSession session) {
      this.session = session;
   }

   @Override
   public final void onTaskReady(AsyncTask task) {
      GameContext context = ViewScroller.getGameContext();
      if(context != null) {
         SystemClock2 auth;
         if(!(auth = context.auth).isAuthenticated()) {
            auth.reconnect().complete();
         }

         if(auth.isAuthenticated()) {
            StringTask signInRequest;
            (signInRequest = SoapService.client.networkSignIn(1, auth.getUserId(), auth.getSessionId(), this.session.getUserId())).complete();
            if(signInRequest.isSucceeded() && signInRequest.getText() != null && !signInRequest.getText().equals("")) {
               this.session.authenticate(signInRequest.getText());
            }
         }
      }

      if(this.session.isAuthenticated()) {
         task.succeed();
      } else {
         task.fail(1, "Unable to authenticate.");
      }
   }
}
