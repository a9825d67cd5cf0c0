package dk.torlatro.android.store;

import android.app.PendingIntent;
import android.content.Intent;

/**
 * Receives the Market's answers. Register it with {@link BillingService#register} before the first
 * request.
 */
public interface BillingListener {

	/** The Market hands back its checkout screen, which must be started from the activity. */
	void startIntentSender(PendingIntent pendingIntent, Intent intent);

	/** Answer to a purchase request. */
	void onResponseCode(BillingRequest request, ResponseCode responseCode);

	/** A product's state changed: bought, cancelled or refunded, also for each restored product. */
	void onPurchaseStateChanged(PurchaseState purchaseState, String productId);

	/** Answer to a restore request; the restored products have been reported before it. */
	void onRestoreResponse(ResponseCode responseCode);
}
