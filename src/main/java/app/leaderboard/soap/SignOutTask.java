/*
 * Signs out of the score service as the completion step of AuthSession.logout, first starting a
 * logout of the game's social session when it is signed in; the task always succeeds.
 */
package app.leaderboard.soap;

import app.task.Task;
import app.task.TaskCallback;
import app.game.GameClient;
import app.game.GameSession;

public final class SignOutTask implements TaskCallback
{
  private AuthSession owner;

  public SignOutTask()
  {
  }

  public SignOutTask(AuthSession owner)
  {
    this.owner = owner;
  }

  @Override
  public final void onComplete(Task task)
  {
    GameSession session = GameClient.getInstance();
    if (session != null &&
        session.social.isLoggedIn())
    {
      session.social.logout().start();
    }

    owner.signOut();
    task.markSucceeded();
  }
}
