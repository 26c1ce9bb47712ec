/*
 * Shows the subscription and offline status of one paid map and lets the user buy it. onCreate
 * uses reflection to read the static ITEM_ID, and optionally ITEM_ID_PURCHASE, from the loader
 * class of mapId. It then fills the attribution, offline, license and legend views from string
 * resources named after that id. Every onResume and every successful purchase calls
 * refreshSubscription, which fetches a JSON status off the UI thread and hands it to
 * showSubscriptionStatus. Buying goes from startPurchase to PurchaseActivity, then to
 * onActivityResult with request code 11, which calls showPurchased.
 */
package com.norrelia.mytrails.loader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.norrelia.mytrails.Help;
import com.norrelia.mytrails.HelpLite;
import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.account.NorreliaAccount;
import com.norrelia.mytrails.iap.PurchaseActivity;
import com.norrelia.mytrails.offliner.Offliner;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.UnionOfRectangles;

import org.json.simple.JSONObject;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class NorreliaLoaderEditor extends WebLoaderEditor {
	/**
	 * Dialog id built in onCreateDialog and shown from showPurchased.
	 */
	private static final int DIALOG_CREATE_NORRELIA_ACCOUNT = 4;

	protected TextView statusText;
	protected Button buyButton;
	protected Button copyButton;
	protected Button accountButton;
	protected ProgressBar progressBar;
	String itemId;
	SharedPreferences prefs;
	/**
	 * Stays null unless the loader class declares ITEM_ID_PURCHASE; startPurchase picks its launch
	 * method from it.
	 */
	private String purchaseItemId = null;
	/**
	 * Taken from the loader's isOverlay() in onCreate; when false, showSubscriptionStatus shows
	 * only the online line.
	 */
	boolean purchased = false;
	/**
	 * Limits the automatic retry after a failed fetch to one per activity instance, since it is
	 * never reset.
	 */
	boolean retried = false;

	public String getItemId() {
		return itemId;
	}

	@SuppressLint("SetTextI18n")
	void showSubscriptionStatus(JSONObject result, Number errorCode) {
		Number subscriptionEnd = (Number) result.get("subscription_end");
		Number totalTiles = (Number) result.get("total_tiles");
		Number offlineAllotment = (Number) result.get("area_allotment");
		Number offlineEnd = (Number) result.get("offline_end");
		String totalAreaDef = (String) result.get("total_area_def");

		// Only reached with errorCode null or 301. The full status shows when there was no error,
		// or when a 301 response still carries a nonzero area_allotment; otherwise the not-ok text
		// and the support buttons appear.
		if (offlineAllotment != null && offlineAllotment.longValue() != 0 || errorCode == null) {
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

			long totalKm2 = 0;
			if (totalAreaDef != null) {
				// computeArea() is divided by 1E6 and truncated, e.g. 2,500,000 gives 2; the value
				// stays 0 without total_area_def.
				totalKm2 = (long) (new UnionOfRectangles(totalAreaDef).computeArea() / 1E6f);
			}

			String offlineStatus;
			if (offlineAllotment == null || offlineAllotment.longValue() == 0) {
				offlineStatus = getString(R.string.subscription_offline_status_nok);
			} else {
				// offline_end here and total_tiles below are unboxed without a null check. If
				// either is missing, the exception reaches the catch in onPostExecute and the
				// waiting text stays.
				offlineStatus = getString(R.string.subscription_offline_status_ok, df.format(new Date(offlineEnd.longValue())), totalKm2, offlineAllotment.longValue());
				View offlinerButton = findViewById(R.id.download);
				// The download button is made visible only here and is not hidden again by this
				// class.
				offlinerButton.setVisibility(View.VISIBLE);
				offlinerButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						NorreliaLoaderEditor.this.startActivity(new Intent(NorreliaLoaderEditor.this, Offliner.class).putExtra("map_id", mapId));
					}
				});
			}

			String onlineStatus;
			if (subscriptionEnd == null) {
				onlineStatus = getString(R.string.subscription_online_status_nok);
			} else {
				onlineStatus = getString(R.string.subscription_online_status_ok, df.format(new Date(subscriptionEnd.longValue())), totalTiles.intValue());
			}

			if (purchased) {
				statusText.setText(onlineStatus + "\n" + offlineStatus);
			} else {
				statusText.setText(onlineStatus);
			}
		} else {
			statusText.setText(R.string.subscription_status_nok);
			copyButton.setVisibility(View.VISIBLE);
			accountButton.setVisibility(View.VISIBLE);
		}
	}

	void startPurchase() {
		// Hides the notice that showPurchased may have shown. Without a purchase override, itemId
		// itself is bought; with one, the override is bought and itemId is passed along as well.
		findViewById(R.id.subscription_status1).setVisibility(View.GONE);
		if (purchaseItemId == null) {
			PurchaseActivity.launchPurchaseWithTitle(this, itemId, getTitle().toString(), false);
		} else {
			PurchaseActivity.launchPurchaseForResult(this, purchaseItemId, getTitle().toString(), false, itemId);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.debug("MyTrails", "NorreliaLoaderEditor: onActivityResult " + requestCode + " - " + resultCode);
		// Request code 11 is handled here: RESULT_OK leads to showPurchased, anything else is only
		// logged; other codes go to the parent.
		if (requestCode == 11) {
			if (resultCode == Activity.RESULT_OK) {
				showPurchased();
			} else {
				Logger.warning("MyTrails", "NorreliaLoaderEditor: onActivityResult: purchase failed or cancelled");
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.debug("MyTrails", "NorreliaLoaderEditor: onCreate");

		MyTrailsApp.getInstance().finishCreating();

		// The layout is set before super.onCreate, so its views already exist while the parent's
		// onCreate runs.
		setContentView(R.layout.norrelia_loader);

		super.onCreate(savedInstanceState);
		// The parent may already have finished the activity; nothing below should run then.
		if (isFinishing()) return;

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		statusText = (TextView) findViewById(R.id.subscription_status);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		buyButton = (Button) findViewById(R.id.buy);
		buyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				startPurchase();
			}
		});

		copyButton = (Button) findViewById(R.id.copy);
		copyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				// Copies the device id, the user id from the inherited preferences (or a
				// not-logged-in note) and the version name.
				clipboard.setText("Device: " + MyTrailsApp.getInstance().getAppDeviceId() + " User: " + preferences.getString("norrelia_user_id", "not logged in") + " Version: " + MyTrailsApp.getVersionName());
				Toast.makeText(NorreliaLoaderEditor.this, R.string.uuid_copied, Toast.LENGTH_LONG).show();
			}
		});

		accountButton = (Button) findViewById(R.id.account);
		accountButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				NorreliaLoaderEditor.this.startActivity(new Intent(NorreliaLoaderEditor.this, NorreliaAccount.class));
			}
		});

		try {
			Class<?> loader = mapManager.getLoaderClass(mapId);
			Logger.debug("MyTrails", "NorreliaLoaderEditor: onCreate " + loader);
			// get(null) reads a static field. A missing ITEM_ID, a wrong type or a failed
			// instantiation below all land in the outer catch, which finishes the activity.
			itemId = (String) loader.getField("ITEM_ID").get(null);

			try {
				// This field is optional. Only NoSuchFieldException is caught here, so other
				// reflection errors still reach the outer catch.
				purchaseItemId = (String) loader.getField("ITEM_ID_PURCHASE").get(null);
			} catch (NoSuchFieldException e) {
				Logger.debug("MyTrails", "NorreliaLoaderEditor: no purchase override");
			}

			// newInstance needs an accessible no-argument constructor; the instance is only used
			// to read isOverlay().
			purchased = ((TileLoader) loader.newInstance()).isOverlay();
			Logger.debug("MyTrails", "NorreliaLoaderEditor: onCreate " + itemId + " - " + purchased);
		} catch (Throwable e) {
			Logger.errorWithThrowable("MyTrails", "NorreliaLoaderEditor: Could not get itemId " + mapId, e);
			finish();
			return;
		}

		// getIdentifier returns 0 when no such resource exists, e.g. item id igncad looks up
		// attribution_igncad; without one, the view keeps its layout text.
		int id= getResources().getIdentifier("attribution_" + getItemId(), "string", getPackageName());
		if (id != 0) {
			((TextView)findViewById(R.id.attribution)).setText(id);
		}

		id= getResources().getIdentifier("offline_" + getItemId(), "string", getPackageName());
		if (id != 0) {
			((TextView)findViewById(R.id.offline)).setText(id);
		} else {
			findViewById(R.id.offline).setVisibility(View.GONE);
		}

		View lizenceButton = findViewById(R.id.license);
		lizenceButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				String file = (String) view.getTag(R.id.file);
				if (file != null) {
					NorreliaLoaderEditor.this.startActivity(new Intent(NorreliaLoaderEditor.this, Help.class).putExtra("url", file));
					return;
				}
				String message = (String) view.getTag(R.id.message);
				if (message != null) {
					NorreliaLoaderEditor.this.startActivity(new Intent(NorreliaLoaderEditor.this, HelpLite.class).putExtra("message", message).putExtra("title", getString(R.string.license)).putExtra("no_more", true));
					return;
				}
			}
		});
		// A license file takes precedence over license text, matching the click handler's order;
		// with neither, the button is hidden.
		id= getResources().getIdentifier("license_file_" + getItemId(), "string", getPackageName());
		if (id != 0) {
			lizenceButton.setTag(R.id.file, getString(id));
		} else {
			id= getResources().getIdentifier("license_text_" + getItemId(), "string", getPackageName());
			if (id != 0) {
				lizenceButton.setTag(R.id.message, getString(id));
			} else {
				lizenceButton.setVisibility(View.GONE);
			}
		}

		View legendButton = findViewById(R.id.legend);
		legendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				String url = (String) view.getTag();
				if (url != null) {
					NorreliaLoaderEditor.this.startActivity(new Intent(NorreliaLoaderEditor.this, Help.class).putExtra("url", url));
					return;
				}
			}
		});
		// The legend address is stored as the plain view tag; without a legend_url_ string for the
		// item, the button is hidden.
		id= getResources().getIdentifier("legend_url_" + getItemId(), "string", getPackageName());
		if (id != 0) {
			legendButton.setTag(getString(id));
		} else {
			legendButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Logger.debug("MyTrails", "NorreliaLoaderEditor: onCreateDialog " + id);
		switch (id) {
		case DIALOG_CREATE_NORRELIA_ACCOUNT:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Not cancelable, so the user must answer; yes opens the account screen in register
			// mode, and no just closes.
			builder.setTitle(R.string.norrelia_account).setIcon(android.R.drawable.stat_sys_warning)
				.setMessage(getText(R.string.create_norrelia_account) + "\n\n" + getText(R.string.create_norrelia_account_question))
				.setCancelable(false)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						NorreliaLoaderEditor.this.startActivity(new Intent(NorreliaLoaderEditor.this, NorreliaAccount.class).putExtra("register", true));
					}
				})
				.setNegativeButton(android.R.string.no, null);
			AlertDialog alert = builder.create();
			return alert;

		default:
			return super.onCreateDialog(id, args);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MyTrailsApp.addHelpMenuItem(this, menu, R.string.help_premium_maps);
		return true;
	}

	@Override
	protected void onResume() {
		Logger.debug("MyTrails", "NorreliaLoaderEditor: onResume");
		super.onResume();
		// Runs on every resume, including the return from the purchase, account and offline
		// screens.
		refreshSubscription();
	}

	void showPurchased() {
		TextView status2 = (TextView) findViewById(R.id.subscription_status1);
		status2.setVisibility(View.VISIBLE);
		status2.setText(R.string.subscription_status_purchased);
		status2.setTextColor(Color.GREEN);
		refreshSubscription();
		// The account prompt appears only when the device id equals the user id.
		if (MyTrailsApp.getInstance().getAppDeviceId().equals(MyTrailsApp.getInstance().getAppUserId())) {
			showDialog(DIALOG_CREATE_NORRELIA_ACCOUNT);
		}
	}

	@SuppressLint("StaticFieldLeak")
	protected void refreshSubscription() {
		// THREAD_POOL_EXECUTOR lets this fetch run alongside other AsyncTasks instead of queuing
		// serially. Each call starts a new task, so fetches from onResume and showPurchased can
		// overlap.
		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... unused) {
				return AppUtil.fetchUrl("https://maps.tilevendor.example/subscription?dev_id=" + MyTrailsApp.getInstance().getAppUserId() + "&item_id=" + URLEncoder.encode(itemId)
						+ "&locale=" + URLEncoder.encode(Locale.getDefault().toString()),
						"updateSubscription");
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				try {
					progressBar.setVisibility(View.GONE);
					buyButton.setEnabled(true);

					// A null result from fetchUrl shows the error text and starts one retry, whose
					// onPreExecute replaces that text with the waiting message.
					if (result == null) {
						statusText.setText(R.string.subscription_status_error);
						if (!retried) {
							retried = true;
							refreshSubscription();
						}
						return;
					}

					Number errorCode = (Number) result.get("error_code");
					// Error code 301 is passed on like success, so showSubscriptionStatus can
					// still show offline data.
					if (errorCode == null || errorCode.intValue() == 301) {
						showSubscriptionStatus(result, errorCode);
					} else {
						statusText.setText(getString(R.string.subscription_status_nok));
						copyButton.setVisibility(View.VISIBLE);
						accountButton.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					Logger.errorWithThrowable("MyTrails", "NorreliaLoaderEditor: ", e);
				}
			}

			@Override
			protected void onPreExecute() {
				// Runs on the UI thread before the fetch: it hides the support buttons, which only
				// a failed status shows again.
				statusText.setText(R.string.subscription_status_wait);
				copyButton.setVisibility(View.GONE);
				accountButton.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
