/*
 * Checks that the secure preferences node round-trips plain keys and values while the root node
 * underneath holds neither in plain text. It also checks the EncryptionUtils and encode/decode
 * round trips and their input checks.
 */
package com.tordarel.license.secure;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import javax.crypto.KeyGenerator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecurePreferencesTest {

	@Test
	void encryptedNodeKeepsNoPlainText() throws Exception {
		String id = "P" + System.nanoTime();
		Preferences node = SecurePreferences.getSecurePreferences().node(id);
		node.put("plainKey", "plainValue");
		node.flush();
		assertEquals("plainValue", node.get("plainKey", null));
		assertArrayEquals(new String[] { "plainKey" }, node.keys());

		// The same id under the root node shows the stored, encrypted form.
		Preferences stored = SecurePreferences.getRootPreferences().node(id);
		String[] storedKeys = stored.keys();
		assertEquals(1, storedKeys.length);
		assertFalse(storedKeys[0].contains("plainKey"));
		// The plain value is given as the default, so a missing entry would also fail the check.
		assertFalse(stored.get(storedKeys[0], "plainValue").contains("plainValue"));
	}

	@Test
	void obfuscationRoundTripsAndRejectsBadInput(@TempDir File folder) throws Exception {
		EncryptionUtils utils = new EncryptionUtils(KeyGenerator.getInstance("DES").generateKey());
		assertEquals("secret text", utils.deObfuscateString(utils.obfuscateString("secret text")));
		// The input abc is refused with a runtime exception.
		assertThrows(RuntimeException.class, () -> utils.stringToArray("abc"));

		File shortFile = new File(folder, "short.txt");
		Files.write(shortFile.toPath(), "12345".getBytes());
		// A five-byte file is shorter than the 32 asked for, so no code is returned.
		assertNull(EncryptionUtils.readCodeFromFile(shortFile, 32));
		assertEquals("some text", SecurePreferences.decode(SecurePreferences.encode("some text", "k3y"), "k3y"));
	}
}
