package app.store.billing;

import app.task.Task;
import app.task.TaskCallback;

/**
 * A simple purchase callback.
 * Tries to initiate a purchase and fails the supplied task if the purchase
 * could not be started.
 */
final class PurchaseCallback implements TaskCallback {

	private String productId;

	PurchaseCallback(String productId) {
		this.productId = productId;
	}

	@Override
	public final void onComplete(Task task) {
		// This is stored before requestPurchase so that BillingManager callbacks can find it. The
		// cast requires the PurchaseTransaction built by createPurchaseRequest.
		BillingManager.pendingPurchase = (PurchaseTransaction) task;
		if (!BillingManager.billingService.requestPurchase(productId, BillingManager.publicKey)) {
			task.fail(3, "PMInAppPurchase not supported");
			// This is cleared when the request cannot be sent, so later responses cannot complete
			// an already failed task.
			BillingManager.pendingPurchase = null;
		}
	}
}
