/*
 * An AppError subtype that only hands its message to the base constructor.
 */
package app.render;

import app.error.AppError;

public final class LoadError
  extends AppError
{
  public LoadError(String message)
  {
    super(message);
  }
}
