package e.a.a.a.purchase;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;

import task.ArrayTask;
import task.AsyncTask;
import task.TaskQueue;

import dk.torlatro.android.PMActivity;
import dk.torlatro.android.store.BillingListener;
import dk.torlatro.android.store.BillingRequest;
import dk.torlatro.android.store.BillingService;
import dk.torlatro.android.store.PurchaseState;
import dk.torlatro.android.store.ResponseCode;

import java.lang.reflect.Method;

/**
 * Bridges the in-app billing service with the OpenGL game layer.
 * Handles purchase requests, restoration, and post-transaction unlocking.
 */
public final class StoreManager implements BillingListener {

    /** Task queue that purchase and restore tasks are attached to. */
    private static TaskQueue requestHelper = new TaskQueue();

    /** The currently in-flight async purchase operation. */
    static PendingPurchase pendingPurchase = null;

    /** Singleton instance for billing callbacks. */
    private static StoreManager handler = new StoreManager();

    /** SKU strings for all registered products. */
    static String[] skus;

    /** Price values corresponding to each SKU. */
    static float[] prices;

    /** Listener set in {@link #init}; purchases are only applied while it is set. */
    private static StoreListener listener;

    /** Second argument passed to the billing service with each purchase request. */
    static String publicKey;

    /** Billing service used for purchase and restore requests. */
    static BillingService billingService;

    /**
     * Creates a task that builds one entry per registered SKU.
     */
    public static ArrayTask createQueryItemsRequest() {
        // The handler fills the results from skus and prices, so both arrays must be set and of
        // equal length before this task runs.
        ArrayTask task = new ArrayTask();
        task.prepare();
        task.setHandler(new QueryItemsCallback());
        return task;
    }

    /**
     * Creates an asynchronous purchase request for the given SKU on the request queue.
     *
     * @param sku product identifier
     * @return the created async task
     */
    public static AsyncTask createPurchaseRequest(String sku) {
        // The purchase becomes the active pendingPurchase only when PurchaseStarter runs, not when
        // it is created here.
        PendingPurchase task = new PendingPurchase();
        task.setQueue(requestHelper);
        task.setHandler(new PurchaseStarter(sku));
        return task;
    }

    /**
     * Initialises the store system and starts a task that restores
     * transactions if that has not been done yet.
     *
     * @param windowListener  callback object
     * @param key             value passed along with purchase requests
     */
    public static void init(StoreListener windowListener, String key) {
        listener = windowListener;
        publicKey = key;
        PendingPurchase task = new PendingPurchase();
        // Setting pendingPurchase here means a billing response arriving before the restore
        // finishes is routed to this restore task.
        pendingPurchase = task;
        task.setQueue(requestHelper);
        pendingPurchase.setHandler(new RestoreCallback());
        pendingPurchase.start();
    }

    /**
     * Requests a restore of past transactions from the billing service.
     */
    public static void restorePurchases() {
        billingService.restoreTransactions();
    }

    /**
     * Starts the purchase UI for the given PendingIntent, through a reflective call to
     * {@code startIntentSender} when available, otherwise by sending the PendingIntent.
     *
     * @param pendingIntent  the PendingIntent supplied by the billing service
     * @param intent         the data {@link Intent} to attach to the sender
     */
    @Override
    public final void startPurchaseIntent(PendingIntent pendingIntent, Intent intent) {
        // Null when the static lookup failed, in which case the PendingIntent is sent directly
        // instead.
        if (startIntentSenderMethod != null) {
            try {
                // The array is shared and static, so calls from two threads at once would
                // overwrite each other's arguments; order must match intentSenderTypes.
                invokeArgs[0] = pendingIntent.getIntentSender();
                invokeArgs[1] = intent;
                invokeArgs[2] = 0;
                invokeArgs[3] = 0;
                invokeArgs[4] = 0;
                startIntentSenderMethod.invoke(PMActivity.instance, invokeArgs);
            } catch (Exception exc) {
                // Failures here are only turned into a message; the pending purchase is not
                // failed, so it stays open until another response arrives.
                String message = "error starting activity: " + exc;
            }
        } else {
            try {
                pendingIntent.send(PMActivity.instance, 0, intent);
            } catch (PendingIntent.CanceledException exc) {
                String message = "error starting activity:" + exc;
            }
        }
    }

    /**
     * Callback invoked when the billing service responds to a request,
     * maps the result code onto the appropriate {@link PendingPurchase} failure,
     * or triggers a restore on RESULT_OK if the done flag is unset.
     *
     * @param msg           the request that was answered
     * @param systemMessage billing service result code
     */
    @Override
    public final void onRequestResponse(BillingRequest msg, ResponseCode systemMessage) {
        switch (systemMessage) {
            case RESULT_OK: {
                // A request that is accepted but has not yet seen a state change is followed by a
                // restore; completion waits for onPurchaseStateChange to set done.
                if (pendingPurchase != null) {
                    if (pendingPurchase.done) {
                        pendingPurchase.complete();
                        pendingPurchase = null;
                    } else {
                        BillingService service = billingService;
                        service.restoreTransactions();
                    }
                }
            }
            break;
            case RESULT_USER_CANCELED: {
                if (pendingPurchase != null) {
                    // Code 2 is cancellation, 3 is a service or developer error and 1 is an
                    // unknown item; each path clears pendingPurchase so later responses are
                    // ignored.
                    pendingPurchase.fail(2, "Purchase cancelled.");
                    pendingPurchase = null;
                }
            }
            break;
            // These four codes share one failure path that carries the response code and the
            // request description.
            case RESULT_SERVICE_UNAVAILABLE: {
                // fall through
            }
            case RESULT_BILLING_UNAVAILABLE: {
                // fall through
            }
            case RESULT_DEVELOPER_ERROR: {
                // fall through
            }
            case RESULT_ERROR: {
                if (pendingPurchase != null) {
                    pendingPurchase.fail(3, systemMessage + ": " + msg.description);
                    pendingPurchase = null;
                }
            }
            break;
            case RESULT_ITEM_UNAVAILABLE: {
                if (pendingPurchase != null) {
                    pendingPurchase.fail(1, "Item ID did not exist on market.");
                    pendingPurchase = null;
                }
            }
            break;
            default: {
                String message = "responseCodeReceived: " + systemMessage + ": " + msg.description;
            }
            break;
        }
    }

    /**
     * Called when a transaction state changes. If the item was purchased,
     * enqueues a {@link PurchaseUnlocker} to run on the GL thread.
     *
     * @param launchState transaction state
     * @param productId   product identifier
     */
    @Override
    public final void onPurchaseStateChange(PurchaseState launchState, String productId) {
        // Marks the request so that the next RESULT_OK response completes it instead of starting
        // another restore.
        if (pendingPurchase != null) {
            pendingPurchase.done = true;
        }
        switch (launchState) {
            case PURCHASED: {
                if (listener != null) {
                    // Unlocking runs on the GL thread because it changes game flags and the
                    // banner; nothing is unlocked while no listener is set.
                    PMActivity.instance.queueEventOnGL(new PurchaseUnlocker(productId));
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Handles the restore-transactions result. On RESULT_OK,
     * persists a flag to suppress future restore attempts and finalises the
     * pending request. On failure, reports an error on the pending request.
     *
     * @param systemMessage result code for the restore operation
     */
    @Override
    public final void onRestoreTransactionsResponse(ResponseCode systemMessage) {
        if (systemMessage == ResponseCode.RESULT_OK) {
            // The flag written here is the same key RestoreCallback reads, so a successful restore
            // is never repeated automatically.
            SharedPreferences prefs = PMActivity.instance.getPreferences(0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("PMInAppStore.transActionsRestored", true);
            // commit writes synchronously, so the flag is stored before the pending task is
            // completed.
            editor.commit();
            if (pendingPurchase != null) {
                pendingPurchase.complete();
                pendingPurchase = null;
            }
        } else if (pendingPurchase != null) {
            pendingPurchase.fail(3, "RestoreTransactions failed: " + systemMessage);
            pendingPurchase = null;
        }
    }

    /** Cached reflective handle to the activity's startIntentSender, or null. */
    private static Method startIntentSenderMethod;

    /** Pre-allocated argument array for the reflective startIntentSender call. */
    private static Object[] invokeArgs = new Object[5];

    /**
     * Parameter types of Activity.startIntentSender(IntentSender, Intent, int, int, int); the
     * reflective lookup only matches this exact order.
     */
    private static final Class<?>[] intentSenderTypes = {
            IntentSender.class,
            Intent.class,
            int.class,
            int.class,
            int.class
    };

    /*
     * Looks up startIntentSender, registers the billing callbacks,
     * creates the billing service and sets up the product tables.
     */
    static {
        // Needs PMActivity.instance to exist before this class is first used, or the lookup and
        // setContext fail.
        try {
            startIntentSenderMethod =
                PMActivity.instance.getClass().getMethod("startIntentSender", intentSenderTypes);
        } catch (SecurityException ex) {
            startIntentSenderMethod = null;
        } catch (NoSuchMethodException ex) {
            startIntentSenderMethod = null;
        }
        // The listener is registered before connecting so no callback is missed.
        BillingService.setListener(handler);
        billingService = new BillingService();
        billingService.setContext(PMActivity.instance);
        billingService.connect();
        String[] skuList = new String[1];
        skuList[0] = "com.osao.themarbians.fullgame";
        skus = skuList;
        // This int table is built but never stored; only the float prices are kept.
        int[] priceList = new int[1];
        priceList[0] = 79;
        float[] floatPriceList = new float[1];
        floatPriceList[0] = 10.0f;
        prices = floatPriceList;
    }

}
