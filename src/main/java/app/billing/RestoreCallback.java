/*
 * Runs when the restore job started by BillingManager.init is dispatched. It asks the service to
 * restore transactions only when no earlier successful restore has been recorded in preferences.
 */
package app.billing;

import app.jobs.CompletionListener;
import app.jobs.Job;

import dk.torlatro.android.PMActivity;

final class RestoreCallback implements CompletionListener {
   @Override
   public final void onComplete(Job job) {
      if (!PMActivity.instance.getPreferences(0).getBoolean("PMInAppStore.transActionsRestored", false)) {
         BillingManager.restore();
      }

   }
}
