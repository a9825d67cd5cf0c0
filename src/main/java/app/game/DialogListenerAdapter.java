/*
 * Forwards the outcome of a Facebook dialog to the callback of the owning FacebookFeedRunnable.
 * Cancellation and both error kinds call fail with a code and a message, and completion calls
 * markSucceeded.
 */
package app.game;

import android.os.Bundle;
import app.game.facebook.DialogError;
import app.game.facebook.DialogListener;
import app.game.facebook.FacebookError;

final class DialogListenerAdapter implements DialogListener {

    private FacebookFeedRunnable owner;

    DialogListenerAdapter(FacebookFeedRunnable flow) {
        owner = flow;
    }

    @Override
    public final void onCancel() {
        // Cancellation reports code 3, apart from the code 0 that both error paths share.
        owner.callback.fail(3, "User Cancelled!");
    }

    @Override
    public final void onDialogError(DialogError error) {
        owner.callback.fail(0, "Dialog error: " + error);
    }

    @Override
    public final void onFacebookError(FacebookError error) {
        owner.callback.fail(0, "Facebook error: " + error);
    }

    @Override
    public final void onComplete(Bundle values) {
        values.toString();
        owner.callback.markSucceeded();
    }
}
