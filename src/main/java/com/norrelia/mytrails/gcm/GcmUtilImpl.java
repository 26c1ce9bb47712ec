package com.norrelia.mytrails.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.norrelia.mytrails.util.Logger;

/**
 * Registers the application with Google Cloud Messaging.
 */
public class GcmUtilImpl extends GcmUtilBase {
    GcmRegistrar registrar;
    String senderId = "YOUR_GCM_SENDER_ID";

    @Override
    public boolean isSupported(Activity context) {
        return true;
    }

	/**
	 * Gets the existing registration ID.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	@Override
	public String getRegistrationId(Context context, SharedPreferences prefs) {
		String registrationId = prefs.getString("registration_id", "");
		if (registrationId.isEmpty()) {
			Logger.info("MyTrails", "GcmUtilImpl: Registration not found.");
			return "";
		}
		// A registration ID stored by another app version is not returned.
		int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Logger.info("MyTrails", "GcmUtilImpl: App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package should always resolve, so this is thrown unchecked.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

    /**
     * Registers the application with GCM servers asynchronously.
     * <p/>
     * Stores the registration ID and the app versionCode in the application's shared preferences.
     *
     * @param onComplete Run on the UI thread if registration returned an ID.
     * @param onRegistered Run on the background thread if registration returned an ID.
     */
    @Override
    public void registerInBackground(final Context context, final SharedPreferences prefs, final Runnable onComplete, final Runnable onRegistered) {
        // THREAD_POOL_EXECUTOR lets this run alongside other AsyncTasks instead of queueing behind
        // them on the serial executor.
        new AsyncTask<Void, Void, Void>() {
            private String result;

            @Override
            protected Void doInBackground(Void... params) {
                // This runs on a pool thread because register blocks. onRegistered also runs on
                // that thread, before onComplete runs on the UI thread.
                result = register(context, prefs);
                if ((result != null) && (onRegistered != null))
                    onRegistered.run();
                return null;
            }

            @Override
            protected void onPostExecute(Void voidresult) {
                if ((result != null) && (onComplete != null))
                    onComplete.run();
                Logger.debug("MyTrails", "GcmUtilImpl: onPostExecute GcmUtilImpl done");
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Registers the application with GCM servers.
     * <p/>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    @Override
    public String register(final Context context, final SharedPreferences prefs) {
        try {
            // The registrar is created on the first call and reused afterwards.
            if (registrar == null) registrar = GcmRegistrar.getInstance(context);
            registrationId = registrar.register(senderId);
			if (registrationId == null) Logger.error("MyTrails", "GcmUtilImpl: register failed to register GCM");
            storeRegistrationId(context, registrationId, prefs);
            return registrationId;
        }
        catch (Exception e) {
            // Any exception, including the RuntimeException from getAppVersion, ends up as null
            // here, so neither registration callback runs.
            Logger.error("MyTrails", "GcmUtilImpl: register", e);
            return null;
        }
    }

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @param regId registration ID
	 */
	private void storeRegistrationId(Context context, String regId, SharedPreferences prefs) {
		final int appVersion = getAppVersion(context);
		Logger.info("MyTrails", "GcmUtilImpl: Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", regId);
		editor.putInt("appVersion", appVersion);
		// apply() writes to disk asynchronously, but the in-memory prefs update at once, so a
		// following getRegistrationId already sees the new values.
		editor.apply();
	}
}
