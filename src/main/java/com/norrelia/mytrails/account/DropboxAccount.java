/*
 * Sets up the Dropbox account screen, which replaces the username and password check with a token
 * from DropboxAuthActivity and adds a choice of upload folder. onResume reads a result left in
 * DropboxAuthActivity.authResult, or else a stored token. It either converts a token-and-secret
 * pair into a single dropbox_token2 through connectDropbox, or checks dropbox_token2 directly
 * through verifyDropboxToken, which shows the returned account name. The folder picker is enabled
 * only once dropbox_token2 is stored. Of the base class's stored values, this class loads and
 * saves only the auto-upload flag.
 */
package com.norrelia.mytrails.account;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.DropboxApi;
import com.norrelia.mytrails.util.FilePickerBuilder;
import com.norrelia.mytrails.util.Logger;

import java.io.IOException;

public class DropboxAccount extends Account {
	
	Button selectPathButton;
	TextView pathView;
	
	private void connectDropbox() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					// A failed request is logged and becomes null, which onPostExecute reports as
					// a connection failure.
					return DropboxApi.getOauth2Token(prefs.getString("dropbox_token", null), prefs.getString("dropbox_secret", null));
				} catch (IOException e) {
					Logger.errorWithThrowable("MyTrails", "DropboxAccount: getOauth2Token", e);
					return null;
				}
			}
			
			@Override
			protected void onPostExecute(String result) {
				try {
					setProgressBarIndeterminateVisibility(false);
					if(result == null) {
						Toast.makeText(DropboxAccount.this, R.string.could_not_connect, Toast.LENGTH_LONG).show();
						selectPathButton.setEnabled(false);
					} else if(result.length() != 0) {
						// Removing dropbox_token makes onResume skip the conversion next time and
						// go straight to verifying dropbox_token2.
						prefs.edit().putString("dropbox_token2", result).remove("dropbox_token").apply();
						verifyDropboxToken();
					} else {
						usernameView.setText(R.string.dropbox_not_logged_in);
						connectButton.setText(R.string.login);
						connectButton.setEnabled(true);
						selectPathButton.setEnabled(false);
					}
				} catch (Exception e) {
					Logger.errorWithThrowable("MyTrails", "DropboxAccount: ", e);
				}
			}
			
			@Override
			protected void onPreExecute() {
				setProgressBarIndeterminateVisibility(true);
				usernameView.setText(R.string.connecting);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		
	}
	
	private void verifyDropboxToken() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					// keeps the IOException handler valid
					if (false) {
						throw (IOException) null;
					}
					// A non-empty result is shown as the account name, and an empty result means
					// not logged in.
					return DropboxApi.checkCredentials(prefs.getString("dropbox_token2", null));
				} catch (IOException e) {
					Logger.errorWithThrowable("MyTrails", "DropboxAccount: checkCredentials", e);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
				try {
					setProgressBarIndeterminateVisibility(false);
					if(result == null) {
						Toast.makeText(DropboxAccount.this, R.string.could_not_connect, Toast.LENGTH_LONG).show();
						selectPathButton.setEnabled(false);
					} else if(result.length() != 0) {
						usernameView.setText(result);
						Button button = (Button) findViewById(R.id.check_connection);
						button.setText(R.string.login_again);
						selectPathButton.setEnabled(true);
					} else {
						usernameView.setText(R.string.dropbox_not_logged_in);
						connectButton.setText(R.string.login);
						connectButton.setEnabled(true);
						selectPathButton.setEnabled(false);
					}
				} catch (Exception e) {
					Logger.errorWithThrowable("MyTrails", "DropboxAccount: ", e);
				}
			}
			
			@Override
			protected void onPreExecute() {
				setProgressBarIndeterminateVisibility(true);
				usernameView.setText(R.string.connecting);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		
	}

	@Override
	public int getLayoutId() {
		return R.layout.dropbox_account;
	}

	@Override
	public Boolean checkConnection(boolean reportFailure) {
		// This class handles check_connection in onClick and turns off auto-connect, so the base
		// class's check is not started from here.
		Logger.error("MyTrails", "DropboxAccount: checkConnection should not happen");
		return null;
	}

	@Override
	public String getUsernamePrefKey() {
		return "dropbox_username";
	}

	@Override
	public String getPasswordPrefKey() {
		// A null key makes the base loadCredentials skip the password. This class overrides
		// loadCredentials and saveCredentials anyway.
		return null;
	}

	@Override
	public String getLegacyPasswordKey() {
		return null;
	}

	@Override
	public String getUploadPrefKey() {
		return "dropbox_auto_upload";
	}
	
	@Override
	protected void loadCredentials() {
		// Only the upload flag is restored here. The username field is filled instead by the token
		// checks started from onResume.
		uploadCheckBox.setChecked(prefs.getBoolean(getUploadPrefKey(), true));
	}
	
	@Override
	public void onRegister() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://db.tt/REFERRAL_CODE")));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.debug("MyTrails", "DropboxAccount: onActivityResult "+requestCode+" - "+resultCode+" - "+AppUtil.describeIntent(data));
		// The picker returns the chosen folder in extra_result_string, and it is both shown and
		// saved as dropbox_path.
		if(resultCode == RESULT_OK && data != null) {
			String result = data.getStringExtra("extra_result_string");
			pathView.setText(result);
			prefs.edit().putString("dropbox_path", result).apply();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.check_connection:
			setProgressBarIndeterminateVisibility(false);
			// Started without a request code, so its outcome is read in onResume from
			// DropboxAuthActivity.authResult, not in onActivityResult.
			startActivity(new Intent(this, DropboxAuthActivity.class)
				.putExtra("EXTRA_INTERNAL_APP_KEY", MyTrailsApp.dropboxKey)
				.putExtra("EXTRA_INTERNAL_APP_SECRET", MyTrailsApp.dropboxSecret));
			break;
		case R.id.select_path:
			FilePickerBuilder filePickerBuilder = new FilePickerBuilder();
			filePickerBuilder.setMode(FilePickerBuilder.PickerMode.DIRECTORY);
			filePickerBuilder.setPickerSource(FilePickerBuilder.PickerSource.INTERNAL_DROPBOX);
			// The picker opens at the saved folder, or at "/" when none is saved.
			filePickerBuilder.setDefaultDirectory(prefs.getString("dropbox_path", "/"));
			startActivityForResult(filePickerBuilder.build(this), 0);
			break;
		default:
			super.onClick(v);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyTrailsApp.getInstance().finishCreating();
		selectPathButton = (Button) findViewById(R.id.select_path);
		selectPathButton.setOnClickListener(this);
		pathView = (TextView) findViewById(R.id.path);
		pathView.setText(prefs.getString("dropbox_path", "/"));
		loadCredentials();
		// The folder button stays disabled until a dropbox_token2 is stored.
		updateAuthButton();
	}
	
	@Override
	protected void onResume() {
		Logger.debug("MyTrails", "DropboxAccount: onResume");
		// result left behind by the authentication activity, if any
		Intent intent = DropboxAuthActivity.authResult;
		if(intent != null) {
			String token = intent.getStringExtra("ACCESS_TOKEN");
			String secret = DropboxAuthActivity.authResult.getStringExtra("ACCESS_SECRET");
			// Cleared right after it is read, so the same result is not applied again on a later
			// resume.
			DropboxAuthActivity.authResult = null;
			if(token != null) {
				// A secret means an older token-and-secret pair, which is stored and converted.
				// Without a secret, the token is used directly as dropbox_token2 and verified.
				if(secret != null) {
					prefs.edit().putString("dropbox_token", token).putString("dropbox_secret", secret).apply();
					connectDropbox();
				} else {
					prefs.edit().putString("dropbox_token2", token).apply();
					selectPathButton.setEnabled(true);
					verifyDropboxToken();
				}
			} else usernameView.setText(R.string.dropbox_not_logged_in);
		} else if(prefs.getString("dropbox_token", null) != null) {
			connectDropbox();
		} else if(prefs.getString("dropbox_token2", null) != null) {
			verifyDropboxToken();
		} else {
			usernameView.setText(R.string.dropbox_not_logged_in);
		}
		super.onResume();
	}
	
	@Override
	public void onCheckFinished() {
		updateAuthButton();
	}

	@Override
	protected void saveCredentials() {
		// Writes only the upload flag, so the base class never writes the username or password
		// keys for this account.
		prefs.edit().putBoolean(getUploadPrefKey(), uploadCheckBox.isChecked()).apply();
	}
	
	public void updateAuthButton() {
		selectPathButton.setEnabled(prefs.getString("dropbox_token2", null) != null);
	}

	@Override
	public boolean shouldAutoConnect() {
		return false;
	}
	
	@Override
	public void afterTextChanged(Editable s) {
	}

}
