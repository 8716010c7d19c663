/*
 * Checks product version text, version compatibility and product info, then how anonymous licenses
 * turn an interval such as 10d into an expiration and judge their validity against it.
 */
package com.tordarel.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordarel.license.api.LicenseType;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CloverLicenseTest {

	/**
	 * Expected values use calendar arithmetic in the system zone, so a month or a year is not a
	 * fixed number of days.
	 */
	private static long millis(LocalDateTime time) {
		return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	@Test
	void productVersionsAndCompatibility() {
		// The non-numeric x becomes 0 in the version text.
		assertEquals("3.0.7", new CloverProductVersion("3.x.7").toString());
		CloverProduct licensed = new CloverProduct("Server", "S", 4, 1);
		assertTrue(new CloverProduct("Server", "S", 4, 1).isCompatible(licensed));
		// A licensed 4.1 covers the same version and older ones such as 3.9, but not the newer 4.2
		// or another product.
		assertTrue(new CloverProduct("Server", "S", 3, 9).isCompatible(licensed));
		assertFalse(new CloverProduct("Server", "S", 4, 2).isCompatible(licensed));
		assertFalse(new CloverProduct("Other", "O", 1, 0).isCompatible(licensed));
		assertEquals("Server v4.1.x", licensed.getProductInfo());
		assertEquals("Designer", new CloverProduct("Designer", "D", 0, 5).getProductInfo());
	}

	@Test
	void intervalLicenseRules() {
		LocalDateTime start = LocalDateTime.of(2026, 1, 15, 12, 0);
		Date startDate = new Date(millis(start));
		assertEquals(millis(start.plusMonths(6)), CloverLicense.getAnonymousExpirationDate(startDate, "6m"));
		assertEquals(millis(start.plusYears(1)), CloverLicense.getAnonymousExpirationDate(startDate, "1y"));
		assertEquals(millis(start.plusDays(10)), CloverLicense.getAnonymousExpirationDate(startDate, "10d"));
		// The units m, y and d add months, years and days; a bare number counts as days.
		assertEquals(millis(start.plusDays(10)), CloverLicense.getAnonymousExpirationDate(startDate, "10"));

		CloverLicense anonymous = TestLicenseSource.license(1, "AN-1", LicenseType.EVALUATION, 1, "P");
		anonymous.setLicenseProperty(CloverLicense.ANONYMOUS_PROPERTY, "TRUE");
		anonymous.setLicenseProperty(CloverLicense.ANONYMOUS_EXPIRATION_PROPERTY, "10d");
		long now = System.currentTimeMillis();
		// Ten days and ten hours ahead still passes the 10d check, but thirty days ahead exceeds
		// it, so the license is then invalid as anonymous and counts as expired. The upper-case
		// TRUE is accepted as the anonymous flag.
		anonymous.setExpirationDate(new Date(now + TimeUnit.DAYS.toMillis(10) + TimeUnit.HOURS.toMillis(10)));
		assertTrue(anonymous.isAnonymousValid());
		assertFalse(anonymous.isExpired());
		anonymous.setExpirationDate(new Date(now + TimeUnit.DAYS.toMillis(30)));
		assertFalse(anonymous.isAnonymousValid());
		assertTrue(anonymous.isExpired());
	}
}
