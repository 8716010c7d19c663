/*
 * Checks that the static LicenseCheck queries answer from the shared manager's sources. A P 3.1
 * license granting f makes f licensed at 3.0 but not g, and gives evaluation for P but not for Q.
 */
package com.tordarel.license.api;

import static com.tordarel.license.TestLicenseSource.license;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordarel.license.LicenseManager;
import com.tordarel.license.TestLicenseSource;

import org.junit.jupiter.api.Test;

class LicenseCheckTest {

	@Test
	void answersFromTheManagersLicenses() {
		LicenseManager.getInstance().reinit();
		LicenseManager.getInstance().addLicenseSource(new TestLicenseSource().add(license(1, "E-1", LicenseType.EVALUATION, 1, "P", "f", "true")));
		assertTrue(LicenseCheck.isFeatureLicensed("P", 3, 0, "f"));
		assertFalse(LicenseCheck.isFeatureLicensed("P", 3, 0, "g"));
		assertTrue(LicenseCheck.isEvaluation("P", 3, 1));
		assertFalse(LicenseCheck.isEvaluation("Q", 3, 1));
	}
}
