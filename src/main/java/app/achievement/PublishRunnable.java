/*
 * Runs on the UI thread, posted by PublishTask, and opens the feed dialog with the post fields
 * taken from the task. PublishCallback then finishes the same job from the dialog's outcome.
 */
package app.achievement;

import android.os.Bundle;

import app.jobs.Job;
import dk.torlatro.android.PMActivity;

final class PublishRunnable implements Runnable {

	private PublishTask task;
	final Job job;
	
	public final void run() {
      Bundle bundle = new Bundle();
      bundle.putString("link", task.link);
      bundle.putString("name", task.name);
      bundle.putString("caption", task.caption);
      bundle.putString("picture", task.picture);
      task.provider.manager.session.showDialog(PMActivity.instance, "feed", bundle, new PublishCallback(this));
    }
	
	PublishRunnable(PublishTask task, Job job) {
	  this.task = task;
      this.job = job;
    }
}
