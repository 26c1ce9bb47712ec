// Stand-in for the License Verification Library class com.android.vending.licensing.AESObfuscator
// (not served by any registry here): AES/CBC with a key derived (PBKDF2) from salt, application id and
// device id; unobfuscate of anything it did not produce throws ValidationException.
package com.android.vending.licensing;

import com.android.vending.licensing.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator implements Obfuscator {
	private static final String UTF8 = "UTF-8";
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final byte[] IV = { 27, -93, 61, 5, -112, 88, 14, -40, 101, -7, 72, 33, -66, 9, 120, -55 };
	private static final String HEADER = "com.android.vending.licensing.AESObfuscator-1|";

	private final Cipher encryptor;
	private final Cipher decryptor;

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
		try {
			// The key comes from PBKDF2 with HMAC-SHA1, where the library uses the Bouncy Castle
			// PBEWITHSHAAND256BITAES-CBC-BC factory, so values the library stored do not read back
			// here.
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256);
			SecretKey secret = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
			encryptor = Cipher.getInstance(CIPHER);
			encryptor.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(IV));
			decryptor = Cipher.getInstance(CIPHER);
			decryptor.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(IV));
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("Invalid environment", e);
		}
	}

	@Override
	public String obfuscate(String original) {
		if (original == null)
			return null;
		try {
			synchronized (encryptor) {
				return Base64.encode(encryptor.doFinal((HEADER + original).getBytes(UTF8)));
			}
		} catch (Exception e) {
			throw new RuntimeException("Invalid environment", e);
		}
	}

	@Override
	public String unobfuscate(String obfuscated) throws ValidationException {
		if (obfuscated == null)
			return null;
		String result;
		try {
			synchronized (decryptor) {
				result = new String(decryptor.doFinal(android.util.Base64.decode(obfuscated, android.util.Base64.DEFAULT)), UTF8);
			}
		} catch (Exception e) {
			throw new ValidationException(e.getMessage() + ":" + obfuscated);
		}
		if (!result.startsWith(HEADER))
			throw new ValidationException("Header not found (invalid data or key):" + obfuscated);
		return result.substring(HEADER.length());
	}
}
