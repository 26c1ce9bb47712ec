/*
 * Account screen for a remote trail service, built on the Account base class. The overrides name
 * the preference keys, layout and upload key the base class uses. checkConnection checks the typed
 * username and password against the service. Dialog id 1 registers a new account in a background
 * task and, on a "success" reply, copies the new username and password into the login fields.
 * readPassword is a static helper that moves a legacy plain-text password to its encoded key.
 */
package com.norrelia.mytrails.account;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;

import okhttp3.ResponseBody;
import okhttp3.Request;

import java.net.URLEncoder;

public class My_TrailsAccount extends Account {
	// Moves a plain-text password to the encrypted key on first read
	public static String readPassword(SharedPreferences sp) {
		com.android.vending.licensing.Obfuscator crypter = MyTrailsApp.getLicenseCrypter("YOUR_CREDENTIALS_KEY");
		String password = null;

		// When the legacy key exists, its value is returned and replaced by the encoded copy in a
		// single edit, so later calls take the else branch.
		if (sp.contains("my_trails_password")) {
			password = sp.getString("my_trails_password", "");
			sp.edit().putString("my_trails_password_cry", crypter.obfuscate(password)).remove("my_trails_password").apply();
		} else {
			try {
				// Any failure while decoding is only logged, and the method then returns null.
				password = crypter.unobfuscate(sp.getString("my_trails_password_cry", null));
			} catch (Throwable t) {
				Logger.debugWithThrowable("MyTrails", "My_TrailsAccount: getPassword", t);
			}
		}
		return password;
	}

	static final String APIKEY = "YOUR_API_KEY";

	@Override
	public String getPasswordPrefKey() {
		return "my_trails_password_cry";
	}

	@Override
	public String getLegacyPasswordKey() {
		return "my_trails_password";
	}

	@Override
	public String getUsernamePrefKey() {
		return "my_trails_username";
	}

	@Override
	public int getLayoutId() {
		return R.layout.my_trails_account;
	}

	@Override
	public String getUploadPrefKey() {
		return "my_trails_auto_upload";
	}

	/**
	 * Returns true only when the body is exactly "success", false for any other reply, and null
	 * when the request or read fails. A caller can therefore tell a rejected login from no
	 * connection.
	 */
	@Override
	public Boolean checkConnection(boolean throwOnError) {
		StringBuilder sb = new StringBuilder();
		String password = passwordView.getText().toString();

		sb.append("https://routepartner.example/service_registrationcheck.php?").append("apikey=").append(APIKEY);
		sb.append("&").append("username=").append(URLEncoder.encode(usernameView.getText().toString()));
		sb.append("&").append("password=").append(URLEncoder.encode(password));

		// The encoded password is masked, so it does not appear in the log.
		Logger.debug("MyTrails", "My_TrailsAccount: checkConnection " + AppUtil.maskSecret(sb.toString(), URLEncoder.encode(password)));

		ResponseBody response = null;
		try {
			Request.Builder request = new Request.Builder();
			request.url(sb.toString());
			response = MyTrailsApp.getBaseHttpClient().newCall(request.build()).execute().body();
			String output = response.string();
			Logger.debug("MyTrails", "My_TrailsAccount: checkConnection " + output);
			return "success".equals(output);
		} catch (Throwable t) {
			Logger.errorWithThrowable("MyTrails", "My_TrailsAccount: checkConnection", t);
			return null;
		} finally {
			AppUtil.closeQuietly(response);
		}
	}

	@Override
	public void onRegister() {
		// Dialog id 1 is the registration dialog: onCreateDialog builds it once and
		// onPrepareDialog refills it each time it opens.
		showDialog(1);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		switch (id) {
		case (1):
			View view = getLayoutInflater().inflate(R.layout.my_trails_register, null);
			AutoCompleteTextView email = (AutoCompleteTextView) view.findViewById(R.id.email);
			AppUtil.fillEmailAutoComplete(this, email);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.register_new_account).setView(view).setCancelable(true).setNegativeButton(
	                android.R.string.cancel, null).setPositiveButton(R.string.register, new DialogInterface.OnClickListener() {
				@SuppressLint("StaticFieldLeak")
				@Override
				public void onClick(final DialogInterface dialogInterface, int whichButton) {
					// username and password are kept as fields so onPostExecute can copy the
					// registered values into the login form.
					new AsyncTask<Void, Void, String>() {
						String password;
						String username;

						@Override
						protected String doInBackground(Void... params) {
							StringBuilder url = new StringBuilder();
							AppCompatDialog dialog = (AlertDialog) dialogInterface;

							username = ((EditText) dialog.findViewById(R.id.username)).getText().toString();
							password = ((EditText) dialog.findViewById(R.id.password)).getText().toString();
							String email = ((EditText) dialog.findViewById(R.id.email)).getText().toString();

							url.append("https://routepartner.example/service_register.php?").append("apikey=").append(APIKEY);
							url.append("&").append("username=").append(URLEncoder.encode(username));
							url.append("&").append("password=").append(URLEncoder.encode(password));
							url.append("&").append("emailaddress=").append(URLEncoder.encode(email));
							// The URL ends with a trailing "&" after the last parameter.
							url.append("&");

							Logger.debug("MyTrails", "My_TrailsAccount: onCreateDialog " + AppUtil.maskSecret(url.toString(), URLEncoder.encode(password)));

							ResponseBody response = null;
							try {
								Request.Builder request = new Request.Builder();
								request.url(url.toString());
								response = MyTrailsApp.getBaseHttpClient().newCall(request.build()).execute().body();
								String output = response.string();
								Logger.debug("MyTrails", "My_TrailsAccount: onCreateDialog \"" + output + "\"");
								// The raw body is returned as is. onPostExecute treats only
								// "success" as done and shows any other text to the user as a
								// toast.
								return output;
							} catch (Throwable t) {
								Logger.errorWithThrowable("MyTrails", "My_TrailsAccount: onCreateDialog", t);
								// Any failure to connect or read becomes this fixed text, which is
								// then shown in the toast.
								return "Failed to connect";
							} finally {
								AppUtil.closeQuietly(response);
							}
						}

						@Override
						protected void onPostExecute(String result) {
							// Exceptions while updating the views are logged instead of
							// propagating from the callback.
							try {
								setProgressBarIndeterminateVisibility(false);
								if ("success".equals(result)) {
									usernameView.setText(username);
									passwordView.setText(password);
								} else
									Toast.makeText(My_TrailsAccount.this, result, Toast.LENGTH_LONG).show();
							} catch (Throwable t) {
								Logger.errorWithThrowable("MyTrails", "My_TrailsAccount: onPostExecute", t);
							}
						}

						@Override
						protected void onPreExecute() {
							setProgressBarIndeterminateVisibility(true);
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
			return builder.create();
		}
		return super.onCreateDialog(id, args);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
		case (1):
			// Prefills the registration username from the login screen each time the dialog is
			// shown, since the dialog instance is reused.
			AlertDialog alertDialog = (AlertDialog) dialog;
			((EditText) alertDialog.findViewById(R.id.username)).setText(usernameView.getText());
			break;
		default:
			super.onPrepareDialog(id, dialog, args);
			break;
		}
	}
}
