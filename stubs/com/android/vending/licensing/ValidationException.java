// Stand-in for the License Verification Library class com.android.vending.licensing.ValidationException
// (not served by any registry here): thrown when an obfuscated value cannot be read back.
package com.android.vending.licensing;

public class ValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ValidationException() {
		super();
	}

	public ValidationException(String s) {
		super(s);
	}
}
