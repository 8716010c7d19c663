/*
 * Keeps an activation mark as one random 32-character code stored in two places: a secure
 * preferences node named by systemWideId, and a file named systemWideId plus "-provision.txt" in
 * workingDir. activate writes the code to both places and reads the file back to confirm it.
 * getActivationState compares the two copies, while getActivationMarkIssue reports which copy is
 * missing, unreadable or different. Both checks rebuild the node and the file path from the
 * constructor values, so these must match the values used at activation.
 */
package com.tordarel.license.secure;

import com.tordarel.license.api.ActivationMarkIssueType;

import java.io.File;
import java.io.IOException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class CloverSecurePreferences {

	public enum ActivationMarkState {
		NOT_PRESENT,
		CORRUPTED,
		VALID;
	}
	
	private static final String ACTIVATION_MARK_CODE = "activationMark";
	private static final String CODE_PROVISION_FILENAME = "provision.txt";
	private static final int ACTIVATION_MARK_CODE_LENGTH = 32;
	
	private String systemWideId;
	private File workingDir;
	
	/**
	 * Both values are required, and a null argument fails here before any storage is touched.
	 */
	public CloverSecurePreferences(String systemWideId, File workingDir) {
		if (systemWideId == null) {
			throw new NullPointerException("systemWideId is null");
		}
		this.systemWideId = systemWideId;
		
		if (workingDir == null) {
			throw new NullPointerException("workingDir is null");
		}
		this.workingDir = workingDir;
	}
	
	public ActivationMarkState getActivationState() {
		Preferences prefs;
		try {
			prefs = SecurePreferences.getSecurePreferences();
		} catch (SecurePreferencesException e) {
			return ActivationMarkState.CORRUPTED;
		}
		
		String prefCode = prefs.node(systemWideId).get(ACTIVATION_MARK_CODE, null);
		File codeFile = new File(workingDir, systemWideId + "-" + CODE_PROVISION_FILENAME);
		String cloverCode = null;
		try {
			// A file shorter than 32 bytes reads as null, as does a missing or unreadable file, so
			// all of these fall into the null branches below.
			cloverCode = EncryptionUtils.readCodeFromFile(codeFile, ACTIVATION_MARK_CODE_LENGTH);
		} catch (IOException e) {
			cloverCode = null;
		}
		
		// For example, the file present without a preferences record, or two different codes,
		// gives CORRUPTED.
		if (prefCode == null && cloverCode == null) {
			return ActivationMarkState.NOT_PRESENT;
		} else if (prefCode == null || cloverCode == null || ! prefCode.equals(cloverCode)) {
			return ActivationMarkState.CORRUPTED;
		} else {
			return ActivationMarkState.VALID;
		}
	}
	
	/**
	 * Returns null when no issue is found, which covers both copies being equal and both being
	 * absent.
	 */
	public ActivationMarkIssueType getActivationMarkIssue() {
		Preferences prefs;
		try {
			prefs = SecurePreferences.getSecurePreferences();
		} catch (SecurePreferencesException e) {
			return ActivationMarkIssueType.PREFERENCES_ACCESS_ISSUE;
		}
		
		String prefCode = prefs.node(systemWideId).get(ACTIVATION_MARK_CODE, null);
		File codeFile = new File(workingDir, systemWideId + "-" + CODE_PROVISION_FILENAME);
		String cloverCode = null;
		// The existence check keeps a missing file from being reported as an access issue; only a
		// failure on an existing file is.
		if (codeFile.exists()) {
			try {
				cloverCode = EncryptionUtils.readCodeFromFile(codeFile, ACTIVATION_MARK_CODE_LENGTH);
			} catch (IOException e) {
				return ActivationMarkIssueType.CONTROL_FILE_ACCESS_ISSUE;
			}
		}
		
		if (prefCode == null && cloverCode != null) {
			return ActivationMarkIssueType.PREFERENCES_RECORD_MISSING;
		} else if (prefCode != null && cloverCode == null) {
			return ActivationMarkIssueType.CONTROL_FILE_MISSING;
		} else if (prefCode != null && cloverCode != null && ! prefCode.equals(cloverCode)) {
			return ActivationMarkIssueType.VALUE_MISMATCH;
		} else {
			return null;
		}
	}
	
	public void activate() throws SecurePreferencesException {
		Preferences node = SecurePreferences.getSecurePreferences().node(systemWideId);
		// Each call stores a new code, so an older file copy stops matching until it is rewritten
		// below.
		node.put(ACTIVATION_MARK_CODE, EncryptionUtils.generateRandomString(ACTIVATION_MARK_CODE_LENGTH));
		String prefCode = node.get(ACTIVATION_MARK_CODE, null);
		
		File codeFile = new File(workingDir, systemWideId + "-" + CODE_PROVISION_FILENAME);
		try {
			EncryptionUtils.writeCodeToFile(codeFile, prefCode);
		} catch (IOException e) {
			throw new SecurePreferencesException("Unable to write to activation mark file", e);
		}
		
		String cloverCode = null;
		try {
			// Codes from generateRandomString use characters 33 to 124, one US-ASCII byte each, so
			// 32 characters fill exactly the 32 bytes read back here.
			cloverCode = EncryptionUtils.readCodeFromFile(codeFile, ACTIVATION_MARK_CODE_LENGTH);
		} catch (IOException e) {
			cloverCode = null;
		}
		
		if (prefCode != null && cloverCode != null && prefCode.equals(cloverCode)) {
			return;
		} else {
			throw new SecurePreferencesException("Unable to create activation mark");
		}
	}
	
	/**
	 * Removes the stored preferences node of this system id; meant for testing.
	 */
	public void testClearStorage() throws SecurePreferencesException, BackingStoreException {
		Preferences node = SecurePreferences.getSecurePreferences().node(systemWideId);
		// The provision file is not removed, so if it still exists, a later getActivationState
		// finds only the file copy and reports CORRUPTED.
		node.removeNode();
	}
	
	/**
	 * Returns the preferences node of this system id.
	 */
	public Preferences getPreferences() throws SecurePreferencesException {
		return SecurePreferences.getSecurePreferences().node(systemWideId);
	}
	
}
