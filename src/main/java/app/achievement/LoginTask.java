/*
 * Runs a login job by posting the dialog to the UI thread, then waits on the job until
 * LoginCallback succeeds or fails it.
 */
package app.achievement;

import app.jobs.CompletionListener;
import app.jobs.Job;
import dk.torlatro.android.PMActivity;

final class LoginTask implements CompletionListener {
  final FacebookManager manager;
  
  public final void onComplete(Job job)
  {
    PMActivity.instance.runOnUiThread(new LoginRunnable(this, job));
    job.awaitCompletion();
  }

  LoginTask(FacebookManager manager)
  {
    this.manager = manager;
  }
}
