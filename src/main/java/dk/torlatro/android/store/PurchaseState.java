package dk.torlatro.android.store;

/**
 * The state of a bought product, in the order of the Market's numbers (PURCHASED is 0).
 */
public enum PurchaseState {
	PURCHASED,
	CANCELED,
	REFUNDED;

	/** An unknown number counts as CANCELED. */
	static PurchaseState valueOf(int state) {
		final PurchaseState[] states = values();
		// The state is mapped by ordinal, so the constants must stay in the Market's order.
		return state >= 0 && state < states.length ? states[state] : CANCELED;
	}
}
