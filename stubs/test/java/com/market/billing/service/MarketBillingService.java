/*
 * Stand-in for the Market application's billing service, the service behind
 * com.android.vending.billing.MarketBillingService.BIND, which exists on no machine here. Under
 * Robolectric it is registered for bindService. It answers the requests like the Market and
 * broadcasts its later answers on the context it is given, but its checkout is never paid: each
 * purchase ends cancelled by the user, unless a test's own call to setPaying(true) makes it pay.
 */
package com.market.billing.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

public class MarketBillingService extends BillingServiceStub {

	private final Context context;
	private boolean paying;
	private long lastRequestId;
	/** Products bought on this account; a restore reports them again. */
	private final ArrayList<String> owned = new ArrayList<String>();
	/** Purchases announced with IN_APP_NOTIFY and not yet confirmed, by notification id. */
	private final HashMap<String, String> notified = new HashMap<String, String>();

	public MarketBillingService(Context context) {
		this.context = context;
	}

	/** Only a test calls this; without it no purchase is ever paid. */
	public void setPaying(boolean paying) {
		this.paying = paying;
	}

	@Override
	public synchronized Bundle sendRequest(Bundle request) {
		final String method = request.getString("BILLING_REQUEST");
		final long requestId = ++lastRequestId;
		int code = 0;
		if ("REQUEST_PURCHASE".equals(method)) {
			final String productId = request.getString("ITEM_ID");
			final Bundle response = answer(0, requestId);
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(context, 0,
					new Intent("com.market.billing.CHECKOUT"), PendingIntent.FLAG_IMMUTABLE));
			// The checkout ends at once: paid, or cancelled by the user (code 1).
			if (paying) {
				final String notificationId = "notification" + requestId;
				owned.add(productId);
				notified.put(notificationId, productId);
				broadcastResponse(requestId, 0);
				final Intent notify = new Intent("com.android.vending.billing.IN_APP_NOTIFY");
				notify.putExtra("notification_id", notificationId);
				context.sendBroadcast(notify);
			} else {
				broadcastResponse(requestId, 1);
			}
			return response;
		} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
			final JSONArray orders = new JSONArray();
			for (String notificationId : request.getStringArray("NOTIFY_IDS")) {
				if (notified.containsKey(notificationId)) {
					orders.put(order(notified.get(notificationId), notificationId));
				}
			}
			broadcastState(request.getLong("NONCE"), orders);
		} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
			for (String notificationId : request.getStringArray("NOTIFY_IDS")) {
				notified.remove(notificationId);
			}
		} else if ("RESTORE_TRANSACTIONS".equals(method)) {
			final JSONArray orders = new JSONArray();
			for (String productId : owned) {
				orders.put(order(productId, null));
			}
			broadcastState(request.getLong("NONCE"), orders);
		} else if (!"CHECK_BILLING_SUPPORTED".equals(method)) {
			// RESULT_DEVELOPER_ERROR
			code = 5;
		}
		if (code == 0 && !"CHECK_BILLING_SUPPORTED".equals(method)) {
			broadcastResponse(requestId, 0);
		}
		return answer(code, requestId);
	}

	private static Bundle answer(int code, long requestId) {
		final Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", code);
		response.putLong("REQUEST_ID", requestId);
		return response;
	}

	private void broadcastResponse(long requestId, int code) {
		final Intent intent = new Intent("com.android.vending.billing.RESPONSE_CODE");
		intent.putExtra("request_id", requestId);
		intent.putExtra("response_code", code);
		context.sendBroadcast(intent);
	}

	private void broadcastState(long nonce, JSONArray orders) {
		final JSONObject data = new JSONObject();
		try {
			data.put("nonce", nonce);
			data.put("orders", orders);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		final Intent intent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
		intent.putExtra("inapp_signed_data", data.toString());
		// Always empty, unlike the Market, which signs the data so the app can check it against
		// its public key.
		intent.putExtra("inapp_signature", "");
		context.sendBroadcast(intent);
	}

	/** A paid order (purchase state 0); restored orders carry no notification id. */
	private JSONObject order(String productId, String notificationId) {
		// Orders carry no orderId or purchaseTime, fields the Market's orders do have.
		final JSONObject order = new JSONObject();
		try {
			order.put("productId", productId);
			order.put("purchaseState", 0);
			order.put("packageName", context.getPackageName());
			if (notificationId != null) {
				order.put("notificationId", notificationId);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return order;
	}
}
