// Stand-in for the License Verification Library class com.android.vending.licensing.LicenseChecker (not
// served by any registry here). There is no licensing service to ask, so every check is refused:
// checkAccess always answers dontAllow(Policy.NOT_LICENSED), on the calling thread.
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	public synchronized void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow(Policy.NOT_LICENSED);
	}

	public synchronized void onDestroy() {
	}
}
