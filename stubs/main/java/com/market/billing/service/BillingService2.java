/*
 * Stand-in for the Market billing service's AIDL interface (IMarketBillingService), which the
 * Market application publishes and the build does not have. It holds the one call the service
 * offers.
 */
package com.market.billing.service;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface BillingService2 extends IInterface {

	/** Sends one request bundle (BILLING_REQUEST names the method) and returns the answer. */
	Bundle sendRequest(Bundle bundle) throws RemoteException;
}
