/*
 * Publishing contract, implemented by PublishProvider: build a post job and report whether posting
 * is possible.
 */
package app.achievement;

import app.jobs.Job;

public abstract interface PublishSource
{
  public abstract Job createPublishJob(String link, String name, String caption, String picture);
  public abstract boolean isAvailable();
}
