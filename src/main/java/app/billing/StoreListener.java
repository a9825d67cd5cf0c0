/*
 * Empty type; init stores an instance, and purchases unlock only once that stored value is
 * non-null.
 */
package app.billing;

public final class StoreListener {
}
