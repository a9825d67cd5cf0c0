/*
 * Wraps a string as a ProductItem by passing it unchanged to the parent constructor.
 */
package app.effects;

import app.store.billing.ProductItem;

public final class BillingError extends ProductItem {
    public BillingError(String data) {
        super(data);
    }
}
