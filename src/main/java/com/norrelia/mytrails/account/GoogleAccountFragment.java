/*
 * Links the device's Google account to the app's own account server and shows whether that link
 * exists. Pressing connect starts GoogleSignInTask. Off the main thread it gets a Google OAuth
 * token from AccountManager and uses it to fetch the Google user id. It then sends the email,
 * token, id, locale, device and opt-in flag to the account server and stores the returned ids in
 * the default SharedPreferences. onPostExecute turns the returned exception into a toast, dialog
 * or screen change, and refreshConnectionState redraws the buttons from the same preference keys
 * that disconnect removes. onCreateView must run first, because it binds the views and preferences
 * every other method reads.
 */
package com.norrelia.mytrails.account;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.norrelia.mytrails.Help;
import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.uiutil.DialogHelper;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.Preference2;

import okhttp3.Request;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class GoogleAccountFragment extends Fragment implements View.OnClickListener {
	View disconnectButton;
	View connectButton;
	View privacyButton;
	CheckBox optInBox;
	SharedPreferences preferences;

	@SuppressLint("StaticFieldLeak")
	private class GoogleSignInTask extends AsyncTask<Void, Void, Exception> {
		String authToken = null;
		String authAccount = null;

		/**
		 * Used when the server answers with an error_code other than 312; the message is the
		 * server's error text, shown as a toast.
		 */
		class ServerErrorException extends RuntimeException {
			ServerErrorException(String detailMessage) {
				super(detailMessage);
			}
		}

		/**
		 * Used for error_code 312; the message is the server's error text, inserted into the
		 * mismatch dialog.
		 */
		class AccountMismatchException extends RuntimeException {
			AccountMismatchException(String detailMessage) {
				super(detailMessage);
			}
		}

		@SuppressLint("CommitPrefEdits") @Override
		protected Exception doInBackground(Void... params) {
			AccountManager accountManager = AccountManager.get(getActivity());

			try {
				// Passing the activity lets the account manager show its own account picker or
				// sign-in prompts; getResult blocks until they finish, which is why this runs in
				// doInBackground.
				AccountManagerFuture<Bundle> accountFuture = accountManager.getAuthTokenByFeatures("com.google", "oauth2:https://www.googleapis.com/auth/userinfo.profile", null, getActivity(), null, null, null, null);
				Bundle b = accountFuture.getResult();

				Logger.debug("MyTrails", "GoogleAccountFragment: doInBackground " + b.keySet());

				authToken = (String) b.get(AccountManager.KEY_AUTHTOKEN);
				authAccount = (String) b.get(AccountManager.KEY_ACCOUNT_NAME);

				// Thrown as IOException so the outer catch returns it and the user sees the "could
				// not connect" toast.
				if (authToken == null || authAccount == null)
					throw new IOException("Did not get an authToken or email address");

				ResponseBody response = null;
				try {
					// The first request trades the token for the Google profile, whose "id" field
					// is required before the account server is contacted.
					String url = "https://www.googleapis.com/oauth2/v1/userinfo?access_token=" + authToken;
					Request.Builder request = new Request.Builder();
					request.url(url);
					response = MyTrailsApp.getBaseHttpClient().newCall(request.build()).execute().body();
					JSONObject jo = (JSONObject) new JSONParser().parse(response.charStream());
					String id = (String) jo.get("id");

					Logger.debug("MyTrails", "GoogleAccountFragment: doInBackground " + jo);

					// Closed here because response is reassigned for the second request, and the
					// finally block closes only the last body.
					AppUtil.closeQuietly(response);

					if (id == null)
						throw new IOException("Google didn't return an ID");

					StringBuilder sb = new StringBuilder();
					sb.append("https://maps.appvendor.example/user?");
					sb.append("email=").append(authAccount);
					sb.append("&google_auth_token=").append(URLEncoder.encode(authToken));
					sb.append("&google_id=").append(URLEncoder.encode(id));
					sb.append("&locale=").append(URLEncoder.encode(Locale.getDefault().toString()));
					sb.append("&dev_id=").append(MyTrailsApp.getInstance().getAppDeviceId());
					sb.append("&dev_name=").append(URLEncoder.encode(Build.MODEL));
					// optedIn was captured from the checkbox in onPreExecute on the main thread.
					sb.append("&optin=").append(optedIn);
					// A user id already stored on the device is sent along; none is sent on a
					// first connect.
					if (preferences.contains("norrelia_user_id"))
						sb.append("&user_id=").append(preferences.getString("norrelia_user_id", null));

					// maskSecret hides the encoded token, so the logged URL carries no usable
					// credential.
					Logger.debug("MyTrails", "GoogleAccountFragment: doInBackground " + AppUtil.maskSecret(sb.toString(), URLEncoder.encode(authToken)));

					request = new Request.Builder();
					request.url(sb.toString());
					response = MyTrailsApp.getBaseHttpClient().newCall(request.build()).execute().body();
					jo = (JSONObject) new JSONParser().parse(response.charStream());

					Logger.debug("MyTrails", "GoogleAccountFragment: doInBackground " + jo);

					// The value is read through Number, because the JSON parser yields a numeric
					// object rather than an int. Returning here skips the token invalidation below
					// and stores nothing.
					if (jo.containsKey("error_code")) {
						if (((Number) jo.get("error_code")).intValue() == 312)
							return new AccountMismatchException((String) jo.get("error"));
						else
							return new ServerErrorException((String) jo.get("error"));
					}

					// Written only after both requests succeed. Together with norrelia_user_id,
					// these keys make refreshConnectionState show the connected state.
					Editor e = preferences.edit();
					e.putString("google_id", id).putString("norrelia_username", authAccount);
					// An existing norrelia_user_id is never overwritten by the server's value.
					if (jo.containsKey("user_id") && !preferences.contains("norrelia_user_id"))
						e.putString("norrelia_user_id", (String) jo.get("user_id"));
					e.apply();

					Logger.debug("MyTrails", "GoogleAccountFragment: doInBackground connected");
				} catch (IOException e) {
					Logger.errorWithThrowable("MyTrails", "GoogleAccountFragment: doInBackground", e);
					return e;
				} catch (ParseException e) {
					Logger.errorWithThrowable("MyTrails", "GoogleAccountFragment: doInBackground", e);
					// Rethrown as IOException; the outer catch handles it, so a bad reply shows
					// the same "could not connect" toast as a network failure.
					throw new IOException(e.getMessage());
				} finally {
					AppUtil.closeQuietly(response);
				}
				Logger.debug("MyTrails", "GoogleAccountFragment: doInBackground invalidating token");
				// Reached only on success. It drops the cached token, so the next connect asks the
				// account manager for a fresh one.
				accountManager.invalidateAuthToken("com.google", authToken);
			} catch (AuthenticatorException e) {
				Logger.errorWithThrowable("MyTrails", "GoogleAccountFragment: doInBackground", e);
				return e;
			} catch (OperationCanceledException e) {
				// Cancellation is returned like the other failures, but no branch in onPostExecute
				// reacts to it.
				Logger.info("MyTrails", "GoogleAccountFragment: doInBackground user cancelled");
				return e;
			} catch (IOException e) {
				Logger.errorWithThrowable("MyTrails", "GoogleAccountFragment: doInBackground", e);
				return e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Exception exception) {
			// The fragment can be detached before the task ends; in that case the views are left
			// untouched.
			if (getActivity() == null)
				return;

			getActivity().setProgressBarIndeterminateVisibility(false);
			connectButton.setEnabled(true);

			// Hands over to the NorreliaAccount screen with no_auto_google set and closes this
			// one. A cancelled sign-in matches no branch and only re-enables the buttons.
			if (exception instanceof AuthenticatorException) {
				Toast.makeText(getActivity(), R.string.google_account_none, Toast.LENGTH_LONG).show();
				startActivity(new Intent(getActivity(), NorreliaAccount.class).putExtra("no_auto_google", true));
				getActivity().finish();
			} else if (exception instanceof IOException)
				Toast.makeText(getActivity(), R.string.could_not_connect, Toast.LENGTH_LONG).show();
			else if (exception instanceof ServerErrorException)
				Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
			else if (exception instanceof AccountMismatchException) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.google_account_mismatch_title)
						.setMessage(getString(R.string.google_account_mismatch_message, exception.getMessage()))
								.setPositiveButton(android.R.string.ok, null)
								.setNeutralButton(R.string.more_info, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										startActivity(new Intent(getActivity(), Help.class).putExtra("url",
                                                AppUtil.toFrenchUrl("https://www.hikingguide.example/account_mismatch/?template=simple")));
									}
								});
				builder.show();
			}

			// Runs for every outcome, which re-enables the opt-in box and buttons to match
			// whatever the preferences now hold.
			refreshConnectionState();
			if (exception == null)
				onLoginSuccess();
		}

		@Override
		protected void onPreExecute() {
			// Connect is disabled while the task runs so a second task cannot start. The opt-in
			// box stays disabled until refreshConnectionState decides otherwise.
			getActivity().setProgressBarIndeterminateVisibility(true);
			connectButton.setEnabled(false);
			optInBox.setEnabled(false);
			// Read here because doInBackground runs off the main thread and uses this copy instead
			// of the checkbox.
			optedIn = optInBox.isChecked();
		}
	}

	/** Opt-in checkbox state, read when connecting and sent with the account request */
	private boolean optedIn;
	private TextView statusView;

    /**
     * No norrelia_user_id means not connected. A user id without google_id means connected by
     * other means, and Connect stays offered. Both keys mean linked to Google. statusView is
     * absent in one of the layouts.
     */
    private void refreshConnectionState() {
		if (!preferences.contains("norrelia_user_id")) {
			if (statusView != null)
				statusView.setText(R.string.google_account_note_not_connected);
			connectButton.setVisibility(View.VISIBLE);
			disconnectButton.setVisibility(View.GONE);
			optInBox.setEnabled(true);
		} else if (!preferences.contains("google_id")) {
			if (statusView != null)
				statusView.setText(R.string.google_account_note_norrelia_connected);
			connectButton.setVisibility(View.VISIBLE);
			disconnectButton.setVisibility(View.GONE);
			optInBox.setEnabled(true);
		} else {
			if (statusView != null)
                statusView.setText(getString(R.string.google_account_note_connected, preferences.getString("norrelia_username", "-")));
			connectButton.setVisibility(View.GONE);
			disconnectButton.setVisibility(View.VISIBLE);
			// Once linked, the opt-in box is locked, since its value is sent only during connect.
			optInBox.setEnabled(false);
		}
    }

    /**
     * If the activity was started with a return_on_login extra, it reports RESULT_OK to its caller
     * and closes. The license check runs either way whenever the app instance exists.
     */
    void onLoginSuccess() {
        Logger.debug("MyTrails", "GoogleAccountFragment: loginSuccess " + AppUtil.describeIntent(getActivity().getIntent()));
        if (getActivity().getIntent() != null && getActivity().getIntent().hasExtra("return_on_login")) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
        if (MyTrailsApp.getInstance() != null)
            MyTrailsApp.getInstance().checkLicense(null, false);
    }

	/* Responding to button presses */

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.connect:
			// Connecting requires the accepted-privacy flag; without it the user only gets a toast
			// and no task starts.
			if (!Preference2.ACCEPTED_PRIVACY.getBoolean2()) {
				Toast.makeText(requireActivity(), R.string.accept_privacy, Toast.LENGTH_LONG).show();
				break;
			}
			new GoogleSignInTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;
		case R.id.disconnect:
			// Removes every account key, including both password forms and google_id, so the
			// refresh below shows the not-connected state.
			preferences.edit().remove("norrelia_username").remove("norrelia_user_id").remove("norrelia_password").remove("norrelia_password_cry").remove(
					"google_id").apply();
			refreshConnectionState();
			break;
		case R.id.norrelia_override:
			Intent intent = new Intent(getActivity(), NorreliaAccount.class);
			// Copies the incoming extras so flags such as return_on_login reach the
			// NorreliaAccount screen. no_auto_google is put afterwards, so it overrides any copied
			// value.
			if (getActivity().getIntent() != null)
				intent.putExtras(getActivity().getIntent());
			intent.putExtra("no_auto_google", true);
			startActivity(intent);
			getActivity().finish();
			break;
		case R.id.privacy:
			DialogHelper.createPrivacyDialog(requireActivity()).show();
			break;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
        Logger.debug("MyTrails", "GoogleAccountFragment: onCreateOptionsMenu");
        MyTrailsApp.addHelpMenuItemWithUrl(getActivity(), menu, R.string.help_norrelia_account,
                NorreliaAccount.helpUrl);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Intent intent = getActivity().getIntent();
		// A true "simple" extra selects the reduced layout. The status, message and override views
		// are null-checked because this layout may lack them.
		View v = inflater.inflate(intent != null && intent.getBooleanExtra("simple", false) ?
			R.layout.google_account_simple : R.layout.google_account, null);
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		connectButton = v.findViewById(R.id.connect);
		connectButton.setOnClickListener(this);
		privacyButton = v.findViewById(R.id.privacy);
		privacyButton.setOnClickListener(this);
		disconnectButton = v.findViewById(R.id.disconnect);
		disconnectButton.setOnClickListener(this);
		optInBox = (CheckBox) v.findViewById(R.id.optin);
		statusView = (TextView) v.findViewById(R.id.status);
		View overrideButton = v.findViewById(R.id.norrelia_override);
		if (overrideButton != null)
			overrideButton.setOnClickListener(this);
		getActivity().setProgressBarIndeterminateVisibility(false);

		TextView messageView = (TextView) v.findViewById(R.id.message);
		// The "message" extra carries a string resource id that replaces the layout's intro text.
		if (messageView != null && intent!= null && intent.hasExtra("message"))
			messageView.setText(intent.getIntExtra("message", R.string.google_account_intro));

		setHasOptionsMenu(true);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshing on every resume picks up preference changes made while another screen was in
		// front.
		refreshConnectionState();
	}
}
