/*
 * Runs a two-step store flow as a polled state machine. begin initializes the billing manager, and
 * startInventoryQuery moves the state from 0 to 1. poll turns a finished query into 2 or -1,
 * startPurchase moves 2 to 3, and poll then turns a finished purchase into 4 or -1. Each start
 * method returns false and does nothing when called from the wrong state, so callers poll until
 * the previous step is done before starting the next.
 */
package app.game.engine;

import app.billing.BillingManager;
import app.billing.ProductInfo;
import app.billing.StoreListener;
import app.jobs.Job;
import app.jobs.ObjectJob;

public final class BillingFlow {
    private static Job purchaseRequest;
    private static ObjectJob inventoryRequest;
    private static String errorMessage;
    /**
     * 0 idle, 1 querying products, 2 products received, 3 purchasing, 4 purchased, -1 failed with
     * errorMessage set.
     */
    private static int state = 0;
    private static String[] productIds = {"com.osao.themarbians.fullgame"};

    public static void begin() {
        state = 0;
        errorMessage = null;
        BillingManager.init(new StoreListener(), "");
    }

    /**
     * Unlike begin, this does not reinitialize the billing manager; it only returns to state 0 so
     * a new query can be started.
     */
    public static void clearState() {
        errorMessage = null;
        state = 0;
    }

    public static boolean hasFailed() {
        return state == -1;
    }

    public static String getErrorMessage() {
        return errorMessage;
    }

    public static boolean isFinished() {
        // State 2 also counts as finished, so a caller waiting on the product query stops waiting
        // there and can then call startPurchase.
        return state == 2 || state == 4 || state == -1;
    }

    public static void poll() {
        if (state == 0) return;
        switch (state) {
            case 1:
                if (Job.isNullOrCompleted(inventoryRequest)) {
                    if (inventoryRequest.isSucceeded()) {
                        // Only non-null product data advances to state 2; a successful query with
                        // null data leaves the state at 1.
                        if ((ProductInfo[]) inventoryRequest.getData() != null) {
                            state = 2;
                        }
                    } else {
                        errorMessage = inventoryRequest.getErrorMessage();
                        state = -1;
                    }
                    inventoryRequest = null;
                }
                break;
            case 3:
                if (Job.isNullOrCompleted(purchaseRequest)) {
                    if (purchaseRequest.isSucceeded()) {
                        state = 4;
                    } else {
                        errorMessage = purchaseRequest.getErrorMessage();
                        state = -1;
                    }
                    purchaseRequest = null;
                }
                break;
        }
    }

    public static boolean startInventoryQuery() {
        if (state != 0) return false;
        inventoryRequest = BillingManager.createProductQuery();
        inventoryRequest.start3();
        state = 1;
        return true;
    }

    public static String getProductId() {
        return productIds[0];
    }

    public static boolean startPurchase() {
        if (state != 2) return false;
        purchaseRequest = BillingManager.createPurchaseRequest(productIds[0]);
        purchaseRequest.start3();
        state = 3;
        return true;
    }
}
