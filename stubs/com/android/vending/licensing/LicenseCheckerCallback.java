// Stand-in for the License Verification Library interface com.android.vending.licensing.LicenseCheckerCallback
// (not served by any registry here).
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
