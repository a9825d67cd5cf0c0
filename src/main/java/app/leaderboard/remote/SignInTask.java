/*
 * Signs the leaderboard session in: if the game context's auth is signed out it runs that auth's
 * signIn, then trades its user id and session id for a score-service id through networkSignIn and
 * stores the id with authenticate. A null or empty reply leaves the session unchanged. The task
 * succeeds whenever the session is authenticated at the end, including when it already was and no
 * context exists.
 */
package app.leaderboard.remote;

import app.leaderboard.GameContext;
import app.leaderboard.SoapService;
import app.leaderboard.SystemClock2;
import app.leaderboard.ViewScroller;
import task.AsyncTask;
import task.StringTask;
import task.TaskHandler;

public final class SignInTask implements TaskHandler {
   private AuthSession session;

   public SignInTask(AuthSession session) {
      this.session = session;
   }

   @Override
   public final void onTaskReady(AsyncTask task) {
      GameContext context = ViewScroller.getGameContext();
      if(context != null) {
         SystemClock2 auth;
         if(!(auth = context.auth).isAuthenticated()) {
            auth.signIn().complete();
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
