package app.store.billing;

/**
 * Listener handed to {@link BillingManager#initialize}.
 */
public final class StoreListener {
}
