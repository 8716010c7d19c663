/*
 * Stores every key and value of a preferences node in encrypted form in a target node and decrypts
 * them on the way out, so callers work with plain text. Reads and removals find an entry by
 * encrypting the plain key again, so they rely on one key always encrypting to the same text.
 * wrapChild passes the same EncryptionUtils to each child it builds, so one secret key serves the
 * node and those children.
 */
package com.tordarel.license.secure;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.crypto.SecretKey;

/**
 * Preferences node which keeps its keys and values encrypted in the target node.
 */
public class EncryptedPreferences extends WrappedPreferences {
	private EncryptionUtils encryption;

	protected EncryptedPreferences(AbstractPreferences parent, String name, AbstractPreferences target, EncryptionUtils encryption) {
		super(parent, name, target);
		this.encryption = encryption;
	}

	/**
	 * Returns encrypted preferences over the user node of the given path
	 * 
	 * @param path
	 * @param key
	 * @return the encrypted root node
	 * @throws NoSuchAlgorithmException if the cipher is not available
	 */
	public static EncryptedPreferences userNodeForPackage(String path, SecretKey key) throws NoSuchAlgorithmException {
		try {
			// The root has no parent and an empty name. A failure to set up EncryptionUtils comes
			// back as NoSuchAlgorithmException, the only checked exception declared.
			return new EncryptedPreferences(null, "", (AbstractPreferences) Preferences.userRoot().node(path), new EncryptionUtils(key));
		} catch (GeneralSecurityException e) {
			throw new NoSuchAlgorithmException("Cipher is not available", e);
		}
	}

	@Override
	protected void putSpi(String key, String value) {
		super.putSpi(encrypt(key), encrypt(value));
	}

	@Override
	protected String getSpi(String key) {
		String value = super.getSpi(encrypt(key));
		// A missing entry is returned as null without any decrypt call.
		return value == null ? null : decrypt(value);
	}

	@Override
	protected void removeSpi(String key) {
		super.removeSpi(encrypt(key));
	}

	@Override
	protected String[] keysSpi() throws BackingStoreException {
		String[] keys = super.keysSpi();
		for (int i = 0; i < keys.length; i++) {
			keys[i] = decrypt(keys[i]);
		}
		return keys;
	}

	@Override
	public WrappedPreferences wrapChild(WrappedPreferences parent, String name, AbstractPreferences target) {
		return new EncryptedPreferences(parent, name, target, encryption);
	}

	/**
	 * The SPI methods declare no GeneralSecurityException, so a failure surfaces unchecked as
	 * IllegalStateException.
	 */
	private String encrypt(String plain) {
		try {
			return encryption.obfuscateString(plain);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unable to encrypt preference", e);
		}
	}

	/**
	 * A stored name or value that cannot be decrypted also ends as IllegalStateException, for
	 * example in keysSpi.
	 */
	private String decrypt(String encrypted) {
		try {
			return encryption.deObfuscateString(encrypted);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unable to decrypt preference", e);
		}
	}
}
