package app.achievement;

import app.jobs.CompletionListener;
import app.jobs.Job;
import dk.torlatro.android.PMActivity;

final class PublishTask implements CompletionListener {  

  /**
   * Fails with code 1 when signed out. Otherwise it queues the dialog and waits for
   * PublishCallback to report the dialog's outcome on the same job.
   */
  public final void onComplete(Job job) {
    if (!this.provider.manager.isAuthenticated())
      job.fail(1, "Unable to publish, facebook not logged in!");
    else {
      PMActivity.instance.runOnUiThread(new PublishRunnable(this, job));
      job.awaitCompletion();
    }
  }

  PublishTask(PublishProvider provider, String link, String name, String caption, String picture)
  {
    super();
    this.provider = provider;
    this.link = link;
    this.name = name;
    this.caption = caption;
    this.picture = picture;
  }

  final PublishProvider provider;
  final String link;
  final String name;
  final String caption;
  final String picture;
}
