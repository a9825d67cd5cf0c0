/*
 * Empty type; StoreManager unlocks purchases only once an instance is registered.
 */
package e.a.a.a.purchase;

public final class StoreListener {
}
