/*
 * Stand-in for the binder proxy that the AIDL compiler makes for the Market billing service's
 * interface (IMarketBillingService.Stub.Proxy). It parcels a request the way BillingServiceStub
 * reads it.
 */
package com.market.billing.service;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class BillingServiceProxy implements BillingService2 {

	private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

	private final IBinder remote;

	BillingServiceProxy(IBinder remote) {
		this.remote = remote;
	}

	@Override
	public IBinder asBinder() {
		return remote;
	}

	@Override
	public Bundle sendRequest(Bundle bundle) throws RemoteException {
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(DESCRIPTOR);
			if (bundle != null) {
				data.writeInt(1);
				bundle.writeToParcel(data, 0);
			} else {
				data.writeInt(0);
			}
			remote.transact(BillingServiceStub.TRANSACTION_sendRequest, data, reply, 0);
			reply.readException();
			return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
		} finally {
			reply.recycle();
			data.recycle();
		}
	}
}
