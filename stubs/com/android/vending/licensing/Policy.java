// Stand-in for the License Verification Library interface com.android.vending.licensing.Policy (not
// served by any registry here): only the response codes.
package com.android.vending.licensing;

public interface Policy {
	int LICENSED = 0x0100;
	int NOT_LICENSED = 0x0231;
	int RETRY = 0x0123;
}
