package e.a.a.a.purchase;

import android.content.SharedPreferences;

import task.AsyncTask;
import task.TaskHandler;

import dk.torlatro.android.PMActivity;

/**
 * Task callback that triggers a transaction restore from the
 * billing service if the app has not restored its transactions before.
 */
final class RestoreCallback implements TaskHandler {
    /**
     * Issues {@link StoreManager#restorePurchases()} if the app has not yet
     * restored its transactions (guarded by a shared-preferences flag).
     */
    @Override
    public final void run(AsyncTask task) {
        SharedPreferences prefs = PMActivity.instance.getPreferences(0);
        // Defaults to false, so a fresh install always asks the billing service for a restore
        // once.
        if (!prefs.getBoolean("PMInAppStore.transActionsRestored", false)) {
            StoreManager.restorePurchases();
        }
    }
}
