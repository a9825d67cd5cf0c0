/*
 * Stand-in for the old social sign-in SDK's dialog listener (the outcome of a sign-in or feed
 * dialog), which the build does not have.
 */
package app.game.facebook;

import android.os.Bundle;

public interface DialogListener {

	void onComplete(Bundle values);

	void onFacebookError(FacebookError error);

	void onDialogError(DialogError error);

	void onCancel();
}
