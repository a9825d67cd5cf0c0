package app.sku;

/**
 * Record of a store product. Nothing is read from it yet.
 */
public final class SKUDetails {
}
