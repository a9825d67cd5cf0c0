/*
 * Holds the leaderboard service's sign-in state, a user id and an authenticated flag, and hands
 * out deferred tasks for sign-in, reconnect and sign-out. Each factory wraps a handler that
 * receives this session, so the handler changes the state through authenticate or clearSession
 * when it runs, not the factory. All three tasks use the header queue, which the other providers
 * in this package also use for their own tasks.
 */
package app.leaderboard.remote;

import app.leaderboard.SystemClock2;
import task.AsyncTask;
import task.TaskQueue;

public final class AuthSession implements SystemClock2 {
   private String userId;
   private boolean authenticated;
   public TaskQueue header = new TaskQueue();

   @Override
   public final AsyncTask reconnect() {
      AsyncTask task = new AsyncTask();
      task.setQueue(this.header);
      task.setCallback(new ReconnectTask(this));
      return task;
   }

   @Override
   public final boolean isAuthenticated() {
      return this.authenticated;
   }

   @Override
   public final String getUserId() {
      return this.authenticated?this.userId:null;
   }

   @Override
   public final String getSessionId() {
      return this.authenticated?this.userId:null;
   }

   public final void authenticate(String userId) {
      this.authenticated = true;
      this.userId = userId;
   }

   public final void clearSession() {
      this.authenticated = false;
      this.userId = null;
   }

   @Override
   public final AsyncTask signIn() {
      AsyncTask task = new AsyncTask();
      task.setQueue(this.header);
      task.setCallback(new SignInTask(this));
      return task;
   }

   @Override
   public final AsyncTask signOut() {
      AsyncTask task = new AsyncTask();
      task.setQueue(this.header);
      task.setCallback(new SignOutTask(this));
      return task;
   }
}
