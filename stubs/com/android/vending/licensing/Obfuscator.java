// Stand-in for the License Verification Library interface com.android.vending.licensing.Obfuscator
// (not served by any registry here): reversible obfuscation of stored strings.
package com.android.vending.licensing;

public interface Obfuscator {
	String obfuscate(String original);

	String unobfuscate(String obfuscated) throws ValidationException;
}
