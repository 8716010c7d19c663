/*
 * Checks that a folder source skips files that hold no license or fail verification, and how its
 * file filter works. It also checks how the manager stores and removes licenses through the
 * folder, including refusals and the activation-mark check on storing.
 */
package com.tordarel.license.source;

import static com.tordarel.license.TestLicenseSource.REFUSED_KEY;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordarel.license.LicenseManager;
import com.tordarel.license.descriptor.LicenseDescriptor;
import com.tordarel.license.secure.CloverSecurePreferences;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.text.ParseException;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectoryLicenseSourceTest {
	@TempDir
	File folder;

	private void write(String name, String text) throws IOException {
		Files.write(new File(folder, name).toPath(), text.getBytes());
	}

	private static LicenseDescriptor descriptor(String licenseNo, String key) {
		LicenseDescriptor descriptor = new LicenseDescriptor();
		descriptor.setLicenseNo(licenseNo);
		descriptor.setLicenseKey(key);
		return descriptor;
	}

	@Test
	void refusedAndNonMatchingFilesAreSkipped() throws IOException {
		write("junk.dat", "no license here");
		write("refused.dat", REFUSED_KEY);
		StringWriter log = new StringWriter();
		// Captures the source's log to confirm that the refused file is named in it.
		Logger.getLogger(DirectoryLicenseSource.class).addAppender(new WriterAppender(new SimpleLayout(), log));
		DirectoryLicenseSource source = new DirectoryLicenseSource(folder.getPath());
		assertTrue(source.getAllCloverLicenses().isEmpty());
		assertTrue(log.toString().contains("refused.dat is not used as license"));

		write("later.dat", REFUSED_KEY);
		// refresh rereads the folder, and the newly added refused file is skipped too.
		source.refresh();
		assertTrue(source.getAllCloverLicenses().isEmpty());
		// The default filter takes .dat but not .lic; a second constructor argument gives a
		// regular expression instead.
		assertTrue(source.accept(new File("a.dat")));
		assertFalse(source.accept(new File("a.lic")));
		assertTrue(new DirectoryLicenseSource(folder.getPath(), ".*\\.lic").accept(new File("a.lic")));
		// A single-file source throws IOException on a refused key instead of skipping it.
		assertThrows(IOException.class, () -> new SingleLicenseSource(new File(folder, "refused.dat"), "single"));
	}

	@Test
	void managerStoresAndRemovesThroughTheFolder() throws Exception {
		LicenseManager manager = LicenseManager.getInstance();
		manager.reinit();
		// Without a storage set, storing throws NullPointerException.
		assertThrows(NullPointerException.class, () -> manager.storeLicense(descriptor("N1", REFUSED_KEY), false));

		DirectoryLicenseSource directory = new DirectoryLicenseSource(folder.getPath());
		manager.addLicenseSource(directory);
		manager.setLicenseStorage(directory);
		write("N1.dat", REFUSED_KEY);
		// A refused key for N1, whose file already exists, gives IOException. The junk key for N2
		// gives ParseException, and no N2.dat file is written.
		assertThrows(IOException.class, () -> manager.storeLicense(descriptor("N1", REFUSED_KEY), false));
		assertThrows(ParseException.class, () -> manager.storeLicense(descriptor("N2", "junk"), false));
		assertFalse(new File(folder, "N2.dat").exists());

		String licenseNo = "N" + System.nanoTime();
		// A fresh license number can be stored until an activation mark for it exists in the
		// folder.
		assertTrue(manager.canStoreLicense(licenseNo));
		new CloverSecurePreferences(licenseNo, folder).activate();
		assertFalse(manager.canStoreLicense(licenseNo));
		// Removing an unknown number returns null.
		assertNull(manager.removeLicense("unknown", 1));
	}
}
