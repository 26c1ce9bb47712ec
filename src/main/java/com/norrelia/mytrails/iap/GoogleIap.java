/*
 * Drives Google Play in-app billing for the purchase screen and registers each purchase with a
 * server. onCreate binds the billing service. Once connected, an already-owned purchase is sent to
 * the server again; otherwise the screen is reported ready. A purchase started by completePurchase
 * returns through onActivityResult under request code 11 and goes to registerPurchase, which posts
 * the data and signature on a background thread and consumes the tokens the server reports. On
 * failure, a notification offers to email support with the error details.
 */
package com.norrelia.mytrails.iap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.android.vending.billing.IInAppBillingService;
import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.model.Analytics;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class GoogleIap extends PurchaseActivity
{
	/**
	 * Non-null from bindBillingService until the service disconnects; onDestroy unbinds only while
	 * it is set.
	 */
	private ServiceConnection connection;
	/**
	 * Null until onServiceConnected and again after disconnect; completePurchase refuses to start
	 * while it is null.
	 */
	IInAppBillingService billingService = null;
	/**
	 * Token of an outstanding purchase whose retry failed; the retry cancel action sets it, and
	 * the Consume button of dialog 223 consumes and clears it.
	 */
	String pendingPurchaseToken = null;


	/**
	 * Fresh-purchase path: with no cancel action, the task ends by setting the activity result and
	 * finishing.
	 */
	private void registerPurchaseData (String purchaseData, String signature)
	{
		registerPurchase (purchaseData, signature, R.string.norrelia_processing_purchase, null);
	}

	/**
	 * Posts the purchase off the UI thread, consumes the returned tokens and reports the outcome.
	 * A null cancelAction makes the activity finish with RESULT_OK or RESULT_CANCELED. Otherwise
	 * the activity stays open and cancelAction runs only on failure.
	 */
	@SuppressLint ("StaticFieldLeak")
	private void registerPurchase (final String purchaseData, final String signature, final int progressMessage, final Runnable cancelAction)
	{
		new AsyncTask<Void, Void, Void> ()
		{
			ProgressDialog progressDialog = null;

			// These three fields are written in doInBackground and read in onPostExecute, where
			// they fill the support email.
			String registrationUrl;
			JSONObject	response = null;
			String errorMessage = null;

			@Override
			protected Void doInBackground (Void... params)
			{
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (getApplicationContext ());
				// Stays 0 if the package lookup fails; the request is still sent.
				int version = 0;
				try
				{
					version = getPackageManager ().getPackageInfo (getApplicationInfo ().packageName, 0).versionCode;
				}
				catch (Throwable ex)
				{
					Logger.errorWithThrowable ("MyTrails", "GoogleIap: ", ex);
				}

				Response resp = null;
				try
				{
					// Every value travels as a query parameter on an empty text/plain POST.
					// Purchase data, signature, email and locale are URL-encoded; the ids, version
					// and parallel flag are not.
					registrationUrl = "https://maps.vendor.example/subscription"
							+ "?purchase_string=" +  URLEncoder.encode (purchaseData, "UTF-8")
							+ "&purchase_signature=" +  URLEncoder.encode (signature, "UTF-8")
							+ "&email=" + URLEncoder.encode(MyTrailsApp.getInstance ().getDefaultEmail (), "UTF-8")
							+ "&dev_id=" + MyTrailsApp.getInstance ().getAppDeviceId ()
							+ "&user_id=" + MyTrailsApp.getInstance ().getAppUserId ()
							+ "&version=" + version
							+ "&parallel=" + prefs.getBoolean ("offline_allotment_parallel", false)
							+ "&locale=" +  URLEncoder.encode (Locale.getDefault ().toString ())
							+ "&store=ps3";

					if (MyTrailsApp.debuggable)
					{
						Logger.debug ("MyTrails", "GoogleIap: register subscription " + registrationUrl);
					}

					final Request request = new Request.Builder ().post (RequestBody.create (MediaType.parse ("text/plain"), "")).url (
							registrationUrl).build ();

					resp = MyTrailsApp.getBaseHttpClient ().newCall (request).execute ();
					Logger.debug ("MyTrails", "GoogleIap: register subscription response code " + resp.code ());
					if (resp.isSuccessful ())
					{
						// The body must be a JSON object; any other JSON value fails the cast and
						// is caught by the outer handler as a generic error.
						response = (JSONObject) JSONValue.parseWithException (resp.body ().charStream ());
						Logger.debug ("MyTrails", "GoogleIap: register subscription " + response);

						// An empty body parses to null. An object with any non-null error field
						// also counts as failure.
						if (response == null)
						{
							Logger.debug ("MyTrails", "GoogleIap: register subscription failed");
							errorMessage = "Server sent an empty response";
						}
						else if ((String) response.get ("error") != null)
						{
							Logger.debug ("MyTrails", "GoogleIap: register subscription failed");
							errorMessage = "Server sent an error response";
						}
						else
						{
							Logger.debug ("MyTrails", "GoogleIap: register subscription successful");
							try
							{
								// Each listed id is passed to consumePurchase as a purchase token,
								// on the background thread. One failed consume sets errorMessage,
								// and later successes don't clear it. For example, with ids [a, b]
								// and b failing, onPurchaseSuccessful runs once and the task still
								// reports failure.
								final JSONArray ids = (JSONArray) response.get ("successfulNotificationIds");
								if (ids != null)
								{
									for (Object o: ids)
									{
										if (o == null || !consumePurchase ((String) o))
										{
											Logger.error ("MyTrails", "GoogleIap: Could not consume");
											errorMessage = "Could not consume purchase";
										}
										else
											onPurchaseSuccessful ();
									}
								}
								else
								{
									// A successful response without successfulNotificationIds is
									// treated as a failure.
									Logger.error ("MyTrails", "GoogleIap: Empty response from server");
									errorMessage = "Empty response from server";
								}
							}
							catch (Throwable ex)
							{
								Logger.errorWithThrowable ("MyTrails", "GoogleIap: ", ex);
								errorMessage = "Could not parse response response";
							}
						}
					}
					else
					{
						// A non-2xx status logs the body and reports only the code, e.g. "Server
						// error: 500".
						Logger.error ("MyTrails", "GoogleIap: " + resp.body ().string ());
						errorMessage = "Server error: " + resp.code ();
					}
				}
				catch (Throwable ex)
				{
					// Network, encoding and cast failures all land here; the message carries the
					// exception's toString.
					Logger.errorWithThrowable ("MyTrails", "GoogleIap: doInBackground", ex);
					errorMessage = "Error: " + ex;
				}
				finally
				{
					AppUtil.closeQuietly (resp);
				}

				return null;
			}

			@Override
			protected void onPreExecute ()
			{
				// Runs on the UI thread before doInBackground. The dialog cannot be cancelled, so
				// the user waits out the server round trip.
				progressDialog = new ProgressDialog (GoogleIap.this);
				progressDialog.setIndeterminate (true);
				progressDialog.setMessage (getString (progressMessage));
				progressDialog.setCancelable (false);
				progressDialog.show ();
			}

			@Override
			protected void onPostExecute (Void result)
			{
				try
				{
					// A failure to dismiss is logged and does not stop the result handling below.
					if (progressDialog != null && progressDialog.isShowing ()) progressDialog.dismiss ();
				}
				catch (Exception ignore)
				{
					Log.e("MyTrails", "GoogleIap: ", ignore);
				}

				if (errorMessage != null)
				{
					Analytics.logEvent ("purchase_failed");
					Logger.logException (new RuntimeException ("Purchase failure"));

					// Tapping the failure notification opens an ACTION_SEND email to support. It
					// is prefilled with the error message, app version, device model and maker,
					// the request URL and the parsed response.
					final NotificationCompat.Builder builder = new NotificationCompat.Builder (getApplicationContext (), MyTrailsApp.ChannelType.general.name ());
					builder.setOngoing (false);
					builder.setAutoCancel (true);
					builder.setSmallIcon (android.R.drawable.stat_notify_error);
					builder.setTicker (getText (R.string.purchase_failed_notification_title));
					builder.setContentTitle (getText (R.string.purchase_failed_notification_title));
					builder.setContentText (getText (R.string.purchase_failed_notification_text));
					builder.setContentIntent (PendingIntent.getActivity (GoogleIap.this, 0,
							new Intent (Intent.ACTION_SEND).
									putExtra (Intent.EXTRA_SUBJECT, "MyTrails purchase failure").
									putExtra (Intent.EXTRA_EMAIL, new String[] {"support@vendor.example"}).
									putExtra (Intent.EXTRA_TEXT, errorMessage +
											"\n\nMyTrails version: " + MyTrailsApp.getVersionName () + " (build 2d723cea code 14415)" +
											"\nDevice: " + Build.MODEL + " (" + Build.MANUFACTURER + ")" +
											"\nURL: " + registrationUrl +
											"\nResult: " + response).
									setType ("text/plain"), 0));

					final NotificationManager nm = (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);
					// Posted under the failure-title string id, so a later failure replaces an
					// earlier notification.
					nm.notify (R.string.purchase_failed_notification_title, builder.build ());

					Toast.makeText (GoogleIap.this, R.string.purchase_failed_short, Toast.LENGTH_LONG).show ();
					// On the retry path, this stores the token and shows dialog 223.
					if (cancelAction != null) cancelAction.run ();
				}
				else
				{
					Toast.makeText (GoogleIap.this, R.string.purchase_success, Toast.LENGTH_LONG).show ();
					Analytics.logEvent ("purchase_succeeded");
				}

				// Only the fresh-purchase path finishes the activity; the retry path leaves it
				// open for dialog 223.
				if (cancelAction == null)
				{
					setResult (errorMessage == null ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
					finish ();
				}
			}
		}.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		Logger.debug ("MyTrails", "GoogleIap: onActivityResult " + requestCode + " - " + resultCode + " - " + AppUtil.describeIntent (data));
		// 11 is the request code completePurchase uses; any other code goes to the superclass.
		if (requestCode == 11)
		{
			if (resultCode == Activity.RESULT_CANCELED)
			{
				Toast.makeText (this, R.string.purchase_cancelled, Toast.LENGTH_LONG).show ();

				if (directPurchaseMessageView != null) directPurchaseMessageView.setVisibility (View.VISIBLE);
				if (vatMessageView != null) vatMessageView.setVisibility (View.VISIBLE);
			}
			else if (resultCode == Activity.RESULT_OK)
			{
				String purchaseData = data.getStringExtra ("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra ("INAPP_DATA_SIGNATURE");

				// Missing or empty data or signature fails at once, without contacting the server.
				if (purchaseData == null || purchaseData.length () == 0 || dataSignature == null || dataSignature.length () == 0)
				{
					Toast.makeText (this, R.string.purchase_failed_short, Toast.LENGTH_LONG).show ();
				}
				else
					registerPurchaseData (purchaseData, dataSignature);
			}
			else
				Toast.makeText (this, R.string.purchase_failed_short, Toast.LENGTH_LONG).show ();
		}
		else
			super.onActivityResult (requestCode, resultCode, data);
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		// Purchases cannot start until the binding begun here reaches onServiceConnected.
		bindBillingService ();
	}

	@Override
	protected Dialog onCreateDialog (int id)
	{
		switch (id)
		{
			case 223:
				// Shown by the retry cancel action. The positive button only dismisses, leaving
				// the purchase owned, so the next connection retries it. Consume consumes
				// pendingPurchaseToken and clears it.
				return new AlertDialog.Builder (this).setIcon (android.R.drawable.ic_dialog_alert).setTitle (
						R.string.purchase_failed_short).setMessage (R.string.purchase_failed_again).setCancelable (false).setPositiveButton (
						R.string.try_again_later, null).setNegativeButton (R.string.consume, new DialogInterface.OnClickListener ()
				{
					@Override
					public void onClick (DialogInterface dialog, int which)
					{
						if (pendingPurchaseToken != null)
						{
							consumePurchase (pendingPurchaseToken);
							pendingPurchaseToken = null;
						}
					}
				}).create ();
			case 224:
				// A plain alert whose OK button has no action.
				return new AlertDialog.Builder (this).setIcon (android.R.drawable.ic_dialog_alert).setTitle (
						R.string.no_iap_title).setMessage (R.string.no_iap_in_preview).setCancelable (false).setPositiveButton (
						android.R.string.ok, null).create ();
		}
		// Other ids, including 123, go to the superclass.
		return super.onCreateDialog (id);
	}

	@Override
	protected void onDestroy ()
	{
		super.onDestroy ();
		try
		{
			// Errors while unbinding are logged rather than thrown.
			if (connection != null) unbindService (connection);
		}
		catch (Throwable t)
		{
			Logger.errorWithThrowable ("MyTrails", "GoogleIap: onDestroy", t);
		}
	}

	@Override
	public void completePurchase (String productId)
	{
		if (billingService == null)
		{
			Toast.makeText (GoogleIap.this, R.string.iap_not_ready, Toast.LENGTH_LONG).show ();
			return;
		}

		// The app user id is sent as the payload argument.
		final PendingIntent pendingIntent = getPurchaseIntent  (productId, MyTrailsApp.getInstance ().getAppUserId ());
		if (pendingIntent == null)
		{
			Toast.makeText (GoogleIap.this, R.string.purchase_failed_short, Toast.LENGTH_LONG).show ();
			Logger.logException (new RuntimeException ("Purchase failed"));
			return;
		}

		try
		{
			Analytics.logItemEvent ("purchase_attempted", productId);
			Logger.info ("MyTrails", "GoogleIap: startPurchase " + productId);
			// Request code 11 routes the outcome to onActivityResult.
			startIntentSenderForResult (pendingIntent.getIntentSender (), 11, new Intent (), 0, 0, 0);
		}
		catch (IntentSender.SendIntentException e)
		{
			Logger.errorWithThrowable ("MyTrails", "GoogleIap: startPurchase", e);
			return;
		}
	}

	
	public void bindBillingService ()
	{
		// Skips binding once billingService is set.
		if (billingService == null)
		{
			connection  = new ServiceConnection ()
			{
				@Override
				public void onServiceConnected (ComponentName name, IBinder service)
				{
					// Owned in-app purchases are read first; only the first purchase and its
					// signature are re-registered.
					billingService = IInAppBillingService.Stub.asInterface (service);
					final Bundle b = getPurchases ();
					Logger.debug ("MyTrails", "GoogleIap: onServiceConnected " + AppUtil.describeBundle (b));
					final ArrayList<String> purchases = b.getStringArrayList ("INAPP_PURCHASE_DATA_LIST");
					final ArrayList<String> signatures = b.getStringArrayList ("INAPP_DATA_SIGNATURE_LIST");

					// Owned purchases have not yet been consumed, so one here is sent to the
					// server again with the retry progress text.
					if (purchases != null && purchases.size () > 0 && signatures != null)
					{
						onRetryingPurchase ();
						registerPurchase (purchases.get (0), signatures.get (0), R.string.norrelia_processing_purchase_again, new Runnable ()
						{
							@Override
							public void run ()
							{
								try
								{
									// The token is read from the purchase JSON; if parsing or a
									// cast fails, only a failure toast appears.
									pendingPurchaseToken = (String) ((JSONObject) JSONValue.parse (purchases.get (0))).get ("purchaseToken");
									showDialog (223);
								}
								catch (Exception ex)
								{
									Logger.errorWithThrowable ("MyTrails", "GoogleIap: run", ex);
									Toast.makeText (GoogleIap.this, R.string.purchase_failed_short, Toast.LENGTH_LONG).show ();
								}
							}
						});
					}
					else
					{
						// With nothing outstanding, the screen is told that billing is ready.
						onIapReady ();
						onNoOutstandingPurchase ();
					}
				}

				@Override
				public void onServiceDisconnected (ComponentName name)
				{
					// Clearing both fields lets a later bindBillingService bind again and keeps
					// onDestroy from unbinding.
					billingService = null;
					connection = null;
				}
			};

			try
			{
				// A false return from bindService is turned into an exception, so it shares the
				// logging and dialog 123 below.
				if (!bindService (new Intent ("com.android.vending.billing.InAppBillingService.BIND").setPackage (
						"com.android.vending"), connection, Context.BIND_AUTO_CREATE))
					throw new RuntimeException ("Could not connect to the service");
			}
			catch (Exception ex)
			{
				Logger.errorWithThrowable ("MyTrails", "GoogleIap: connect", ex);
				Logger.logException (ex);
				showDialog (123);
			}
		}
	}


	public boolean consumePurchase (String purchaseToken)
	{
		try
		{
			// A return of 0 counts as consumed; any other code, or a remote failure, gives false.
			return billingService.consumePurchase (3, getPackageName (), purchaseToken) == 0;
		}
		catch (RemoteException e)
		{
			Logger.errorWithThrowable ("MyTrails", "GoogleIap: consumePurchase", e);
			Logger.setStringKey ("reason", "consumePurchase");
			Logger.logException (e);
			return false;
		}
	}

	public PendingIntent getPurchaseIntent (String sku, String payload)
	{
		try
		{
			// Only a RESPONSE_CODE of 0 yields BUY_INTENT; otherwise null is returned, which
			// completePurchase reports as a failure.
			final Bundle b = billingService.getBuyIntent (3, getPackageName (), sku, "inapp", payload);
			Logger.debug ("MyTrails", "GoogleIap: getPurchaseIntent " + AppUtil.describeBundle (b));
			if (b.getInt ("RESPONSE_CODE") == 0)
			{
				return b.getParcelable ("BUY_INTENT");
			}
		}
		catch (RemoteException ex)
		{
			Logger.errorWithThrowable ("MyTrails", "GoogleIap: getPurchaseIntent", ex);
			return null;
		}

		return null;
	}

	public Bundle getPurchases ()
	{
		try
		{
			// Lists owned in-app items with a null continuation token; returns null on a remote
			// failure.
			return billingService.getPurchases (3, getPackageName (), "inapp", null);
		}
		catch (RemoteException e)
		{
			Logger.errorWithThrowable ("MyTrails", "GoogleIap: getPurchases", e);
			return null;
		}
	}
}
