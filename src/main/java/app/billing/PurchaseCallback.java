/*
 * Runs when a purchase job is dispatched and sends the purchase for the stored SKU to the billing
 * service.
 */
package app.billing;

import app.jobs.CompletionListener;
import app.jobs.Job;

final class PurchaseCallback implements CompletionListener {
   private String sku;

   PurchaseCallback(String sku) {
      this.sku = sku;
   }

   @Override
   public final void onComplete(Job job) {
      // This must be set before requestPurchase, because the service's callbacks resolve whatever
      // pendingRequest holds.
      BillingManager.pendingRequest = (PurchaseRequest)job;
      if (!BillingManager.billingService.requestPurchase(this.sku, BillingManager.publicKey)) {
         job.fail(3, "PMInAppPurchase not supported");
         BillingManager.pendingRequest = null;
      }

   }
}
