package e.a.a.a.purchase;

import task.ArrayTask;
import task.AsyncTask;
import task.TaskHandler;

/** Task callback that fills the query result with one entry per SKU. */
final class QueryItemsCallback implements TaskHandler {
    /**
     * Allocates {@link ReservedHolder} instances (one per SKU),
     * stores them on the task and completes it.
     */
    @Override
    public final void run(AsyncTask task) {
        ArrayTask arrayTask = (ArrayTask) task;
        ReservedHolder[] holders = new ReservedHolder[StoreManager.skus.length];
        for (int i = 0; i < StoreManager.skus.length; i++) {
            // The label built from the price is discarded; each holder is created empty.
            StringBuilder label = new StringBuilder().append("").append(StoreManager.prices[i]);
            holders[i] = new ReservedHolder();
        }
        arrayTask.setResults(holders);
        arrayTask.complete();
    }
}
