// Stand-in for Firebase Crashlytics com.google.firebase.crashlytics.FirebaseCrashlytics (not served by
// any registry here): no-op, only the members the app calls.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
	private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

	public static FirebaseCrashlytics getInstance() {
		return INSTANCE;
	}

	public void setUserId(String identifier) {
	}

	public void setCustomKey(String key, String value) {
	}

	public void setCustomKey(String key, int value) {
	}

	public void setCrashlyticsCollectionEnabled(boolean enabled) {
	}

	public void log(String message) {
	}

	public void recordException(Throwable throwable) {
	}
}
