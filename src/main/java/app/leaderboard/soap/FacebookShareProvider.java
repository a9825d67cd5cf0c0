/*
 * Exposes sharing as a RequestSender tied to one AuthSession; submitRequest only packages the
 * arguments into a FacebookPostTask with that session's requests as dispatcher.
 */
package app.leaderboard.soap;

import app.task.Task;
import app.game.GameClient;
import app.game.GameSession;
import app.game.RequestSender;

public final class FacebookShareProvider implements RequestSender
{
  /**
   * Left null by the no-arg constructor; isReady and submitRequest dereference it, so it must be
   * set first.
   */
  public AuthSession session;

  public FacebookShareProvider()
  {
  }

  public FacebookShareProvider(AuthSession session)
  {
    this.session = session;
  }

  @Override
  public final boolean isReady()
  {
    GameSession gameSession = GameClient.getInstance();
    return
      session.isLoggedIn() &&
      gameSession != null &&
      gameSession.publisher.isReady();
  }

  @Override
  public final Task submitRequest(String title, String message, String link, String imageUrl)
  {
    Task task = new Task();
    task.setDispatcher(session.requests);
    task.setCompletionListener(new FacebookPostTask(this, title, message, link, imageUrl));
    return task;
  }
}
