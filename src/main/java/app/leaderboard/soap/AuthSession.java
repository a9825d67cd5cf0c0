/*
 * Keeps the score-service sign-in state and builds the login, logout and resume tasks that change
 * it. Each builder returns an undispatched task whose completion listener does the work:
 * AuthenticateTask ends in signIn and SignOutTask ends in signOut. While signed out, both id
 * getters return null.
 */
package app.leaderboard.soap;

import app.task.Task;
import app.task.TaskQueue;
import app.game.AuthProvider;

public final class AuthSession implements AuthProvider
{
  private String userId;
  private boolean signedIn;
  /**
   * Dispatcher for each task built here and in FacebookShareProvider and LeaderboardIdsTask.
   */
  public TaskQueue requests = new TaskQueue();

  @Override
  public final boolean isLoggedIn()
  {
    return signedIn;
  }

  @Override
  public final String getUserName()
  {
    return !signedIn ? null : userId;
  }

  @Override
  public final String getUserId()
  {
    return !signedIn ? null : userId;
  }

  public final void signIn(String userId)
  {
    this.signedIn = true;
    this.userId = userId;
  }

  public final void signOut()
  {
    this.signedIn = false;
    this.userId = null;
  }

  @Override
  public final Task login()
  {
    Task result = new Task();
    result.setDispatcher(requests);
    result.setCompletionListener(new AuthenticateTask(this));
    return result;
  }

  @Override
  public final Task logout()
  {
    Task result = new Task();
    result.setDispatcher(requests);
    result.setCompletionListener(new SignOutTask(this));
    return result;
  }

  @Override
  public final Task resume()
  {
    Task result = new Task();
    result.setDispatcher(requests);
    result.setCompletionListener(new SyncTask(this));
    return result;
  }
}
