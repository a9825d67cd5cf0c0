/*
 * Drives in-app purchases through a billing service, keeping all state in static fields that the
 * package's callbacks read and write. initialize() sets the listener and key and starts a startup
 * transaction, whose callback checks whether purchases were already restored.
 * createPurchaseRequest() builds a transaction whose callback stores it in pendingPurchase and
 * asks the service to buy. The service then calls onResponseCode, onPurchaseStateChanged and
 * onRestoreResponse, which succeed or fail pendingPurchase and clear it. Both static blocks read
 * PMActivity.instance, so the activity must exist before this class is first used.
 */
package app.store.billing;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;

import app.task.ArrayTask;
import app.task.Task;
import app.task.TaskQueue;

import dk.torlatro.android.PMActivity;
import dk.torlatro.android.store.BillingListener;
import dk.torlatro.android.store.BillingService;

import java.lang.reflect.Method;

/**
 * BillingManager - Handles in app purchases of products.
 */
public final class BillingManager implements BillingListener {

	/**
	 * Only checked for null: purchases are granted only after initialize() has stored a listener.
	 */
	private static StoreListener listener;
	static BillingService billingService;
	private static TaskQueue dispatcher = new TaskQueue();
	/**
	 * The one transaction awaiting a billing result; each handler that finishes it sets it back to
	 * null, so later responses leave it alone.
	 */
	static PurchaseTransaction pendingPurchase = null;
	static String publicKey;
	static String[] productIds = { "com.osao.themarbians.fullgame" };
	/**
	 * Matched to productIds by index; QueryProductsCallback loops over productIds.length and reads
	 * prices[i], so this array needs at least as many entries.
	 */
	static float[] prices = { 10.0F };

	private static BillingManager instance = new BillingManager();

	/** Needed for startIntentSender method. **/
	private static final Class[] startIntentSenderParams =
		{ IntentSender.class, Intent.class, int.class, int.class, int.class };

	/** Needed for startIntentSender method. **/
	private static Object[] invokeArgs = new Object[5];

	/** Needed for startIntentSender method. **/
	private static Method startIntentSenderMethod;

	static {
		// If the lookup fails, the method stays null and startIntentSender falls back to
		// PendingIntent.send.
		try {
			startIntentSenderMethod = PMActivity.instance.getClass().getMethod("startIntentSender", startIntentSenderParams);
		} catch (java.lang.SecurityException e) {
			startIntentSenderMethod = null;
		} catch (java.lang.NoSuchMethodException e) {
			startIntentSenderMethod = null;
		}
	}

	/**
	 * Startup.
	 */
	static {
		// Runs once when the class loads, so every caller shares the same registered and connected
		// service.
		BillingService.register(instance);
		billingService = new BillingService();
		billingService.setContext(PMActivity.instance);
		billingService.connect();
		final int[] priceTiers = { 79 };
	}

	/**
	 * Create a productsRequest.
	 * @return ArrayTask
	 */
	public static ArrayTask createProductsRequest() {
		final ArrayTask productsRequest = new ArrayTask();
		productsRequest.cancel();
		productsRequest.setCompletionListener(new QueryProductsCallback());
		return productsRequest;
	}

	/**
	 * Create a PurchaseRequest.
	 * @param productId String
	 * @return PurchaseTransaction
	 */
	public static Task createPurchaseRequest(String productId) {
		final Task purchaseRequest = new PurchaseTransaction();
		// Purchases share the startup transaction's queue.
		purchaseRequest.setDispatcher(dispatcher);
		purchaseRequest.setCompletionListener(new PurchaseCallback(productId));
		return purchaseRequest;
	}

	/**
	 * Startup. The startup request stays pending until the restore response arrives.
	 * @param gameListener situation dependent
	 * @param myPublicKey situation dependent
	 */
	public static void initialize(StoreListener gameListener, String myPublicKey) {

		listener = gameListener;
		publicKey = myPublicKey;

		// The startup transaction takes the pendingPurchase slot until a restore result or
		// response code completes it.
		pendingPurchase = new PurchaseTransaction();
		pendingPurchase.setDispatcher(dispatcher);
		pendingPurchase.setCompletionListener(new RestoreCheckCallback());
		pendingPurchase.start();
	}

	/**
	 * Start up the restore transactions task.
	 */
	public static void restoreTransactions() {
		billingService.restoreTransactions();
	}

	/** {@inheritDoc} */
	@Override
	public final void startIntentSender(PendingIntent pi, Intent intent) {
		if (startIntentSenderMethod != null) {
			try {
				// invokeArgs is one shared static array, so overlapping calls would overwrite each
				// other's arguments; the three zeros fill the flags and extra-flags parameters of
				// Activity.startIntentSender.
				invokeArgs[0] = pi.getIntentSender();
				invokeArgs[1] = intent;
				invokeArgs[2] = 0;
				invokeArgs[3] = 0;
				invokeArgs[4] = 0;
				startIntentSenderMethod.invoke(PMActivity.instance, invokeArgs);
			} catch (Exception e) {
				String eString = "error starting activity: " + e;
			}
		} else {
			try {
				pi.send(PMActivity.instance, 0, intent);
			} catch (android.app.PendingIntent.CanceledException e) {
				String eString = "error starting activity:" + e;
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public final void onResponseCode(dk.torlatro.android.store.BillingRequest request, dk.torlatro.android.store.ResponseCode responseCode) {
		// Failure codes passed to the transaction: 1 for an unknown item, 2 for a user cancel, 3
		// for service or setup errors.
		switch (responseCode) {
			case RESULT_OK:
				if (pendingPurchase != null) {
					// responded is set only by onPurchaseStateChanged; an OK that arrives before
					// any purchase state asks for a restore instead, and the transaction stays
					// pending.
					if (pendingPurchase.responded) {
						pendingPurchase.markSucceeded();
						pendingPurchase = null;
					} else {
						billingService.restoreTransactions();
					}
				}
				break;
			case RESULT_USER_CANCELED:
				if (pendingPurchase != null) {
					pendingPurchase.fail(2, "Purchase cancelled.");
					pendingPurchase = null;
				}
				break;
			case RESULT_BILLING_UNAVAILABLE:
			case RESULT_DEVELOPER_ERROR:
			case RESULT_ERROR:
			case RESULT_SERVICE_UNAVAILABLE:
				if (pendingPurchase != null) {
					pendingPurchase.fail(3, responseCode + ": " + request.label);
					pendingPurchase = null;
				}
				break;
			case RESULT_ITEM_UNAVAILABLE:
				if (pendingPurchase != null) {
					pendingPurchase.fail(1, "Item ID did not exist on market.");
					pendingPurchase = null;
				}
				break;
			default:
				String eString = "responseCodeReceived: " + responseCode + ": " + request.label;
				break;
		}
	}

	/** {@inheritDoc} */
	@Override
	public final void onPurchaseStateChanged(dk.torlatro.android.store.PurchaseState purchaseState, String productId) {
		if (pendingPurchase != null) {
			// Lets the next RESULT_OK in onResponseCode complete the pending transaction.
			pendingPurchase.responded = true;
		}

		switch (purchaseState) {
			case PURCHASED:
				// The grant runs on the GL thread through queueEventOnGL rather than on the
				// billing callback's thread.
				if (listener != null)
					PMActivity.instance.queueEventOnGL(new GrantPurchaseTask(productId));
				break;
			// Cancelled and refunded states grant or revoke nothing here.
			case CANCELED:
			case REFUNDED:
				break;
		}
	}

	/** {@inheritDoc} */
	@Override
	public final void onRestoreResponse(dk.torlatro.android.store.ResponseCode responseCode) {
		if (responseCode == dk.torlatro.android.store.ResponseCode.RESULT_OK) {
			// Saving the flag makes RestoreCheckCallback skip the restore on later starts; mode 0
			// opens the activity's private preferences.
			final SharedPreferences.Editor e = PMActivity.instance.getPreferences(0).edit();
			e.putBoolean("PMInAppStore.transActionsRestored", true);
			e.commit();

			if (pendingPurchase != null) {
				pendingPurchase.markSucceeded();
				pendingPurchase = null;
			}
		} else if (pendingPurchase != null) {
			pendingPurchase.fail(3, "RestoreTransactions failed: " + responseCode);
			pendingPurchase = null;
		}
	}
}
