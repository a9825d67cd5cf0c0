/*
 * Completion callback of the startup transaction begun in BillingManager.initialize.
 */
package app.store.billing;

import android.content.SharedPreferences;

import app.task.Task;
import app.task.TaskCallback;

import dk.torlatro.android.PMActivity;

/**
 * Determine if a restore is needed and initiate it.
 */
final class RestoreCheckCallback implements TaskCallback {

	@Override
	public final void onComplete(Task task) {
		final SharedPreferences prefs = PMActivity.instance.getPreferences(0);
		// The flag defaults to false, so a restore runs until onRestoreResponse saves it after a
		// successful restore.
		if (!prefs.getBoolean("PMInAppStore.transActionsRestored", false)) {
			BillingManager.restoreTransactions();
		}
	}
}
