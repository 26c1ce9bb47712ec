// Stand-in for the License Verification Library class com.android.vending.licensing.util.Base64
// (not served by any registry here): standard Base64 with padding, no line breaks.
package com.android.vending.licensing.util;

public class Base64 {
	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
