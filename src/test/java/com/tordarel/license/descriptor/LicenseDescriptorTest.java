/*
 * Checks a license descriptor's display texts, version compatibility, sort order and anonymous
 * expiry.
 */
package com.tordarel.license.descriptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordarel.license.CloverProduct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class LicenseDescriptorTest {

	private static LicenseDescriptor dated(Date validFrom, Date expiration) {
		LicenseDescriptor descriptor = new LicenseDescriptor();
		descriptor.setValidFrom(validFrom);
		descriptor.setExpirationDate(expiration);
		return descriptor;
	}

	@Test
	void displayValuesAndVersionCompatibility() {
		LicenseDescriptor descriptor = new LicenseDescriptor();
		// With no dates set, expiration and upgrade read Unlimited, and valid-from reads Not
		// specified.
		assertEquals("Unlimited", descriptor.getFormattedExpirationDate());
		assertEquals("Unlimited", descriptor.getFormattedUpgradeValidUntil());
		assertEquals("Not specified", descriptor.getFormattedValidFromDate());
		descriptor.setProducts(List.of(new CloverProduct("Server", "S", 4, 1), new CloverProduct("Designer", "D", 0, 0)));
		// Each product shows as its name with major.minor.x, joined by a semicolon and a space;
		// the 0.0 product shows its name only.
		assertEquals("Server(4.1.x); Designer", descriptor.getProductsAsString());
		// A null name still matches S 4.0 against the licensed 4.1, while 4.2 does not.
		assertTrue(descriptor.isVersionCompatible(new CloverProduct(null, "S", 4, 0)));
		assertFalse(descriptor.isVersionCompatible(new CloverProduct(null, "S", 4, 2)));
	}

	@Test
	void sortsByValidFromThenUndatedThenExpiration() {
		// Times are epoch millis. The sort puts the later valid-from first, then the undated
		// descriptor, then the one with only an expiration.
		LicenseDescriptor january = dated(new Date(1_000_000L), null);
		LicenseDescriptor february = dated(new Date(2_000_000L), null);
		LicenseDescriptor undated = dated(null, null);
		LicenseDescriptor expiring = dated(null, new Date(3_000_000L));
		List<LicenseDescriptor> list = new ArrayList<LicenseDescriptor>(List.of(expiring, undated, january, february));
		Collections.sort(list);
		assertEquals(List.of(february, january, undated, expiring), list);
	}

	@Test
	void anonymousDescriptorPastItsIntervalIsExpired() {
		// Anonymous with a 10d interval but expiring in 30 days counts as expired. A 1m interval
		// covers the 30 days, so it does not.
		LicenseDescriptor descriptor = dated(null, new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30)));
		descriptor.setLicenseProperty("anonymous", "true");
		descriptor.setLicenseProperty("anonymousExpiration", "10d");
		assertTrue(descriptor.isExpired());
		descriptor.setLicenseProperty("anonymousExpiration", "1m");
		assertFalse(descriptor.isExpired());
	}
}
