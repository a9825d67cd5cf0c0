package app.store.billing;

import app.task.ArrayTask;
import app.task.Task;
import app.task.TaskCallback;

/**
 * Fills the products request with one item per product id and marks it succeeded.
 */
final class QueryProductsCallback implements TaskCallback {

	@Override
	public final void onComplete(Task task) {
		final ArrayTask arrayTask = (ArrayTask) task;
		// There is one item per product id. If prices is shorter than productIds, the loop throws
		// ArrayIndexOutOfBoundsException.
		final ProductItem[] skuItems = new ProductItem[BillingManager.productIds.length];

		for (int i = 0; i < BillingManager.productIds.length; i++) {
			final String priceString = "" + BillingManager.prices[i];
			skuItems[i] = new ProductItem((byte) 0);
		}

		arrayTask.setItems(skuItems);
		// This always succeeds synchronously and never fails the task.
		arrayTask.markSucceeded();
	}
}
