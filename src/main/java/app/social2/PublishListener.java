/*
 * Maps the outcome of the Facebook feed dialog onto the Task that PublishAction waits on.
 * Completion succeeds, a cancel finishes with code 3, and dialog or Facebook errors finish with
 * code 0 and the error text.
 */
package app.social2;

import android.os.Bundle;

import app.social2.facebook.DialogError;
import app.social2.facebook.DialogListener;
import app.social2.facebook.FacebookError;

final class PublishListener implements DialogListener
{
    private PublishRunnable task;
    
    PublishListener(PublishRunnable task)
    {
        this.task = task;
    }
    
    @Override
    public final void onCancel()
    {
        task.result.finishWithError(3, "User Cancelled!");
    }

    @Override
    public final void onComplete(Bundle values)
    {
        values.toString();
        task.result.complete();
    }

    @Override
    public final void onError(DialogError e)
    {
        task.result.finishWithError(0, "Dialog error: " + e);
    }

    @Override
    public final void onFacebookError(FacebookError e)
    {
        task.result.finishWithError(0, "Facebook error: " + e);
    }
}
