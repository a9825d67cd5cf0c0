package dk.torlatro.android.store;

import android.os.Bundle;

/**
 * One request to the Market billing service.
 */
public class BillingRequest {

	/** The Market method called, e.g. REQUEST_PURCHASE. */
	public final String label;

	/** The request bundle as it is sent. */
	final Bundle args = new Bundle();

	BillingRequest(String label) {
		this.label = label;
		// The label is sent as the method name; every request asks for API version 1.
		args.putString("BILLING_REQUEST", label);
		args.putInt("API_VERSION", 1);
	}
}
