/*
 * Empty type; ProductLoader stores one instance per product ID as the query's data.
 */
package app.billing;

public final class ProductInfo {
}
