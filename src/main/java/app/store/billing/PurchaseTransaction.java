package app.store.billing;

import app.task.Task;

/**
 * Transaction Task encapsulating a purchase process.
 */
public final class PurchaseTransaction extends Task {
	/**
	 * This is set by any purchase state change. It lets RESULT_OK complete the transaction instead
	 * of triggering a restore.
	 */
	public boolean responded = false;
}
