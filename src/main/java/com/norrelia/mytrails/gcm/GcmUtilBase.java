package com.norrelia.mytrails.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Push registration: the registration ID last obtained and the calls to get one.
 */
public abstract class GcmUtilBase {
	protected String registrationId;

	public abstract boolean isSupported(Activity context);

	public abstract String getRegistrationId(Context context, SharedPreferences prefs);

	public abstract void registerInBackground(Context context, SharedPreferences prefs, Runnable onComplete, Runnable onRegistered);

	public abstract String register(Context context, SharedPreferences prefs);
}
