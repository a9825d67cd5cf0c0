/*
 * Checked exception with an optional message and no fields of its own.
 */
package dk.torlatro.android.store.errors;

public final class StoreException
  extends Exception
{
  public StoreException() {}
  
  public StoreException(String message)
  {
    super(message);
  }
}
