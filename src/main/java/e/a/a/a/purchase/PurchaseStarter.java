package e.a.a.a.purchase;

import task.AsyncTask;
import task.TaskHandler;

import dk.torlatro.android.store.BillingService;

/** Task callback that kicks off the actual billing service request. */
final class PurchaseStarter implements TaskHandler {
    /** SKU identifier for the item to be purchased. */
    private String sku;

    PurchaseStarter(String sku) {
        this.sku = sku;
    }

    /**
     * Sets the active pending purchase and issues the billing request;
     * fails the task if the request is not accepted.
     */
    @Override
    public final void run(AsyncTask task) {
        // Must be set before requestPurchase so a synchronous response already finds this task.
        StoreManager.pendingPurchase = (PendingPurchase) task;
        BillingService service = StoreManager.billingService;
        if (!service.requestPurchase(sku, StoreManager.publicKey)) {
            // Code 3 matches the error code StoreManager uses for service failures.
            task.fail(3, "PMInAppPurchase not supported");
            StoreManager.pendingPurchase = null;
        }
    }
}
