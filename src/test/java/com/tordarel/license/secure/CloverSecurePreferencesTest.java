/*
 * Checks how an activation mark reports its issues. Activation writes an id-provision.txt code
 * file into the folder plus a preferences record. Each step then breaks one part and expects the
 * matching issue, and the last test receives the issue through the manager's listener.
 */
package com.tordarel.license.secure;

import static com.tordarel.license.api.ActivationMarkIssueType.CONTROL_FILE_MISSING;
import static com.tordarel.license.api.ActivationMarkIssueType.PREFERENCES_RECORD_MISSING;
import static com.tordarel.license.api.ActivationMarkIssueType.VALUE_MISMATCH;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordarel.license.LicenseManager;
import com.tordarel.license.TestLicenseSource;
import com.tordarel.license.secure.CloverSecurePreferences.ActivationMarkState;
import com.tordarel.license.source.DirectoryLicenseSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CloverSecurePreferencesTest {
	@TempDir
	File folder;

	@Test
	void activationMarkIssues() throws Exception {
		// A unique id per run keeps marks apart, since the preferences record outlives the
		// temporary folder.
		String id = "M" + System.nanoTime();
		CloverSecurePreferences marks = new CloverSecurePreferences(id, folder);
		File provision = new File(folder, id + "-provision.txt");
		marks.activate();
		assertEquals(ActivationMarkState.VALID, marks.getActivationState());
		assertNull(marks.getActivationMarkIssue());

		byte[] code = Files.readAllBytes(provision.toPath());
		// Thirty-two x characters keep the code's length but change its value, giving
		// VALUE_MISMATCH and the CORRUPTED state.
		Files.write(provision.toPath(), "x".repeat(32).getBytes());
		assertEquals(VALUE_MISMATCH, marks.getActivationMarkIssue());
		assertEquals(ActivationMarkState.CORRUPTED, marks.getActivationState());

		assertTrue(provision.delete());
		assertEquals(CONTROL_FILE_MISSING, marks.getActivationMarkIssue());

		// The original code is restored, so only the missing preferences record is reported.
		Files.write(provision.toPath(), code);
		marks.testClearStorage();
		assertEquals(PREFERENCES_RECORD_MISSING, marks.getActivationMarkIssue());
	}

	@Test
	void managerHandsIssueToListener() throws Exception {
		String id = "M" + System.nanoTime();
		new CloverSecurePreferences(id, folder).activate();
		assertTrue(new File(folder, id + "-provision.txt").delete());

		LicenseManager manager = LicenseManager.getInstance();
		manager.reinit();
		manager.setLicenseStorage(new DirectoryLicenseSource(folder.getPath()));
		TestLicenseSource.Events events = new TestLicenseSource.Events();
		manager.addLicenseListener(events);
		// With the control file deleted, verifying the id passes one issue to the listener, with
		// the id as its message and CONTROL_FILE_MISSING as its code.
		manager.verifyLicenseIssues(id);
		assertEquals(List.of("issue " + id + " CONTROL_FILE_MISSING"), events.events);
	}
}
