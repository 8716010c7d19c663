/*
 * Example of a calling application: loads the licenses of a folder, stores a license key file
 * into it when one is given, and asks whether a feature is licensed.
 */
import com.tordarel.license.LicenseManager;
import com.tordarel.license.api.LicenseCheck;
import com.tordarel.license.descriptor.LicenseDescriptor;
import com.tordarel.license.source.DirectoryLicenseSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class LicenseExample {
	public static void main(String[] args) {
		// Without a folder argument only the usage line is printed.
		if (args.length < 1) {
			System.out.println("Usage: LicenseExample <license folder> [<license key file>]");
			return;
		}
		// Gives the log4j root logger a console appender, so the log written by logAllLicenses
		// below is shown.
		BasicConfigurator.configure();
		DirectoryLicenseSource directory = new DirectoryLicenseSource(args[0]);
		LicenseManager manager = LicenseManager.getInstance();
		// The one folder source is both read for licenses and set as the storage, so the checks
		// below read the storage that a key is stored into.
		manager.addLicenseSource(directory);
		manager.setLicenseStorage(directory);
		if (args.length > 1) {
			try (InputStream is = new FileInputStream(args[1])) {
				// The key file is parsed and then stored, with false as the second argument. A
				// read, parse or store failure only prints a message, and the checks below still
				// run.
				LicenseDescriptor stored = manager.storeLicense(manager.parseLicense(is), false);
				System.out.println("Stored license " + stored.getLicenseNo());
			} catch (IOException | ParseException e) {
				System.out.println("License key refused: " + e);
			}
		}
		System.out.println("License sources: " + manager.getSourcesDescriptions());
		manager.logAllLicenses(Logger.getLogger(LicenseExample.class));
		System.out.println("Feature 'clustering' of SERVER 6.0 licensed: "
				+ LicenseCheck.isFeatureLicensed("SERVER", 6, 0, "clustering"));
	}
}
