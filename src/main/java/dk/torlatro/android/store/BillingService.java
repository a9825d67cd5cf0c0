package dk.torlatro.android.store;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.market.billing.service.BillingService2;
import com.market.billing.service.BillingServiceStub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Client of the Market billing service (version 1). Each request is a bundle sent through the bound
 * service, which answers at once with a response code and later with a RESPONSE_CODE broadcast
 * naming the request. A purchase is announced with IN_APP_NOTIFY; its details are then fetched with
 * GET_PURCHASE_INFORMATION, arrive as PURCHASE_STATE_CHANGED and are confirmed with
 * CONFIRM_NOTIFICATIONS. Requests made before the service is bound wait for the connection.
 */
public class BillingService extends BroadcastReceiver implements ServiceConnection {

	private static final String ACTION_BIND = "com.android.vending.billing.MarketBillingService.BIND";
	private static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	private static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	private static final String ACTION_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	/**
	 * Static and shared by all instances. It must be registered before the first request, because
	 * answers call it without a null check.
	 */
	private static BillingListener listener;

	private Context context;
	private BillingService2 market;
	/**
	 * True while a bind is in progress, so sends made meanwhile only queue and do not bind again.
	 */
	private boolean binding;
	/** False once the Market answered CHECK_BILLING_SUPPORTED with an error. */
	private boolean supported = true;
	/**
	 * Requests made before the service was bound; onServiceConnected runs them in the order they
	 * were sent.
	 */
	private final LinkedList<BillingRequest> waiting = new LinkedList<BillingRequest>();
	/** Requests by the id the Market gave them, until their RESPONSE_CODE broadcast. */
	private final HashMap<Long, BillingRequest> sent = new HashMap<Long, BillingRequest>();
	/** Nonces sent and not yet answered; purchase information with another nonce is ignored. */
	private final HashSet<Long> nonces = new HashSet<Long>();
	private final SecureRandom random = new SecureRandom();

	public static void register(BillingListener billingListener) {
		listener = billingListener;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Listens for the Market's broadcasts and asks whether it supports billing.
	 * @return false if the Market billing service cannot be bound
	 */
	public boolean connect() {
		final IntentFilter filter = new IntentFilter(ACTION_RESPONSE_CODE);
		filter.addAction(ACTION_NOTIFY);
		filter.addAction(ACTION_STATE_CHANGED);
		// From Android 13 on, a receiver for another application's broadcasts must say so.
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
		} else {
			context.registerReceiver(this, filter);
		}
		// The answer to this request sets supported; until it arrives, purchases are still sent.
		return send(new BillingRequest("CHECK_BILLING_SUPPORTED"));
	}

	/**
	 * Asks the Market to report every product bought on this account again.
	 * @return false if the Market billing service cannot be bound
	 */
	public boolean restoreTransactions() {
		final BillingRequest request = new BillingRequest("RESTORE_TRANSACTIONS");
		// The nonce is kept so that purchase information answering this request is accepted.
		request.args.putLong("NONCE", newNonce());
		return send(request);
	}

	/**
	 * Starts buying a product; the Market answers through the listener.
	 * @return false if billing is not supported or the service cannot be bound
	 */
	public boolean requestPurchase(String productId, String developerPayload) {
		if (!supported) {
			return false;
		}
		final BillingRequest request = new BillingRequest("REQUEST_PURCHASE");
		request.args.putString("ITEM_ID", productId);
		request.args.putString("DEVELOPER_PAYLOAD", developerPayload);
		return send(request);
	}

	/**
	 * Synchronized because onReceive and the public requests both add to the set.
	 */
	private synchronized long newNonce() {
		final long nonce = random.nextLong();
		nonces.add(nonce);
		return nonce;
	}

	private synchronized boolean send(BillingRequest request) {
		// Added on every send, including requests that are queued until the bind completes.
		request.args.putString("PACKAGE_NAME", context.getPackageName());
		if (market != null) {
			run(request);
			return true;
		}
		waiting.add(request);
		if (!binding) {
			final Intent intent = new Intent(ACTION_BIND);
			intent.setPackage("com.android.vending");
			// If bindService returns false, the queue is dropped and false is returned. binding
			// stays false, so the next send tries to bind again.
			binding = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
			if (!binding) {
				waiting.clear();
			}
		}
		return binding;
	}

	/** Sends a request to the bound service; an error answer goes to the listener at once. */
	private void run(BillingRequest request) {
		// This is the answer used when the service has disconnected since the request was queued.
		ResponseCode code = ResponseCode.RESULT_SERVICE_UNAVAILABLE;
		if (market != null) {
			try {
				final Bundle response = market.sendRequest(request.args);
				// A response with no code counts as RESULT_ERROR.
				code = ResponseCode.valueOf(response.getInt("RESPONSE_CODE", ResponseCode.RESULT_ERROR.ordinal()));
				if (code == ResponseCode.RESULT_OK) {
					// The request is kept for its later RESPONSE_CODE broadcast; -1 means the
					// Market gave no id.
					final long requestId = response.getLong("REQUEST_ID", -1);
					if (requestId != -1) {
						sent.put(requestId, request);
					}
					final PendingIntent checkout = response.getParcelable("PURCHASE_INTENT");
					if (checkout != null) {
						// The checkout screen has to be started by the activity, so it is handed
						// to the listener.
						listener.startIntentSender(checkout, new Intent());
					}
					// An OK request is answered later by its broadcast; only failures reach
					// respond here.
					return;
				}
			} catch (RemoteException e) {
				// An unreachable service counts the same as an unbound one.
				code = ResponseCode.RESULT_SERVICE_UNAVAILABLE;
			}
		}
		respond(request, code);
	}

	/** Only purchase and restore answers concern the listener; the others are the client's own. */
	private void respond(BillingRequest request, ResponseCode code) {
		if ("CHECK_BILLING_SUPPORTED".equals(request.label)) {
			// Every answer to a check overwrites this, whether it is immediate or comes by
			// broadcast.
			supported = code == ResponseCode.RESULT_OK;
		} else if ("REQUEST_PURCHASE".equals(request.label)) {
			listener.onResponseCode(request, code);
		} else if ("RESTORE_TRANSACTIONS".equals(request.label)) {
			listener.onRestoreResponse(code);
		}
	}

	@Override
	public synchronized void onServiceConnected(ComponentName name, IBinder service) {
		// Cleared so that a send after a later disconnect binds again.
		binding = false;
		market = BillingServiceStub.asInterface(service);
		// Runs under this object's lock, so no new send can interleave with the queued requests.
		while (!waiting.isEmpty()) {
			run(waiting.removeFirst());
		}
	}

	@Override
	public synchronized void onServiceDisconnected(ComponentName name) {
		// binding is already false, so the next send binds again.
		market = null;
	}

	@Override
	public synchronized void onReceive(Context receiverContext, Intent intent) {
		final String action = intent.getAction();
		if (ACTION_RESPONSE_CODE.equals(action)) {
			// Removed so each request is answered once; an unknown id is ignored.
			final BillingRequest request = sent.remove(intent.getLongExtra("request_id", -1));
			if (request != null) {
				respond(request, ResponseCode.valueOf(intent.getIntExtra("response_code", ResponseCode.RESULT_ERROR.ordinal())));
			}
		} else if (ACTION_NOTIFY.equals(action)) {
			final BillingRequest request = new BillingRequest("GET_PURCHASE_INFORMATION");
			// Each notification gets its own nonce, which its PURCHASE_STATE_CHANGED answer must
			// carry.
			request.args.putLong("NONCE", newNonce());
			request.args.putStringArray("NOTIFY_IDS", new String[] { intent.getStringExtra("notification_id") });
			send(request);
		} else if (ACTION_STATE_CHANGED.equals(action)) {
			purchaseStateChanged(intent.getStringExtra("inapp_signed_data"));
		}
	}

	/** Reports each order of the purchase information, then confirms those that were notified. */
	private void purchaseStateChanged(String signedData) {
		try {
			final JSONObject data = new JSONObject(signedData);
			// Removing the nonce means the same information is accepted only once. A missing nonce
			// throws, so nothing is reported.
			if (!nonces.remove(data.getLong("nonce"))) {
				return;
			}
			final JSONArray orders = data.optJSONArray("orders");
			final ArrayList<String> notifyIds = new ArrayList<String>();
			// Information with no orders array reports nothing and confirms nothing.
			for (int i = 0; orders != null && i < orders.length(); i++) {
				final JSONObject order = orders.getJSONObject(i);
				// Orders without a notificationId are reported but not confirmed.
				if (order.has("notificationId")) {
					notifyIds.add(order.getString("notificationId"));
				}
				// An unknown state counts as CANCELED. A missing productId or purchaseState
				// throws, which ends the loop before any confirmation is sent.
				listener.onPurchaseStateChanged(PurchaseState.valueOf(order.getInt("purchaseState")), order.getString("productId"));
			}
			// Confirmation is sent only after every order has been reported.
			if (!notifyIds.isEmpty()) {
				final BillingRequest request = new BillingRequest("CONFIRM_NOTIFICATIONS");
				request.args.putStringArray("NOTIFY_IDS", notifyIds.toArray(new String[notifyIds.size()]));
				send(request);
			}
		} catch (JSONException e) {
			// Malformed purchase information reports nothing.
		}
	}
}
