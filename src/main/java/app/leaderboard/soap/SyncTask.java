package app.leaderboard.soap;

import app.task.StringTask;
import app.task.Task;
import app.task.TaskCallback;
import app.game.AuthProvider;
import app.game.GameClient;
import app.game.GameSession;
import app.game.ServiceFactory;

/**
 * Same flow as AuthenticateTask, but recovers the game session's sign-in by resuming the saved
 * session instead of a fresh login.
 */
public final class SyncTask implements TaskCallback
{
  private AuthSession owner;

  public SyncTask(AuthSession owner)
  {
    this.owner = owner;
  }

  @Override
  public final void onComplete(Task task)
  {
    // With no game session nothing is attempted, and the result rests on the owner's existing
    // sign-in.
    GameSession session = GameClient.getInstance();
    if (session != null)
    {
      AuthProvider auth = session.social;
      if (!auth.isLoggedIn())
      {
        // Waits for the resume so that the check below reflects it.
        auth.resume().dispatch();
      }

      if (auth.isLoggedIn())
      {
        // The request carries the game session's user id and name plus the owner's current id. It
        // is dispatched and read within this same call.
        StringTask getIdTask =
          ServiceFactory.service
            .createAuthRequest(1,
              auth.getUserId(),
              auth.getUserName(),
              owner.getUserId());
        getIdTask.dispatch();

        // Empty or absent results keep the owner's earlier state.
        if (getIdTask.isSucceeded() &&
            getIdTask.getText() != null &&
            !getIdTask.getText().equals(""))
        {
          owner.signIn(getIdTask.getText());
        }
      }
    }

    // Decided on the owner's state, so an earlier valid sign-in still succeeds.
    if (owner.isLoggedIn())
    {
      task.markSucceeded();
    }
    else
    {
      // Code 1 with a fixed message, so the task never ends without a result.
      task.fail(1, "Unable to authenticate.");
    }
  }
}
