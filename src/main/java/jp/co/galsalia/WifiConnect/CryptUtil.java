/*
 * Encrypts and decrypts short strings, such as stored passwords, with AES/ECB/PKCS5Padding, and
 * carries the ciphertext as Base64 text. The AES key is the MD5 digest of BASE_KEY, rebuilt on
 * every call. Both directions return null on empty input or on any listed crypto failure, and log
 * the failure.
 */
package jp.co.galsalia.WifiConnect;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import net.iharder.Base64;

public class CryptUtil {

	/**
	 * Only its MD5 digest is used, which always gives a 16-byte AES-128 key; changing it makes all
	 * earlier ciphertext undecryptable.
	 */
	private static final String BASE_KEY = "<ENCRYPTION_KEY>";

	private static Method kxMethod = null;
	private static Method exMethod = null;
	private static Method ixMethod = null;
	private static Method dxMethod = null;

	/**
	 * Null input throws NullPointerException, because length() is called before the try. Empty
	 * input returns null.
	 */
	public static String encrypt(String plainText, boolean dx) {
		String encryptedText = null;
		if (plainText.length() <= 0) {
			return null;
		}
		try {
			Cipher ch;
			MessageDigest md;
			SecretKeySpec key;
			String AlgDesc = "AES/ECB/PKCS5Padding";
			String Algorithm = "AES";

			md = MessageDigest.getInstance("MD5");
			md.update(BASE_KEY.getBytes());
			key = new SecretKeySpec(md.digest(), Algorithm);

			ch = Cipher.getInstance(AlgDesc);
			ch.init(Cipher.ENCRYPT_MODE, key);
			// getBytes() and decrypt's new String(c) both use the platform default charset, so the
			// two must agree for a round trip to succeed.
			byte[] c = ch.doFinal(plainText.getBytes());

			encryptedText = Base64.encodeBytes(c);
		} catch (NoSuchAlgorithmException e) {
			DebugLog.err(CryptUtil.class, "encrypt,NoSuchAlgorithmException=" + e);
		} catch (InvalidKeyException e) {
			DebugLog.err(CryptUtil.class, "encrypt,InvalidKeyException=" + e);
		} catch (IllegalBlockSizeException e) {
			DebugLog.err(CryptUtil.class, "encrypt,IllegalBlockSizeException=" + e);
		} catch (NoSuchPaddingException e) {
			DebugLog.err(CryptUtil.class, "encrypt,NoSuchPaddingException=" + e);
		} catch (BadPaddingException e) {
			DebugLog.err(CryptUtil.class, "encrypt,BadPaddingException=" + e);
		}
		return encryptedText;
	}

	public static String encrypt(String plainText) {
		return encrypt(plainText, false);
	}

	/**
	 * Reverses encrypt: Base64-decodes the text, then decrypts it. A malformed Base64 string or a
	 * wrong key is logged, and null is returned.
	 */
	public static String decrypt(String cryptedText, boolean dx) {
		String decryptedText = null;
		if (cryptedText.length() <= 0) {
			return null;
		}
		try {
			Cipher ch;
			MessageDigest md;
			SecretKeySpec key;
			String AlgDesc = "AES/ECB/PKCS5Padding";
			String Algorithm = "AES";

			md = MessageDigest.getInstance("MD5");
			md.update(BASE_KEY.getBytes());
			key = new SecretKeySpec(md.digest(), Algorithm);

			ch = Cipher.getInstance(AlgDesc);
			ch.init(Cipher.DECRYPT_MODE, key);
			byte[] m = Base64.decode(cryptedText);
			byte[] c = ch.doFinal(m);

			decryptedText = new String(c);
		} catch (NoSuchAlgorithmException e) {
			DebugLog.err(CryptUtil.class, "decrypt,NoSuchAlgorithmException=" + e);
		} catch (InvalidKeyException e) {
			DebugLog.err(CryptUtil.class, "decrypt,InvalidKeyException=" + e);
		} catch (IllegalBlockSizeException e) {
			DebugLog.err(CryptUtil.class, "decrypt,IllegalBlockSizeException=" + e);
		} catch (NoSuchPaddingException e) {
			DebugLog.err(CryptUtil.class, "decrypt,NoSuchPaddingException=" + e);
		} catch (BadPaddingException e) {
			DebugLog.err(CryptUtil.class, "decrypt,BadPaddingException=" + e);
		} catch (IOException e) {
			DebugLog.err(CryptUtil.class, "decrypt,IOException=" + e);
		}
		return decryptedText;
	}

	public static String decrypt(String cryptedText) {
		return decrypt(cryptedText, false);
	}

	/**
	 * Returns null for an empty key and otherwise returns the same string unchanged.
	 */
	public static String enckey(String key) {
		if (key.length() <= 0) {
			return null;
		}
		return key;
	}

}
