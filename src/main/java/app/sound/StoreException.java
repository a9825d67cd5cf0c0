/*
 * Carries a message string, passed unchanged to the Actor constructor.
 */
package app.sound;

import lib.store.Actor;

public final class StoreException extends Actor
{
	public StoreException(String paramString)
	  {
	    super(paramString);
	  }

}
