/*
 * Signs the player in to the score service as the completion step of AuthSession.login. It first
 * logs in to the game session's social provider if needed, then asks the service for an account id
 * and stores it through signIn.
 */
package app.leaderboard.soap;

import app.task.StringTask;
import app.task.Task;
import app.task.TaskCallback;
import app.game.AuthProvider;
import app.game.GameClient;
import app.game.GameSession;
import app.game.ServiceFactory;

public final class AuthenticateTask implements TaskCallback
{
  private AuthSession owner;

  public AuthenticateTask()
  {
  }

  public AuthenticateTask(AuthSession owner)
  {
    this.owner = owner;
  }

  @Override
  public final void onComplete(Task task)
  {
    GameSession session = GameClient.getInstance();
    if (session != null)
    {
      AuthProvider auth = session.social;
      if (!auth.isLoggedIn())
      {
        auth.login().dispatch();
      }

      if (auth.isLoggedIn())
      {
        StringTask getIdTask =
          ServiceFactory.service
            .createAuthRequest(1,
              auth.getUserId(),
              auth.getUserName(),
              owner.getUserId());
        getIdTask.dispatch();

        // A failed request, a null id or an empty id leaves the owner signed out, so the check
        // below fails the task with code 1.
        if (getIdTask.isSucceeded() &&
            getIdTask.getText() != null &&
            !getIdTask.getText().equals(""))
        {
          owner.signIn(getIdTask.getText());
        }
      }
    }

    if (owner.isLoggedIn())
    {
      task.markSucceeded();
    }
    else
    {
      task.fail(1, "Unable to authenticate.");
    }
  }
}
