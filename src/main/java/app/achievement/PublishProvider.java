/*
 * Creates publish jobs on the manager's shared dispatcher, each running a PublishTask that carries
 * the post's link, name, caption and picture. Availability mirrors whether the manager has a
 * signed-in user.
 */
package app.achievement;

import app.jobs.Job;

public final class PublishProvider implements PublishSource {
  /**
   * Leaves manager null, so both methods need the other constructor.
   */
  public PublishProvider() {
  }

  FacebookManager manager;

  public PublishProvider(FacebookManager manager) {
    this.manager = manager;
  }

  public final Job createPublishJob(String link, String name, String caption, String picture) {
    Job job = new Job();
    job.setDispatcher(manager.taskQueue);
    job.setListener(new PublishTask(this, link, name, caption, picture));
    return job;
  }

  public final boolean isAvailable() {
    boolean authenticated = this.manager.isAuthenticated();
    return authenticated;
  }
}
