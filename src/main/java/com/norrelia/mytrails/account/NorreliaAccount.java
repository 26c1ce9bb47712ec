/*
 * Account screen for the app's own map service, built around the norrelia_user_id pref.
 * checkConnection posts the password to the user endpoint, first by email and later by the stored
 * user id, and saves the returned id. The open button exchanges the password for a login token and
 * opens the web login, and the logout button removes this device and clears the stored
 * credentials. Each onResume may hand off to a separately loaded Google account screen, which
 * involves permission request 1 and activity requests 12 and 13. Dialog ids 1, 1005 and 1006 are
 * the registration form, the password-not-set notice and the accounts-permission rationale.
 */
package com.norrelia.mytrails.account;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;
import com.norrelia.mytrails.util.Preference2;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import java.net.URLEncoder;
import java.util.Locale;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class NorreliaAccount extends Account {
	/**
	 * Holds only a scheme and a host, with no path. It is built once, when the class loads.
	 */
	public static final HttpUrl baseUrl;
	static {
		HttpUrl.Builder builder = new HttpUrl.Builder();
		builder.host("maps.example");
		builder.scheme("https");
		baseUrl = builder.build();
	}
	/**
	 * The help page passed to the help menu item in onCreateOptionsMenu.
	 */
	public static final String helpUrl = AppUtil.toFrenchUrl("https://help.example/whats-an-account/?template=simple");
	/**
	 * Set once the account chooser (request 13) returns, so later onResume calls don't launch it
	 * again. It lives only in this activity instance.
	 */
	private boolean accountChooserShown = false;
	/**
	 * Both buttons are enabled by a successful checkConnection and disabled again after a
	 * successful logout.
	 */
	public Button openButton;
	public Button logoutButton;

	@Override
	public String getUsernamePrefKey() {
		return "norrelia_username";
	}

	@Override
	public String getPasswordPrefKey() {
		return "norrelia_password_cry";
	}

	@Override
    public String getLegacyPasswordKey () {
        return "norrelia_password";
    }

	@Override
	public String getUploadPrefKey() {
		return null;
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.norrelia_account;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 1 is the GET_ACCOUNTS request made in tryGoogleAccount and in dialog 1006.
		// Only a grant retries the handoff, and a denial leaves the screen as it is.
		if (requestCode == 1) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				tryGoogleAccount();
		} else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The handoff is retried on every resume, which includes returning from the account
		// chooser or the permission prompt.
		tryGoogleAccount();
	}

	private void tryGoogleAccount () {
		// A null intent still allows the handoff. Only the no_auto_google extra turns it off.
		boolean autoLogin = getIntent() == null || !getIntent().hasExtra("no_auto_google");
		if (!autoLogin)
			return;
		Class<?> googleAccount;
		// If Class.forName can't load the Google screen's class, the method returns quietly and
		// the normal login form stays in use.
		try {
			// The Google account screen may be missing from this build
			googleAccount = Class.forName("com.norrelia.mytrails.account.GoogleAccount");
		} catch (ClassNotFoundException e) {
			return;
		}
		// Without the permission, the method either shows the rationale dialog (unless the user
		// chose not to be asked) or requests the permission directly, then returns. The grant path
		// resumes through onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS)) {
				if (!Preference2.NEVER_ACCOUNTS_PERMISSION_DIALOG.getBoolean2())
					showDialog(1006);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, 1);
			}
			return;
		}
		try {
			AccountManager accountManager = AccountManager.get(this);
			android.accounts.Account[] googleAccounts = accountManager.getAccountsByType ("com.google");
			// With no Google account on the device, API 26 and later get a one-time account
			// chooser, while older versions just stay on this screen.
			if(googleAccounts.length == 0) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !accountChooserShown) {
					String[] googleAccountTypes = {"com.google"};
					Intent intent = AccountManager.newChooseAccountIntent(null, null, googleAccountTypes, null, null, null, null);
					startActivityForResult(intent, 13);
				}
				return;
			}
			// All extras of the current intent are copied so the Google screen sees the same
			// flags, for example return_on_login.
			Intent googleLoginIntent = new Intent(this, googleAccount);
			if (getIntent() != null)
				googleLoginIntent.putExtras(getIntent());
			// With return_on_login, this screen waits for result 12 and passes it back to its
			// caller. Otherwise it hands off and closes itself.
			if (getIntent() != null && getIntent().hasExtra("return_on_login"))
				startActivityForResult(googleLoginIntent, 12);
			else {
				startActivity(googleLoginIntent);
				finish();
			}			
		} catch (Exception e) {
			Logger.errorWithThrowable("MyTrails", "NorreliaAccount: tryGoogleAccount", e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 12 forwards the Google screen's result code to this screen's caller and
		// finishes.
		if (requestCode == 12) {
			setResult(resultCode);
			finish();
		} else if (requestCode == 13) {
			accountChooserShown = true;
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug("MyTrails", "NorreliaAccount: onCreate " + AppUtil.describeIntent(getIntent()));
		AppUtil.fillEmailAutoComplete(this, (AutoCompleteTextView) usernameView);
		
		openButton = (Button) findViewById(R.id.open);
		openButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("StaticFieldLeak")
			@Override
			public void onClick(View v) {
				// The password is read in onPreExecute, which runs on the UI thread, because the
				// views must not be touched from doInBackground.
				AsyncTask<Void, Void, String> getTokenTask = new AsyncTask<Void, Void, String>() {
					private String password;
					@Override
					protected void onPreExecute() {
						password = passwordView.getText().toString().trim();
						setProgressBarIndeterminateVisibility(true);
					};
					@Override
					protected String doInBackground(Void... unused) {
						StringBuilder url = new StringBuilder ();
						url.append("https://maps.example/user?");
						url.append("user_id=");
						// With no stored user id, an empty user_id is sent.
						url.append(URLEncoder.encode(prefs.getString("norrelia_user_id", "")));
						url.append("&get_token=true");
						url.append("&locale=");
						url.append(URLEncoder.encode(Locale.getDefault().toString()));
						Logger.debug("MyTrails", "NorreliaAccount: getToken " + url);
						ResponseBody response = null;
						try {
							OkHttpClient httpClient = MyTrailsApp.getBaseHttpClient();
							Request.Builder builder = new Request.Builder();
							builder.url(url.toString());
							builder.post(new FormBody.Builder().add("pass", password).build());
							response = httpClient.newCall(builder.build()).execute().body();
							// The body must parse to a JSON object. Any other shape, or a parse
							// error, is caught below and yields null, which shows the
							// could-not-connect toast.
							JSONObject json = (JSONObject) new JSONParser().parse(response.charStream());
							String token = (String) json.get("token");
							// Logs only that a token arrived, so the token itself stays out of the
							// log. The full JSON is logged only when no token was returned.
							Logger.debug("MyTrails", "NorreliaAccount: getToken " + (token != null ? "token received" : json));
							return token;
						} catch (Throwable e) {
							Logger.errorWithThrowable("MyTrails", "NorreliaAccount: getToken", e);
							return null;
						} finally {
							AppUtil.closeQuietly(response);
						}
					};
					@Override
					protected void onPostExecute(String token) {
						setProgressBarIndeterminateVisibility(false);
						if (token != null) {
							// The token is appended to the web login address, which
							// startActivityOrUrl then opens.
							String uri = "https://maps.example/login.jsp?login_token=" + token;
							AppUtil.startActivityOrUrl(NorreliaAccount.this, uri, null);
						} else
							Toast.makeText(NorreliaAccount.this, R.string.could_not_connect, Toast.LENGTH_LONG).show();
					};
				};
				getTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}
		});
		logoutButton = (Button) findViewById(R.id.logout);
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("StaticFieldLeak")
			@Override
			public void onClick(View v) {
				Logger.debug("MyTrails", "NorreliaAccount: onClick Logout");
				// Despite its name, this task logs the device out and reports success as a
				// Boolean.
				AsyncTask<Void, Void, Boolean> getTokenTask = new AsyncTask<Void, Void, Boolean>() {
					private String password;
					@Override
					protected void onPreExecute() {
						password = passwordView.getText().toString().trim();
						setProgressBarIndeterminateVisibility(true);
					};
					@Override
					protected Boolean doInBackground(Void... unused) {
						String userId = prefs.getString("norrelia_user_id", null);
						// Without a stored user id, no request is made and false leaves the screen
						// unchanged.
						if (userId == null || password == null)
							return false;
						StringBuilder url = new StringBuilder ();
						url.append("https://maps.example/user?");
						url.append("locale=");
						url.append(URLEncoder.encode(Locale.getDefault().toString()));
						url.append("&user_id=");
						url.append(userId);
						url.append("&dev_id=");
						url.append(MyTrailsApp.getInstance().getAppDeviceId());
						// Asks the server to detach this device id from the account, authorized by
						// the password in the form body.
						url.append("&remove_device=1");
						Logger.debug("MyTrails", "NorreliaAccount: logout " + url);
						ResponseBody response = null;
						try {
							OkHttpClient httpClient = MyTrailsApp.getBaseHttpClient();
							Request.Builder builder = new Request.Builder();
							builder.url(url.toString());
							builder.post(new FormBody.Builder().add("pass", password).build());
							response = httpClient.newCall(builder.build()).execute().body();
							JSONObject json = (JSONObject) new JSONParser().parse(response.charStream());
							Logger.debug("MyTrails", "NorreliaAccount: logout " + json);
							// Any "error" key counts as a failed logout. Success requires a parsed
							// object without one.
							if (json.containsKey("error"))
								return false;
							return true;
						} catch (Throwable e) {
							Logger.errorWithThrowable("MyTrails", "NorreliaAccount: logout", e);
							return false;
						} finally {
							AppUtil.closeQuietly(response);
						}
					};
					@Override
					protected void onPostExecute(Boolean successful) {
						setProgressBarIndeterminateVisibility(false);
						// Both the legacy and the current password keys are removed, together with
						// the user id, so the next checkConnection logs in by email again. The
						// username pref is kept.
						if (successful) {
							prefs.edit()
							.remove("norrelia_user_id")
							.remove("norrelia_password")
							.remove(getPasswordPrefKey())
							.apply();
							passwordView.setText("");
							logoutButton.setEnabled(false);
							openButton.setEnabled(false);
							connectButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
							connectButton.setEnabled(false);
							connectButton.setText(R.string.login);
							findViewById(R.id.register).setEnabled(true);
						}
					};
				};
				getTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}
		});
		findViewById(R.id.lost_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.example/reset.jsp"));
				startActivity(i);
			}
		});
		// Registration is offered only while no user id is stored. Logout and a failed
		// registration attempt leave it enabled.
		if (prefs.getString("norrelia_user_id", null) == null)
			findViewById(R.id.register).setEnabled(true);
		
		// The register extra opens the registration form at once.
		if (getIntent() != null && getIntent().hasExtra("register"))
			showDialog(1);
			
		if (getIntent() != null && getIntent().hasExtra("message")) {
			// The message extra is a string resource id, and 0 means there is no message.
			int messageId = getIntent().getIntExtra("message", 0);
			if (messageId != 0) {
				TextView messageView = (TextView) findViewById(R.id.message);
				messageView.setText(messageId);
				messageView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public Boolean checkConnection(boolean startUploader) {
		Logger.debug("MyTrails", "NorreliaAccount: checkConnection");
		StringBuilder url = new StringBuilder ();
		String password = passwordView.getText().toString().trim();
		String username = usernameView.getText().toString().trim();
		String userId = prefs.getString("norrelia_user_id", null);
		url.append("https://maps.example/user?");
		url.append("locale=");
		url.append(URLEncoder.encode(Locale.getDefault().toString()));
		// The first login identifies the user by email and sends the device model as dev_name.
		// Once a user id is stored, only the user id and device id are sent.
		if (userId == null) {
			url.append("&email=");
			url.append(URLEncoder.encode(username));
			url.append("&dev_id=");
			url.append(MyTrailsApp.getInstance().getAppDeviceId());
			url.append("&dev_name=");
			url.append(URLEncoder.encode(Build.MODEL));
		} else {
			url.append("&user_id=");
			url.append(userId);
			url.append("&dev_id=");
			url.append(MyTrailsApp.getInstance().getAppDeviceId());
		}
		Logger.debug("MyTrails", "NorreliaAccount: checkConnection " + url);
		ResponseBody response = null;
		try {
			OkHttpClient httpClient = MyTrailsApp.getBaseHttpClient();
			Request.Builder builder = new Request.Builder();
			builder.url(url.toString());
			builder.post(new FormBody.Builder().add("pass", password).build());
			response = httpClient.newCall(builder.build()).execute().body();
			final JSONObject json = (JSONObject) new JSONParser().parse(response.charStream());
			Logger.debug("MyTrails", "NorreliaAccount: checkConnection " + json);

			// The returned id is kept only if the server doesn't also report
			// user_id_not_confirmed, so an unconfirmed account keeps logging in by email.
			if (json.containsKey("user_id") && !json.containsKey("user_id_not_confirmed"))
				prefs.edit().putString("norrelia_user_id", json.get("user_id").toString()).apply();

			// Each known code maps to a fixed message, 313 opens dialog 1005, and any other code
			// shows the server's own "error" text.
			if (json.containsKey("error_code")) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Uses Number, because json-simple parses integers as Long.
						int errorCode = ((Number) json.get("error_code")).intValue();
						switch (errorCode) {
							case 305:
								Toast.makeText(NorreliaAccount.this, R.string.incorrect_password, Toast.LENGTH_LONG).show();
								break;
							case 306:
								Toast.makeText(NorreliaAccount.this, R.string.account_doesnt_exist, Toast.LENGTH_LONG).show();
								// Dropping the stored id makes the next attempt fall back to the
								// email login.
								prefs.edit().remove("norrelia_user_id").apply();
								break;
							case 307:
								Toast.makeText(NorreliaAccount.this, R.string.account_confirmation_needed, Toast.LENGTH_LONG).show();
								break;
							case 313:
								try {
									showDialog(1005);
								} catch (Exception e) {
									Logger.errorWithThrowable("MyTrails", "NorreliaAccount: run", e);
								}
								break;
							default:
								Toast.makeText(NorreliaAccount.this, (String) json.get("error"), Toast.LENGTH_LONG).show();
								break;
						}
					}
				});
			}

			// Success depends only on whether an "error" key is absent, not on error_code.
			final boolean connected = !json.containsKey("error");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					openButton.setEnabled(connected);
					logoutButton.setEnabled(connected);
					if (connected) {
						// Passes startUploader on as handleLicense. It then cancels the
						// post-registration reminder, which was posted under the same resource id
						// as its notification id.
						handleLoginResult(startUploader);
						try {
							NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
							notificationManager.cancel(R.string.norrelia_login_title);
						} catch (Exception e) {
							Logger.debugWithThrowable("MyTrails", "NorreliaAccount: run", e);
						}
					}
				};
			});
			return connected;
		} catch (Throwable e) {
			Logger.errorWithThrowable("MyTrails", "NorreliaAccount: checkConnection", e);
			return null;
		} finally {
			AppUtil.closeQuietly(response);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		switch (id) {
		// After a validation error, a dismiss listener reopens the form once the button has closed
		// it. The listener then clears itself, so later dismissals don't reopen the form.
		case 1: // registration form
			View view = getLayoutInflater().inflate(R.layout.norrelia_register, null);
			AppUtil.fillEmailAutoComplete(this, (AutoCompleteTextView) view.findViewById(R.id.email));	
			return new AlertDialog.Builder(this)
				.setTitle(R.string.register_new_account)
				.setView(view)
				.setCancelable(true)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(R.string.register, new DialogInterface.OnClickListener() {
					@SuppressLint("StaticFieldLeak")
					public void onClick(DialogInterface dialog, int which) {
						AlertDialog alertDialog = (AlertDialog) dialog;
						final String name = ((EditText) alertDialog.findViewById(R.id.name)).getText().toString().trim();
						final String password = ((EditText) alertDialog.findViewById(R.id.password)).getText().toString().trim();
						final String email = ((EditText) alertDialog.findViewById(R.id.email)).getText().toString().trim();
						// getInstance(false) rejects local addresses that have no public domain.
						EmailValidator emailValidator = EmailValidator.getInstance(false);
						if (name.length() == 0 || password.length() == 0 || email.length() == 0) {
							Toast.makeText(NorreliaAccount.this, R.string.missing_field, Toast.LENGTH_LONG).show();
							alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									Logger.debug("MyTrails", "NorreliaAccount: onDismiss");
									showDialog(1);
									((AlertDialog) dialog).setOnDismissListener(null);
								}
							});
						} else {
							if (!emailValidator.isValid(email)) {
								Toast.makeText(NorreliaAccount.this, R.string.email_invalid, Toast.LENGTH_LONG).show();
								alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										Logger.debug("MyTrails", "NorreliaAccount: onDismiss");
										showDialog(1);
										((AlertDialog) dialog).setOnDismissListener(null);
									}
								});
							} else {
								AsyncTask<Void, Void, JSONObject> registerTask = new AsyncTask<Void, Void, JSONObject>() {
									@Override
									protected void onPreExecute() {
										setProgressBarIndeterminateVisibility(true);
									};
									@Override
									protected JSONObject doInBackground(Void... unused) {
										StringBuilder url = new StringBuilder ();
										url.append("https://maps.example/user?");
										url.append("email=");
										url.append(URLEncoder.encode(email));
										url.append("&name=");
										url.append(URLEncoder.encode(name));
										url.append("&dev_id=");
										url.append(MyTrailsApp.getInstance().getAppDeviceId());
										url.append("&dev_name=");
										url.append(URLEncoder.encode(Build.MODEL));
										url.append("&locale=");
										url.append(URLEncoder.encode(Locale.getDefault().toString()));
										// The password goes to fetchAndParse as a separate "pass="
										// argument, not as part of the URL.
										return AppUtil.fetchAndParse(url.toString(), "register", "pass=" + URLEncoder.encode(password), false);
									}
									@Override
									protected void onPostExecute(JSONObject json) {
										try {
											setProgressBarIndeterminateVisibility(false);
											if (json == null)
												Toast.makeText(NorreliaAccount.this, R.string.could_not_connect, Toast.LENGTH_LONG).show();
											else if (json.containsKey("error"))
												Toast.makeText(NorreliaAccount.this, (String) json.get("error"), Toast.LENGTH_LONG).show();
											else {
												// After registering, the new email and password are
												// copied into the login fields and registration is
												// disabled. A notification then prompts the user to
												// log in.
												findViewById(R.id.register).setEnabled(false);
												usernameView.setText(email);
												passwordView.setText(password);
												Toast.makeText(NorreliaAccount.this, R.string.account_created, Toast.LENGTH_LONG).show();
												try {
													Notification notification;
													NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), MyTrailsApp.ChannelType.general.name());
													builder.setOngoing(false);
													builder.setAutoCancel(false);
													builder.setSmallIcon(R.drawable.ic_stat_connect);
													builder.setContentTitle(getText(R.string.norrelia_login_title));
													builder.setContentText(getText(R.string.norrelia_login_text));
													Intent intent = new Intent (NorreliaAccount.this, NorreliaAccount.class);
													// Tapping the notification reopens this screen.
													PendingIntent pendingIntent = PendingIntent.getActivity(NorreliaAccount.this, 0, intent, 0);
													builder.setContentIntent(pendingIntent);
													notification = builder.build();
													NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
													// The string resource id doubles as the notification
													// id, so checkConnection can cancel exactly this
													// notification.
													notificationManager.notify(R.string.norrelia_login_title, notification);
												} catch (Exception e) {
													Logger.debugWithThrowable("MyTrails", "NorreliaAccount: onPostExecute", e);
												}
											}
										} catch (Throwable e) {
											Logger.errorWithThrowable("MyTrails", "NorreliaAccount: onPostExecute", e);
										}
									}
								};
								registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
							}
						}
					}
				})
				.create();
		case 1005: // password not set
			return new AlertDialog.Builder(this)
			.setTitle(R.string.password_not_set_title)
			.setMessage(R.string.password_not_set_message)
			.setCancelable(true)
			.setNeutralButton(android.R.string.ok, null)
			.setPositiveButton(R.string.open_browser, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.example"));
					startActivity(intent);
				}
			})
			.create();
		// "Yes" requests the permission with code 1. "Don't ask" sets the preference that
		// tryGoogleAccount checks before showing this dialog.
		case 1006: // accounts permission rationale
			return new AlertDialog.Builder(this)
			.setTitle(R.string.account_premission_title)
			.setMessage(R.string.account_premission_message)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ActivityCompat.requestPermissions(NorreliaAccount.this, new String[] { Manifest.permission.GET_ACCOUNTS }, 1);
				}
			})
			.setNegativeButton(R.string.dont_ask, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Preference2.NEVER_ACCOUNTS_PERMISSION_DIALOG.setBoolean(true);
				}
			})
			.create();
		default:
			return super.onCreateDialog(id, args);
		}
	}

	@Override
	public void onRegister() {
		showDialog(1);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
		case 1:
			AlertDialog alertDialog = (AlertDialog) dialog;
			String username = usernameView.getText().toString();
			if (username.trim().length() != 0)
				((EditText) alertDialog.findViewById(R.id.email)).setText(username);
			break;
		default:
			super.onPrepareDialog(id, dialog, args);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MyTrailsApp.addHelpMenuItemWithUrl(this, menu, R.string.help_norrelia_account, helpUrl);
		return true;
	}
	
	/**
	 * Only when handleLicense is false and the caller asked for return_on_login does this return
	 * RESULT_OK and finish. The license check runs in every case, if the app instance exists.
	 */
	void handleLoginResult (boolean handleLicense) {
		if (!handleLicense && getIntent() != null && getIntent().hasExtra("return_on_login")) {
			setResult(RESULT_OK);
			finish();
		}
		if (MyTrailsApp.getInstance() != null)
			MyTrailsApp.getInstance().checkLicense(null, false);
	}
}
