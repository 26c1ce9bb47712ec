/*
 * Sends in-app billing requests to the Market billing service and handles the intents it sends
 * back, choosing the work by intent action in onStart. Requests wait in the static pendingRequests
 * queue until onServiceConnected receives the binder and runs them in order. Responses are matched
 * to their callbacks by request id through requestCallbacks. Purchase state changes are posted to
 * a remote server, and the purchase is written to PurchaseDatabase only when that server reports
 * no error. Nonces are fetched from and deleted on the same server over HTTP.
 */
package com.norrelia.mytrails.billing;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.norrelia.mytrails.MyTrailsApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Service that sends Market billing requests and processes the messages
 * received from Android Market.
 */
public class BillingService extends Service implements ServiceConnection {
	/**
	 * Set by onServiceConnected and cleared by onServiceDisconnected; static, so every instance of
	 * this class shares one binder.
	 */
	static IMarketBillingService marketBillingService;
	/**
	 * Drained from the head by onServiceConnected; a request leaves the queue only after its
	 * runIfConnected returns true.
	 */
	static LinkedList<RequestCallback> pendingRequests = new LinkedList<RequestCallback>();
	/**
	 * Keyed by request id; the RESPONSE_CODE branch removes the entry for an answered id whether
	 * or not a callback was found.
	 */
	static HashMap<Long, RequestCallback> requestCallbacks = new HashMap<Long, RequestCallback>();

	/**
	 * attachBaseContext supplies the Context that inherited calls such as bindService,
	 * getPackageManager and unbindService delegate to.
	 */
	public final void attachContext(Context ctx) {
		attachBaseContext(ctx);
	}

	/**
	 * Returning null refuses client binds, so work arrives only through start intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Relax the thread policy through reflection so network calls may run here
		try {
			// StrictMode is looked up by reflection, so when the class or the LAX field is absent
			// the catch only logs and handling of the intent still proceeds.
			Class<?> cls = Class.forName("android.os.StrictMode");
			Class<?> policyCls = Class.forName("android.os.StrictMode$ThreadPolicy");
			Field policyField = policyCls.getField("LAX");
			Object lax = policyField.get(null);
			Method method = cls.getMethod("setThreadPolicy", policyCls);
			method.invoke(null, lax);
		} catch (Throwable e) {
			Log.d("MyTrails", "BillingService: onStart error expected on pre-Honeycomb");
			Log.d("MyTrails", "BillingService: onStart", e);
		}
		Log.d("MyTrails", "BillingService: onStart " + intent + " - " + startId);
		// With a null intent nothing is dispatched.
		if (intent != null)
		{
			String action = intent.getAction();
			Log.i("BillingService: ", "handleCommand() action: " + action);
			if ("com.norrelia.mytrails.billing.CONFIRM_NOTIFICATION".equals(action)) {
				String[] notifyIds = intent.getStringArrayExtra("notification_id");
				confirmNotifications(startId, notifyIds);
			} else if ("com.norrelia.mytrails.billing.GET_PURCHASE_INFORMATION".equals(action)) {
				String notifyId = intent.getStringExtra("notification_id");
				// The single id is wrapped because the request class takes an array of ids.
				String[] notifyIds = { notifyId };
				new GetPurchaseInformationRequest(this, startId, notifyIds).runRequest();
			} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
				String signedData = intent.getStringExtra("inapp_signed_data");
				String signature = intent.getStringExtra("inapp_signature");
				purchaseStateChanged(startId, signedData, signature);
			} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
				long requestId = intent.getLongExtra("request_id", -1);
				// A missing response_code extra falls back to RESULT_ERROR's ordinal, so an absent
				// code is handled as an error.
				int responseCodeIndex = intent.getIntExtra("response_code",
						ResponseCode.RESULT_ERROR.ordinal());
				ResponseCode responseCode = ResponseCode.valueOf(responseCodeIndex);
				RequestCallback callback = requestCallbacks.get(requestId);
				if (callback != null) {
					Log.d("BillingService: ", callback.getClass().getSimpleName() + ": " + responseCode);
					callback.responseCodeReceived(responseCode);
				}
				// remove the callback of the answered request
				requestCallbacks.remove(requestId);
			}
		}
	}

	/**
	 * Binds to the MarketBillingService and returns true if the bind succeeded.
	 * 
	 * @return true if the bind succeeded; false otherwise
	 */
	final boolean bindMarketService() {
		// Both a false return from bindService and a SecurityException end in the false return
		// below.
		try {
			Log.i("BillingService: ", "binding to Market billing service");
			boolean result = bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND"), this,
					Context.BIND_AUTO_CREATE);
			if (result) {
				return true;
			} else {
				Log.e("BillingService: ", "Could not bind to service.");
			}
		} catch (SecurityException e) {
			Log.e("BillingService: ", "Security exception: " + e);
		}
		return false;
	}

	public final boolean restoreTransactions() {
		return new RestoreTransactionsRequest(this).runRequest();
	}

	public final boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchaseRequest(this, productId, developerPayload).runRequest();
	}

	private boolean confirmNotifications(int startId, String[] notifyIds) {
		return new ConfirmNotificationsRequest(this, startId, notifyIds).runRequest();
	}

	/**
	 * Asks the server for a new nonce.
	 * 
	 * @return the nonce, or -1 if none could be obtained
	 */
	static long generateNonce() {
		// Issues a GET to the nonce endpoint with the user id; returns the "nonce" value only on
		// status 200 with that key present, and -1 on any other status, a missing key or an
		// IOException.
		Log.d("MyTrails", "BillingService: generateNonce");
		HttpURLConnection httpUrlConnection = null;
		try {
			URL url = new URL("https://billing.server.example:8443/nonce?dev_id=" + MyTrailsApp.getIdentity().getUserId());
			httpUrlConnection = (HttpURLConnection) url.openConnection();
			Log.d("MyTrails", "BillingService: generateNonce response code " + httpUrlConnection.getResponseCode());
			if (httpUrlConnection.getResponseCode() == 200) {
				InputStreamReader isr = new InputStreamReader(httpUrlConnection.getInputStream());
				@SuppressWarnings("unchecked")
				org.b.a.c response = (org.b.a.c) org.b.a.d.a(isr);
				Log.d("MyTrails", "BillingService: generateNonce " + response);
				// Casting to Number lets any numeric type in the response be read as a long.
				Number n = (Number) response.get("nonce");
				if (n != null)
					return n.longValue();
			}
		} catch (IOException e) {
			Log.d("MyTrails", "BillingService: generateNonce");
		} finally {
			if (httpUrlConnection != null)
				httpUrlConnection.disconnect();
		}
		return -1;
	}

	/**
	 * Tells the server that the given nonce is no longer needed.
	 */
	static void removeNonce(long nonce) {
		// Sends a DELETE for the given nonce; the response is only logged and IOExceptions are
		// swallowed, so the caller gets no sign of success or failure.
		Log.d("MyTrails", "BillingService: removeNonce " + nonce);
		HttpURLConnection httpUrlConnection = null;
		try {
			URL url = new URL("https://billing.server.example:8443/nonce?dev_id=" + MyTrailsApp.getIdentity().getUserId()
					+ "&nonce=" + nonce);
			httpUrlConnection = (HttpURLConnection) url.openConnection();
			httpUrlConnection.setRequestMethod("DELETE");
			if (httpUrlConnection.getResponseCode() == 200) {
				InputStreamReader isr = new InputStreamReader(httpUrlConnection.getInputStream());
				org.b.a.c response = (org.b.a.c) org.b.a.d.a(isr);
				Log.d("MyTrails", "BillingService: removeNonce " + response);
			}
		} catch (IOException e) {
			Log.d("MyTrails", "BillingService: removeNonce");
		} finally {
			if (httpUrlConnection != null)
				httpUrlConnection.disconnect();
		}
	}

	/**
	 * Verifies a purchase with the remote server, confirms any notification ids the server lists,
	 * and then records the first order of the signed data locally if verification succeeded.
	 */
	private void purchaseStateChanged(int startId, String signedData, String signature) {
		Log.d("MyTrails", "BillingService: purchaseStateChanged " + signedData + " - " + signature);
		// An empty payload is only logged; processing still continues.
		if (signedData == null || signedData.length() == 0)
			Log.e("MyTrails", "BillingService: purchaseStateChanged called with empty content");
		boolean verified = false;
		HttpURLConnection httpUrlConnection = null;
		try {
			// verCode stays 0 if the package lookup fails, and that 0 is what the server receives.
			int verCode = 0;
			try {
				verCode = getPackageManager().getPackageInfo(
						getApplicationInfo().packageName, 0).versionCode;
			} catch (Throwable e) {
				Log.e("MyTrails", "BillingService: ", e);
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Only the signed data and signature pass through URLEncoder; the other values are
			// appended as they are.
			URL url = new URL("https://billing.server.example:8443/subscription?" +
								  "purchase_string=" + URLEncoder.encode(signedData) +
								  "&purchase_signature=" + URLEncoder.encode(signature) +
								  "&email=" + prefs.getString("acra.user.email", null) +
								  "&dev_id=" + MyTrailsApp.getIdentity().getDeviceId() +
								  "&user_id=" + MyTrailsApp.getIdentity().getUserId() +
								  "&version=" + verCode +
								  "&parallel=" + prefs.getBoolean("offline_allotment_parallel", false));
			// The full URL, which carries the purchase data and identifiers, is logged only when
			// MyTrailsApp.debug is set.
			if(MyTrailsApp.debug)
				Log.d("MyTrails", "BillingService: purchaseStateChanged " + url);
			httpUrlConnection = (HttpURLConnection) url.openConnection();
			httpUrlConnection.setRequestMethod("POST");
			Log.d("MyTrails", "BillingService: purchaseStateChanged response code " + httpUrlConnection.getResponseCode());
			// On a non-200 status the error body is logged line by line and verified stays false.
			if (httpUrlConnection.getResponseCode() != 200) {
				BufferedReader in = new BufferedReader(
				        new InputStreamReader(httpUrlConnection.getErrorStream()));
				String inputLine;
				while ((inputLine = in.readLine()) != null)
					Log.e("MyTrails", "BillingService: " + inputLine);
				in.close();
			} else {
				InputStreamReader isr = new InputStreamReader(httpUrlConnection.getInputStream());
				@SuppressWarnings("unchecked")
				org.b.a.c response = (org.b.a.c) org.b.a.d.a(isr);
				Log.d("MyTrails", "BillingService: purchaseStateChanged " + response);
				if (response != null) {
					String err = (String) response.get("error");
					// Ids under successfulNotificationIds are confirmed even when an error is also
					// present; a failure here is caught so the error check below still runs.
					try {
						@SuppressWarnings("unchecked")
						org.b.a.a_2 notifyIds = (org.b.a.a_2) response.get("successfulNotificationIds");
						if (notifyIds != null)
							confirmNotifications(startId, (String[]) notifyIds.toArray(new String[notifyIds.size()]));
					} catch (Throwable t) {
						Log.e("MyTrails", "BillingService: ", t);
					}
					// Verification succeeds only when the response has no "error" entry.
					if (err == null) {
						verified = true;
						Log.d("MyTrails", "BillingService: purchaseStateChanged successful");
					} else {
						Log.d("MyTrails", "BillingService: purchaseStateChanged failed");
					}
				} else {
					Log.d("MyTrails", "BillingService: purchaseStateChanged failed");
				}
			}
		} catch (IOException e) {
			Log.d("MyTrails", "BillingService: purchaseStateChanged");
		} finally {
			if (httpUrlConnection != null)
				httpUrlConnection.disconnect();
		}
		// An unverified purchase returns here, before anything is written to PurchaseDatabase.
		if (!verified) {
			Log.d("MyTrails", "BillingService: purchaseStateChanged not recorded");
			return;
		}
		try {
			// Reads the signed data itself rather than the server reply. Only orders.get(0) is
			// recorded, so with two orders the second is ignored. Any missing key or wrong type
			// throws into the catch below and nothing is written.
			org.b.a.c json = (org.b.a.c) org.b.a.d.a(signedData);
			@SuppressWarnings("unchecked")
			org.b.a.a_2 orders = (org.b.a.a_2) json.get("orders");
			if (orders.size() != 0) {
				org.b.a.c order = (org.b.a.c) orders.get(0);
				order.get("notificationId");
				int purchaseState = ((Number)order.get("purchaseState")).intValue();
				String productId = (String) order.get("productId");
				order.get("orderId");
				long purchaseTime = ((Number)order.get("purchaseTime")).longValue();
				String developerPayload = (String) order.get("developerPayload");
				PurchaseDatabase.updatePurchase(PurchaseState.valueOf(purchaseState),
						productId, purchaseTime, developerPayload);
			}
		} catch (Throwable t) {
			Log.e("MyTrails", "BillingService: purchaseStateChanged", t);
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// This is the callback for bindService().
		Log.d("BillingService: ", "Billing service connected");
		// Turns the raw binder into the billing interface that queued requests use.
		marketBillingService = IMarketBillingService.Stub.asInterface(service);
		// Holds the largest startId among requests completed in this pass; -1 means none ran, so
		// the service is not stopped.
		int startId = -1;
		while (true) {
			RequestCallback request = pendingRequests.peek();
			if (request == null) {
				if (startId >= 0) {
					Log.i("BillingService: ", "stopping service, startId: " + startId);
					// stopSelf(int) stops the service only if startId is the most recent start id;
					// with requests 3 and 5 both completed, stopSelf(5) is called.
					stopSelf(startId);
				}
				return;
			}
			// A request that cannot run stays at the head of the queue, the loop ends and a new
			// bind is attempted so it runs on the next connection.
			if (!request.runIfConnected()) {
				break;
			}
			pendingRequests.remove();
			if (startId < request.getStartId()) {
				// Take note of the most recent startId processed.
				startId = request.getStartId();
			}
		}
		// A request could not be run: bind again
		bindMarketService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// This is the callback for bindService().
		Log.w("BillingService: ", "Billing service disconnected");
		// Clearing the static field stops the disconnected binder from being used by later calls.
		marketBillingService = null;
	}

	/**
	 * Unbinds from the Market billing service.
	 */
	public final void unbind() {
		// Can be called whether or not a bind is active, because the not-bound exception is
		// swallowed.
		try {
			unbindService(this);
		} catch (IllegalArgumentException e) {
			// Thrown when the service is not bound.
		}
	}
}
