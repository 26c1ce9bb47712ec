package com.norrelia.mytrails.account;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;

import java.util.UUID;

/**
 * Dropbox OAuth2 round trip (token flow): opens the authorize page in the browser and takes the
 * redirect back on db-&lt;app key&gt;://1/connect. The result is left in authResult for
 * DropboxAccount; ACCESS_TOKEN is missing when the user did not authorize.
 */
public class DropboxAuthActivity extends Activity {

	public static Intent authResult = null;
	private String authState = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			authState = savedInstanceState.getString("authState");
		// Recreated by the redirect itself
		if (getIntent().getData() != null)
			handleRedirect(getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isFinishing())
			return;
		if (authState == null) {
			String appKey = getIntent().getStringExtra("EXTRA_INTERNAL_APP_KEY");
			authState = UUID.randomUUID().toString();
			Uri uri = Uri.parse("https://www.dropbox.com/oauth2/authorize").buildUpon()
					.appendQueryParameter("response_type", "token")
					.appendQueryParameter("client_id", appKey)
					.appendQueryParameter("redirect_uri", "db-" + appKey + "://1/connect")
					.appendQueryParameter("state", authState)
					.build();
			Logger.debug("MyTrails", "DropboxAuthActivity: authorize");
			AppUtil.openUrl(this, uri.toString());
		} else {
			// Back from the browser without a redirect
			authResult = new Intent();
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleRedirect(intent);
	}

	private void handleRedirect(Intent intent) {
		Logger.debug("MyTrails", "DropboxAuthActivity: handleRedirect " + AppUtil.describeIntent(intent));
		authResult = new Intent();
		Uri data = intent.getData();
		if (data != null && data.getEncodedFragment() != null) {
			// The token flow answers in the fragment: access_token=...&token_type=bearer&state=...&uid=...
			Uri params = Uri.parse("?" + data.getEncodedFragment());
			if (authState != null && authState.equals(params.getQueryParameter("state"))) {
				authResult.putExtra("ACCESS_TOKEN", params.getQueryParameter("access_token"));
				authResult.putExtra("UID", params.getQueryParameter("uid"));
			}
		}
		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("authState", authState);
	}
}
