/*
 * Posts a shared message as the completion step of FacebookShareProvider.submitRequest. It needs
 * both the score-service session and the game's social session signed in, then dispatches the game
 * publisher's request and copies its outcome onto the outer task.
 */
package app.leaderboard.soap;

import app.task.Task;
import app.task.TaskCallback;
import app.game.GameClient;
import app.game.GameSession;

public final class FacebookPostTask implements TaskCallback
{
  private FacebookShareProvider provider;
  private String title;
  private String message;
  private String link;
  private String imageUrl;

  public FacebookPostTask()
  {
  }

  public FacebookPostTask(
    FacebookShareProvider provider,
    String title,
    String message,
    String link,
    String imageUrl)
  {
    this.provider = provider;
    this.title = title;
    this.message = message;
    this.link = link;
    this.imageUrl = imageUrl;
  }

  @Override
  public final void onComplete(Task postTask)
  {
    GameSession session = GameClient.getInstance();
    if (!provider.session.isLoggedIn())
    {
      // not signed in with the score service
      postTask.fail(1, "Could not post to facebook.");
    }
    else if (session == null || !session.social.isLoggedIn())
    {
      postTask.fail(1, "Could not post to facebook.");
    }
    else
    {
      // The four fields are passed through unchanged; on failure the publisher's code and message
      // replace the generic code 1 used by the sign-in checks.
      Task sendTask = session.publisher.submitRequest(title, message, link, imageUrl);
      sendTask.dispatch();
      if (sendTask.isSucceeded())
      {
        postTask.markSucceeded();
      }
      else
      {
        postTask.fail(sendTask.getResultCode(), sendTask.getMessage());
      }
    }
  }
}
