/*
 * Turns the feed dialog's outcome into the result of the waiting publish task: a cancel fails with
 * code 3, either kind of error fails with code 0, and completion succeeds.
 */
package social.achievements;

import android.os.Bundle;

import social.achievements.facebook.DialogError;
import social.achievements.facebook.DialogListener;
import social.achievements.facebook.FacebookError;

final class FeedPublishListener implements DialogListener {

	private FeedPublishRunnable runnable;
	
	FeedPublishListener(FeedPublishRunnable runnable) {
		this.runnable = runnable;
	}
	
	@Override
	public final void onCancel() {
		this.runnable.task.fail(3, "User Cancelled!");
	}

	@Override
	public final void onComplete(Bundle values) {
		// The returned values are not inspected, so any completion counts as success.
		values.toString();
		this.runnable.task.succeed();
	}

	@Override
	public final void onError(DialogError e) {
		this.runnable.task.fail(0, "Dialog error: " + e);
	}

	@Override
	public final void onFacebookError(FacebookError e) {
		this.runnable.task.fail(0, "Facebook error: " + e);
	}	
}
