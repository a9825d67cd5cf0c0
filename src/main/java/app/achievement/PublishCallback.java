/*
 * Finishes a publish job from the feed dialog's outcome. Completion succeeds whatever values come
 * back, cancellation fails with code 3, and dialog or provider errors fail with code 0 and the
 * error text.
 */
package app.achievement;

import android.os.Bundle;

import app.achievement.facebook.DialogException;
import app.achievement.facebook.DialogListener;
import app.achievement.facebook.FacebookException;

final class PublishCallback implements DialogListener{
	private PublishRunnable runnable;
	  
	public final void onComplete(Bundle values) {
      values.toString();
      runnable.job.succeed();
    }

    public final void onDialogError(DialogException e) {
      runnable.job.fail(0, new StringBuilder().append("Dialog error: ").append(e).toString());
    }

    public final void onCancel() {
      runnable.job.fail(3, "User Cancelled!");
    }

    public final void onFacebookError(FacebookException e) {
      runnable.job.fail(0, new StringBuilder().append("Facebook error: ").append(e).toString());
    }

    PublishCallback(PublishRunnable runnable)
    {
      this.runnable = runnable;
    }
  }
