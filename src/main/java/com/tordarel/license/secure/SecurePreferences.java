/*
 * Provides process-wide preference nodes under one fixed user-root path: a plain node, and an
 * encrypted view of the same path. Both are created on first access and cached in static fields.
 * The encrypted view needs a DES key. It is derived once from the static key string, XOR-ed
 * against a second string assembled from computed pieces and then Base64-encoded, before being
 * handed to EncryptedPreferences. encode and decode apply XOR and Base64 in opposite order and are
 * also used for that derivation.
 */
package com.tordarel.license.secure;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.Normalizer;
import java.util.prefs.Preferences;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class SecurePreferences {
	private static String key = "KEY_PLACEHOLDER";
	private static Preferences rootPreferences = null;
	private static Preferences securePreferences = null;
	
	private static final String ENCRYPTION_METHOD = "DES";
	private static final String UTF8 = "UTF-8";
	private static final String PREFERENCES_NODE = "eu/javlin/cgui";
	
	/**
	 * Creates the node on the first call; later calls return the same cached instance.
	 */
	public static Preferences getRootPreferences() {
		if (rootPreferences == null) {
			rootPreferences = Preferences.userRoot().node(PREFERENCES_NODE);
		}
		return rootPreferences;
	}
	
	/**
	 * Derivation runs only until it succeeds once: if it throws, securePreferences stays null and
	 * the next call tries again.
	 */
	public static Preferences getSecurePreferences() throws SecurePreferencesException {
		if (securePreferences == null) {
			StringBuilder sb = new StringBuilder();
			
			// builds the XOR key from pieces of the base key
			sb.append(String.valueOf(Character.toChars(key.charAt(5)+1)).toUpperCase());
			sb.append(String.valueOf(myPlain(0x7d)>>2));
			sb.append(Character.toString((char)(Character.getNumericValue('W')|0x62)));
			sb.append(new StringBuilder(key.substring(1,3).toLowerCase()).insert(1,Normalizer.normalize("\u016e", Normalizer.Form.NFD).replaceAll("[\\p{InCombiningDiacriticalMarks}]","")).reverse().toString());
			sb.append(String.valueOf(Integer.toHexString(125).charAt(1)));
			// The UTF-8 bytes of this Base64 string become the DES key material; DESKeySpec reads
			// the first 8 bytes and throws InvalidKeyException when fewer are supplied.
			String decryptKey = encode(key, sb.toString());
			try {
				byte[] bytes;
				bytes = decryptKey.getBytes(UTF8);
				DESKeySpec keySpec = new DESKeySpec(bytes);
				SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ENCRYPTION_METHOD);
				// This local variable shadows the static key field for the rest of the block.
				SecretKey key = keyFactory.generateSecret(keySpec);
				securePreferences = EncryptedPreferences.userNodeForPackage(PREFERENCES_NODE, key);
			} catch (UnsupportedEncodingException
					| InvalidKeyException
					| NoSuchAlgorithmException
					| InvalidKeySpecException e) {
				// All four checked failures are reported as one SecurePreferencesException that
				// keeps the original cause.
				throw new SecurePreferencesException("Unable to access secure preferences", e);
			}
		}
		return securePreferences;
	}

	/**
	 * Both getBytes calls use the JVM default charset, so the output depends on that platform
	 * setting.
	 */
	public static String encode(String string, String key) {
		return EncryptionUtils.base64Encode(EncryptionUtils.xorWithKey(string.getBytes(), key.getBytes()));
	}
	
	public static String decode(String string, String key) {
		return new String(EncryptionUtils.xorWithKey(EncryptionUtils.base64Decode(string), key.getBytes()));
	}
	
	/**
	 * Keeps only the low seven bits of value.
	 */
	private static int myPlain(int value) {
		return value & 0x7f;
	}
}
