package com.norrelia.mytrails.account;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.vending.licensing.ValidationException;
import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.util.Logger;

public abstract class Account extends AppCompatActivity implements View.OnClickListener, TextWatcher {
	SharedPreferences prefs;
	TextView usernameView;
	EditText passwordView;
	CheckBox uploadCheckBox;
	Button connectButton;
	/**
	 * Set only in onCreate, just before it clicks the connect button itself. onClick reads it and
	 * clears it, so only that first automatic check passes reportFailure as true, and any later
	 * click by the user passes false.
	 */
	private boolean autoConnect = false;
	
	public abstract int getLayoutId();

	/**
	 * Called on a background thread. A null result shows a could-not-connect toast, TRUE marks the
	 * button as logged in, and FALSE marks it with the input-error icon.
	 */
	public abstract Boolean checkConnection(boolean reportFailure);
	
	public abstract String getUsernamePrefKey();
	
	public abstract String getPasswordPrefKey();
	
	public abstract String getLegacyPasswordKey();
	
	public abstract String getUploadPrefKey();
	

	/**
	 * If getPasswordPrefKey() returns null, the password field is never touched. A stored value
	 * that makes crypter.unobfuscate throw ValidationException leaves the field empty.
	 */
	protected void loadCredentials() {
		usernameView.setText(prefs.getString(getUsernamePrefKey(), ""));
		// saveCredentials passes the same key string, so a value saved there can be read back
		// here.
		com.android.vending.licensing.Obfuscator crypter = MyTrailsApp.getLicenseCrypter("YOUR_CREDENTIALS_KEY");
		String prefKey = getPasswordPrefKey();
		if(prefKey != null) {
			String encrypted = prefs.getString(prefKey, null);
			String password = "";
			if(encrypted != null) {
				try {
					password = crypter.unobfuscate(encrypted);
				} catch (ValidationException e) {
					Logger.debugWithThrowable("MyTrails", "Account: loadCredentials", e);
				}
			} else {
				// migrate a password stored under the legacy key to the encrypted key
				String oldPassKey = getLegacyPasswordKey();
				if(prefs.contains(oldPassKey)) {
					password = prefs.getString(oldPassKey, "");
					Editor edit = prefs.edit();
					// An empty legacy value is dropped without writing an entry under prefKey.
					// Either way the legacy key is removed, so the migration happens at most once.
					if(password.length() != 0) {
						edit.putString(prefKey, crypter.obfuscate(password));
					}
					edit.remove(oldPassKey).apply();
				}
			}
			passwordView.setText(password);
		}
		if(uploadCheckBox != null)
			uploadCheckBox.setChecked(prefs.getBoolean(getUploadPrefKey(), true));
	}
	
	public void onRegister() {};
	
	public void onCheckFinished() {};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.check_connection:
			boolean b = autoConnect;
			autoConnect = false;
			runConnectionCheck(b);
			break;
		case R.id.register:
			onRegister();
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content view is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		MyTrailsApp.getInstance().finishCreating();
		setContentView(getLayoutId());
		connectButton = (Button) findViewById(R.id.check_connection);
		if(connectButton != null) 
			connectButton.setOnClickListener(this);
		View registerButton = findViewById(R.id.register);
		if(registerButton != null)
			registerButton.setOnClickListener(this);
		usernameView = (TextView) findViewById(R.id.username);
		passwordView = (EditText) findViewById(R.id.password);
		if(passwordView != null) 
			passwordView.addTextChangedListener(this);
		uploadCheckBox = (CheckBox) findViewById(R.id.upload);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		loadCredentials();
		// Sets the first enabled state of the connect button from the loaded text; the argument is
		// not read.
		afterTextChanged(null);
		try {
			// A failure to hide the progress indicator is only logged, so it cannot stop the
			// screen from being created.
			setProgressBarIndeterminateVisibility(false);
		} catch (Exception e) {
			Logger.errorWithThrowable("MyTrails", "Account: onCreate", e);
		}
		// An automatic check runs only when both fields were filled from preferences, because
		// otherwise afterTextChanged has left the button disabled.
		if(shouldAutoConnect() && connectButton != null && connectButton.isEnabled()) {
			autoConnect = true;
			onClick(connectButton);
		}
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Intent intent = getIntent();
		// The register extra opens the subclass's registration step straight away; its value is
		// not read.
		if(intent != null && intent.hasExtra("register")) 
			onRegister();
			
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Saving on each pause keeps the preferences current even if the activity is later killed
		// without being destroyed.
		saveCredentials();
	}
	
	protected void saveCredentials() {
		com.android.vending.licensing.Obfuscator crypter = MyTrailsApp.getLicenseCrypter("YOUR_CREDENTIALS_KEY");
		Editor editor = prefs.edit();
		String username = usernameView.getText().toString().trim();
		// An empty username (after trim) removes the key rather than storing an empty string.
		if(username.length() != 0)
			editor.putString(getUsernamePrefKey(), username);
		else editor.remove(getUsernamePrefKey());
		if(passwordView != null) 
			editor.putString(getPasswordPrefKey(), crypter.obfuscate(passwordView.getText().toString()));
		if(uploadCheckBox != null)
			editor.putBoolean(getUploadPrefKey(), uploadCheckBox.isChecked());
		editor.apply();
	}
	

	public void runConnectionCheck(final boolean reportFailure) {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			
			@Override
			protected Boolean doInBackground(Void... params) {
				return checkConnection(reportFailure);
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				Logger.debug("MyTrails", "Account: onPostExecute "+result);
				try {
					try {
						setProgressBarIndeterminateVisibility(false);
					} catch (Exception e) {
						Logger.errorWithThrowable("MyTrails", "Account: onPostExecute", e);
					}
					if(result == null) {
						Toast.makeText(Account.this, R.string.could_not_connect, Toast.LENGTH_LONG).show();
					} else if(result) {
						connectButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_check_buttonless_on, 0, 0, 0);
						connectButton.setText(R.string.logged_in);
					} else {
						connectButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.indicator_input_error, 0, 0, 0);
						connectButton.setText(R.string.login);
					}
					onCheckFinished();
				} catch (Throwable t) {
					Logger.errorWithThrowable("MyTrails", "Account: onPostExecute", t);
				}
			}
			
			@Override
			protected void onPreExecute() {
				connectButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				connectButton.setText(R.string.login);
				try {
					setProgressBarIndeterminateVisibility(true);
				} catch (Exception e) {
					Logger.errorWithThrowable("MyTrails", "Account: onPreExecute", e);
				}				
			}
		};
		// The thread pool lets several checks overlap, and each one repaints the button when it
		// finishes.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The connect button is enabled only when both fields hold at least one character. For
		// example, a username with an empty password leaves it disabled.
		if(usernameView != null && passwordView != null)
			connectButton.setEnabled(usernameView.length() > 0 && passwordView.length() > 0);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	public boolean shouldAutoConnect() {
		return true;
	}
}
