package app.leaderboard;

import app.store.StoreBridge;
import app.store.StoreCallback;
import async.task.ResultTask;
import async.task.Task;

public final class FullGameUnlock {

    /**
     * Status 2 also counts as finished so callers can go on to the purchase step.
     */
    private static int status;              // 0=idle, 1=querying product, 2=product ready, 3=purchasing, 4=purchased, -1=error
    private static String resultMessage;
    private static String[] productIds = { "com.example.game.fullgame" };

    private static ResultTask requestResult;
    private static Task        request;

    /** Initializes the store bridge and resets the state. */
    public static void startPurchaseCheck() {
        status = 0;
        resultMessage = null;
        // Callers must call beginLicenseQuery() afterwards; this only sets up the bridge.
        StoreBridge.initialize(new StoreCallback(), "");
    }

    /** Resets the unlock state. */
    public static void clearResult() {
        resultMessage = null;
        status = 0;
    }

    public static boolean isDone() {
        // True only for the error state, not for success.
        return status == -1;
    }

    public static String getResultMessage() {
        return resultMessage;
    }

    public static boolean isFinished() {
        return status == 2 || status == 4 || status == -1;
    }

    /**
     * Advances the request state machine: 1 → 2 once product details arrive,
     * 3 → 4 once the purchase succeeds, -1 on error.
     */
    public static void pollStatus() {
        if (status == 0) return;
        switch (status) {
            case 1:
                if (Task.isDoneOf(requestResult)) {
                    if (!requestResult.isSucceeded()) {
                        resultMessage = requestResult.getMessage();
                        status = -1;
                    } else if (requestResult.getResults() != null) {
                        // product details received
                        status = 2;
                    }
                    requestResult = null;
                }
                break;

            case 3:
                if (Task.isDoneOf(request)) {
                    if (!request.isSucceeded()) {
                        resultMessage = request.getMessage();
                        status = -1;
                    } else {
                        status = 4;
                    }
                    request = null;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Starts the product query.
     * @return true if the request was started, false if another is already under way.
     */
    public static boolean beginLicenseQuery() {
        // Only from idle, so a query cannot start while another request is under way.
        if (status != 0) return false;
        requestResult = StoreBridge.createProductQuery();
        requestResult.start4();
        status = 1;
        return true;
    }

    public static String getProductId() {
        return productIds[0];
    }

    /**
     * Starts the purchase of the full game once the product details are in.
     * @return true if the request was started, false otherwise.
     */
    public static boolean beginFullGameQuery() {
        // A purchase may only start once product details have arrived.
        if (status != 2) return false;
        request = StoreBridge.createPurchaseRequest(productIds[0]);
        request.start4();
        status = 3;
        return true;
    }
}
