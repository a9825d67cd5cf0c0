package app.error;

/**
 * Base of the game's own errors; it carries only a message.
 */
public class AppError
  extends Exception
{
  /**
   * The message is handed to Exception unchanged; no cause is kept.
   */
  public AppError(String message)
  {
    super(message);
  }
}
