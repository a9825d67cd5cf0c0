/*
 * Server-side Binder stub for one remote call that takes an optional Bundle and returns one.
 * asInterface gives back the local object when the binder is in the same process and wraps it in a
 * proxy otherwise. onTransact unpacks the request, calls the abstract sendRequest and packs its
 * result.
 */
package com.market.billing.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BillingServiceStub extends Binder implements BillingService2 {
	private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";
	static final int TRANSACTION_sendRequest = IBinder.FIRST_CALL_TRANSACTION;

	public BillingServiceStub() {
		this.attachInterface(this, DESCRIPTOR);
	}

	public static BillingService2 asInterface(IBinder obj) {
		if (obj == null)
			return null;

		final IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
		if (iface != null && iface instanceof BillingService2)
			return (BillingService2) iface;

		return new BillingServiceProxy(obj);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		boolean result = true;

		switch (code) {
		case INTERFACE_TRANSACTION:
			reply.writeString(DESCRIPTOR);
			break;

		case TRANSACTION_sendRequest:
			data.enforceInterface(DESCRIPTOR);

			Bundle bundle;
			// A leading int says whether a Bundle follows, with 0 meaning null; the reply uses the
			// same rule.
			if (data.readInt() != 0)
				bundle = Bundle.CREATOR.createFromParcel(data);
			else
				bundle = null;
			bundle = sendRequest(bundle);
			reply.writeNoException();
			if (bundle != null) {
				reply.writeInt(1);
				bundle.writeToParcel(reply, 1);
			} else
				reply.writeInt(0);
			break;

		default:
			// Other codes get Binder's default handling.
			result = super.onTransact(code, data, reply, flags);
			break;
		}

		return result;
	}
}
