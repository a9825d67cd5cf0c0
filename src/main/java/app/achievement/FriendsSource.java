/*
 * Single source of an asynchronous friend list, implemented by FacebookManager.
 */
package app.achievement;

import app.jobs.ObjectJob;

public abstract interface FriendsSource
{
  public abstract ObjectJob getFriends();
}
