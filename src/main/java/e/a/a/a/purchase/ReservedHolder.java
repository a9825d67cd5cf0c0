package e.a.a.a.purchase;

/**
 * Entry created for each SKU when the store items are queried.
 */
public final class ReservedHolder {
}
