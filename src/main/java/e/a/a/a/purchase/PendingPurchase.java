package e.a.a.a.purchase;

import task.AsyncTask;

/**
 * Represents an in-flight purchase or restore transaction.
 * Subclasses {@link AsyncTask} to integrate with the task-queue system.
 */
public final class PendingPurchase extends AsyncTask {
    /** {@code true} once a purchase state change has been received for this request. */
    public boolean done = false;
}
