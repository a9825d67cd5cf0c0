/*
 * Drives a two-step store flow through an integer state: 0 idle, 1 querying items, 2 items
 * received, 3 purchasing, 4 purchase finished, and -1 failed. beginRequest and beginVerify each
 * start an asynchronous request only from the state just before it. poll is called repeatedly: it
 * checks whether the pending task has finished, then either moves the state forward or stores the
 * task's message as the error, and drops the task reference. isDone reports any of the three
 * resting states 2, 4 and -1.
 */
package app.effects;

import task.AsyncTask;
import task.ArrayTask;
import e.a.a.a.purchase.ReservedHolder;
import e.a.a.a.purchase.StoreListener;
import e.a.a.a.purchase.StoreManager;

public final class FullGameBilling {
    private static AsyncTask client;
    private static ArrayTask task;
    private static String errorMessage;
    private static int state;
    /**
     * Only the first entry is used, both as the purchased product and as the value getProductId
     * returns.
     */
    private static String[] productIds = {"com.example.game.fullgame"};

    public static void start() {
        // Resets the flow to idle, so that beginRequest can run, before the store manager is
        // initialized.
        state = 0;
        errorMessage = null;
        StoreManager.init(new StoreListener(), "");
    }

    public static void reset() {
        errorMessage = null;
        state = 0;
    }

    public static boolean hasFailed() {
        return state == -1;
    }

    public static String getError() {
        return errorMessage;
    }

    public static boolean isDone() {
        return state == 2 || state == 4 || state == -1;
    }

    public static void poll() {
        // State 0 has nothing pending, so polling does nothing until a request has started.
        if (state != 0) {
            switch (state) {
                case 1:
                    if (AsyncTask.isTaskFinished(task)) {
                        if (task.isSucceeded()) {
                            Object data = task.getValues();
                            // The state advances to 2 only when the result array is non-null; a
                            // successful query with no array leaves the state at 1.
                            if ((ReservedHolder[]) data != null) {
                                state = 2;
                            }
                        } else {
                            errorMessage = task.getMessage();
                            state = -1;
                        }
                        // The reference is cleared after either outcome, so each finished task is
                        // handled once.
                        task = null;
                    }
                    break;
                case 3:
                    if (AsyncTask.isTaskFinished(client)) {
                        if (client.isSucceeded()) {
                            state = 4;
                        } else {
                            errorMessage = client.getMessage();
                            state = -1;
                        }
                        client = null;
                    }
                    break;
            }
        }
    }

    public static boolean beginRequest() {
        if (state == 0) {
            task = StoreManager.createQueryItemsRequest();
            task.execute();
            state = 1;
            return true;
        }
        return false;
    }

    public static String getProductId() {
        return productIds[0];
    }

    public static boolean beginVerify() {
        // A purchase can start only once the item query has reached state 2; in any other state
        // this returns false and creates no request.
        if (state == 2) {
            client = StoreManager.createPurchaseRequest(productIds[0]);
            client.execute();
            state = 3;
            return true;
        }
        return false;
    }
}
