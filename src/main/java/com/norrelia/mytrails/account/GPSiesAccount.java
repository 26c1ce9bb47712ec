/*
 * Signs the user in to a GPSies account without ever storing the plain password. buildAuthHash
 * turns the typed username and password into a Base64 hash. checkConnection sends that hash to the
 * validateLogin endpoint, and saveCredentials writes it to prefs under gpsies_password. When
 * either field is empty, buildAuthHash falls back to the saved hash, so an account that was saved
 * earlier can still be checked after loadCredentials blanks the password field.
 */
package com.norrelia.mytrails.account;

import android.text.Editable;
import android.text.TextUtils;

import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.R;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;

import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.net.URLEncoder;

public class GPSiesAccount extends Account {

	/**
	 * Builds the text "username|md5hex(password)" and Base64-encodes it. For example, "alice" and
	 * "pw" give "alice|" followed by 32 hex characters, and that whole string is then encoded.
	 * Returns the saved hash, or null if none exists, when either field is empty.
	 */
	private String buildAuthHash () {
		String password = passwordView.getText().toString();
		String username = usernameView.getText().toString();
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password))
			return prefs.getString("gpsies_password", null);
		password = username + "|" + org.apache.commons.codec.digest.DigestUtils.md5Hex(password);		
		return new String(org.apache.commons.codec.binary.Base64.encodeBase64(password.getBytes()));
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Java's && binds tighter than ||, so the button is enabled either when both fields are
		// filled or when a hash is already saved.
		connectButton.setEnabled(usernameView.length() > 0 && passwordView.length() > 0 || prefs.contains("gpsies_password"));
	}

    @Override
    public Boolean checkConnection(boolean restart) {
        String authHash = buildAuthHash();
        // Without a hash no request is sent, and the result is a plain false rather than null.
        if (authHash == null)
            return false;
        StringBuilder url = new StringBuilder();
        url.append("https://www.gpsies.com/validateLogin.do?");
        url.append("authenticateHash=");
        url.append(URLEncoder.encode(authHash));
        Logger.debug("MyTrails", "GPSiesAccount: checkConnection " + AppUtil.maskSecret(url.toString(), URLEncoder.encode(authHash)));
        ResponseBody response = null;
        try {
            OkHttpClient httpClient = MyTrailsApp.getBaseHttpClient();
            Request.Builder builder = new Request.Builder();
            builder.url(url.toString());
            response = httpClient.newCall(builder.build()).execute().body();
            String line = response.string().trim();
            Logger.debug("MyTrails", "GPSiesAccount: checkConnection " + line);
            // Only a body that equals this marker exactly, after trimming, counts as a successful
            // login.
            return "<AUTHENTICATED>".equals(line);
        } catch (Throwable e) {
            Logger.errorWithThrowable("MyTrails", "GPSiesAccount: checkConnection", e);
            // Null, unlike false, reports that the check itself failed (network or read error)
            // rather than that the login was refused.
            return null;
        } finally {
            AppUtil.closeQuietly(response);
        }
    }

	@Override
	public String getUsernamePrefKey() {
		return "gpsies_username";
	}
	
	@Override
	public String getPasswordPrefKey() {
		// No password key, because only the derived hash is stored, under gpsies_password.
		return null;
	}

	@Override
    public String getLegacyPasswordKey () {
        return null;
    }

	@Override
	public String getUploadPrefKey() {
		return "gpsies_auto_upload";
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.gpsies_account;
	}
	
	@Override
	protected void loadCredentials() {
		usernameView.setText(prefs.getString(getUsernamePrefKey(), ""));
		// The password field always starts empty. Saving with an empty field re-stores the
		// existing hash through buildAuthHash's fallback.
		passwordView.setText("");
		uploadCheckBox.setChecked(prefs.getBoolean(getUploadPrefKey(), true));
	}
	
	@Override
	protected void saveCredentials() {
		String authHash = buildAuthHash();
		// With no hash, nothing is written, not even the username or the auto-upload checkbox.
		if (authHash != null) {
			prefs.edit()
			.putString("gpsies_username", usernameView.getText().toString())
			.putString("gpsies_password", authHash)
			.putBoolean("gpsies_auto_upload", uploadCheckBox.isChecked())
			.apply();
		}
	}
}
