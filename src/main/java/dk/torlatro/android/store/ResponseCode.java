package dk.torlatro.android.store;

/**
 * The Market's response codes, in the order of their numbers (RESULT_OK is 0).
 */
public enum ResponseCode {
	RESULT_OK,
	RESULT_USER_CANCELED,
	RESULT_SERVICE_UNAVAILABLE,
	RESULT_BILLING_UNAVAILABLE,
	RESULT_ITEM_UNAVAILABLE,
	RESULT_DEVELOPER_ERROR,
	RESULT_ERROR;

	/** An unknown number counts as RESULT_ERROR. */
	static ResponseCode valueOf(int code) {
		final ResponseCode[] codes = values();
		// The code indexes values(), so reordering the constants changes every decoded code; for
		// example, 6 is RESULT_ERROR.
		return code >= 0 && code < codes.length ? codes[code] : RESULT_ERROR;
	}
}
