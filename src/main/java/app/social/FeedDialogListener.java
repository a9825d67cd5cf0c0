/*
 * Turns the feed dialog's callbacks into the outcome of the publish task held by its
 * FeedPublishRunnable, the task FeedPublishTask awaits.
 */
package app.social;

import android.os.Bundle;

import app.social.facebook.FacebookDialogException;
import app.social.facebook.FacebookDialogListener;
import app.social.facebook.FacebookException;

final class FeedDialogListener implements FacebookDialogListener
{
    private FeedPublishRunnable runnable;

    FeedDialogListener(FeedPublishRunnable runnable)
    {
        this.runnable = runnable;
    }

    public final void onCancel()
    {
        // Code 3 marks a user cancellation, apart from the code 0 used by both error callbacks.
        runnable.result.fail(3, "User Cancelled!");
    }

    public final void onComplete(Bundle values)
    {
        values.toString();
    
        // Any completion counts as success; the returned values are not inspected.
        runnable.result.succeed();
    }

    public final void onError(FacebookDialogException e)
    {
        runnable.result.fail(0, "Dialog error: " + e);
    }

    public final void onError(FacebookException e)
    {
        runnable.result.fail(0, "Facebook error: " + e);
    }
}
