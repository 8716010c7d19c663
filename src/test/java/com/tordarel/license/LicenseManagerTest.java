/*
 * Exercises the shared license manager with licenses built in memory. Each test reinitialises the
 * singleton, adds test sources and checks what the manager derives per product and version:
 * feature grants, license type, expiry, non-production state, storage and removal. Sources pile up
 * within a test, so a later load adds to what is already loaded.
 */
package com.tordarel.license;

import static com.tordarel.license.TestLicenseSource.license;
import static com.tordarel.license.api.LicenseType.COMMERCIAL;
import static com.tordarel.license.api.LicenseType.EVALUATION;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordarel.license.descriptor.LicenseDescriptor;

import java.io.StringWriter;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LicenseManagerTest {
	private static final long DAY = TimeUnit.DAYS.toMillis(1);
	private static final CloverProduct P31 = new CloverProduct("Product", "P", 3, 1);

	private LicenseManager manager = LicenseManager.getInstance();

	@BeforeEach
	void reinit() {
		manager.reinit();
	}

	private void load(CloverLicense... licenses) {
		manager.addLicenseSource(new TestLicenseSource().add(licenses));
	}

	private static List<String> numbers(List<LicenseDescriptor> descriptors) {
		return descriptors.stream().map(LicenseDescriptor::getLicenseNo).collect(Collectors.toList());
	}

	@Test
	void newerGenerationCountsAndCommercialHidesEvaluation() {
		// Both licenses carry the number E-1. The generation-2 copy wins, so f is false, and id 1
		// is the duplicate while id 2 is not.
		load(license(1, "E-1", EVALUATION, 1, "P", "f", "true"), license(2, "E-1", EVALUATION, 2, "P", "f", "false"));
		assertFalse(manager.isFeatureLicensed(P31, "f"));
		assertTrue(manager.isLicenseDuplicate(1));
		assertFalse(manager.isLicenseDuplicate(2));
		assertTrue(manager.isEvaluation(P31));
		assertFalse(manager.isAnonymousEvaluation(P31));

		// a license listing two compatible versions of the product is still one license
		CloverLicense commercial = license(3, "C-1", COMMERCIAL, 1, "P");
		commercial.addProduct(new LicensedProduct(new CloverProduct("Product", "P", 4, 0)));
		load(commercial);
		// Only C-1 is listed for 3.1. The commercial license hides the evaluation E-1, and its two
		// product entries still give a single entry.
		assertEquals(List.of("C-1"), numbers(manager.getLicenses(P31)));
		assertTrue(manager.isCommercial(P31));
		assertEquals(COMMERCIAL, manager.getLicenseType(null));
	}

	@Test
	void futureLicenseIsNotCounted() {
		CloverLicense future = license(4, "F-1", COMMERCIAL, 1, "P", "f", "true");
		// Valid from one day ahead, the license is not active now, is active in the future, and
		// its feature is not granted.
		future.setValidFrom(new Date(System.currentTimeMillis() + DAY));
		load(future);
		assertFalse(manager.isLicenseActive(4));
		assertTrue(manager.isLicenseActiveInFuture(4));
		assertFalse(manager.isFeatureLicensed(P31, "f"));
	}

	@Test
	void licensedValuesFollowProductAndVersion() {
		// A gives f=true and n=5, B gives n=x and C gives n=10, all for product P at 3.1.
		load(license(1, "A", EVALUATION, 1, "P", "f", "true", "n", "5"), license(2, "B", EVALUATION, 1, "P", "n", "x"),
				license(3, "C", EVALUATION, 1, "P", "n", "10"));
		// Version 2.0 is covered by these 3.1 licenses, while 3.2 and another product id are not.
		assertTrue(manager.isFeatureLicensed(new CloverProduct("Product", "P", 2, 0), "f"));
		assertFalse(manager.isFeatureLicensed(new CloverProduct("Product", "P", 3, 2), "f"));
		assertFalse(manager.isFeatureLicensed(new CloverProduct("Other", "Q", 1, 0), "f"));
		// The count adds the numeric values 5 and 10; the non-numeric x adds nothing, giving 15.
		assertEquals(15, manager.getLicensedValueCount(P31, "n"));
		assertNull(manager.getLicensedValue(P31, "missing"));
	}

	@Test
	void expiryProductionAndTimeLimits() {
		CloverLicense expired = license(1, "X-1", EVALUATION, 1, "P", "unlimited", "true");
		// The license expired yesterday. The valid look-up returns null with false and the expired
		// X-1 with true, and unlimited stays time-limited while only X-1 grants it.
		expired.setExpirationDate(new Date(System.currentTimeMillis() - DAY));
		load(expired);
		assertTrue(manager.isExpired(P31));
		assertNull(manager.getValidCloverProductLicense(P31, false));
		assertEquals("X-1", manager.getValidCloverProductLicense(P31, true).getLicenseNo());
		assertTrue(manager.isTimeLimited(P31, "unlimited"));

		// With the current Y-SN added, the product is no longer expired and unlimited is no longer
		// time-limited. It counts as non-production until Z-1 is added.
		load(license(2, "Y-SN", EVALUATION, 1, "P", "unlimited", "true"));
		assertFalse(manager.isExpired(P31));
		assertTrue(manager.isNonProduction(P31));
		assertFalse(manager.isTimeLimited(P31, "unlimited"));

		load(license(3, "Z-1", EVALUATION, 1, "P"));
		assertFalse(manager.isNonProduction(P31));
	}

	@Test
	void anonymousEvaluationGivesWayToNamedLicense() {
		CloverLicense anonymous = license(1, "AN-1", EVALUATION, 1, "P");
		// An anonymous 30d license that expires in one day makes the product an anonymous
		// evaluation. Adding the named E-2 of equal generation ends that, and E-2 becomes the most
		// recent.
		anonymous.setLicenseProperty(CloverLicense.ANONYMOUS_PROPERTY, "true");
		anonymous.setLicenseProperty(CloverLicense.ANONYMOUS_EXPIRATION_PROPERTY, "30d");
		anonymous.setExpirationDate(new Date(System.currentTimeMillis() + DAY));
		load(anonymous);
		assertTrue(manager.isAnonymousEvaluation(P31));

		load(license(2, "E-2", EVALUATION, 1, "P"));
		assertFalse(manager.isAnonymousEvaluation(P31));
		assertEquals("E-2", manager.getMostRecentCloverLicense(P31, false).getLicenseNo());
	}

	@Test
	void storingRemovesExpiredLicensesAndMayBeDeclined() throws Exception {
		// This is called before any storage is set, and the test expects it to return without
		// throwing.
		manager.verifyLicenseIssues("O-1");
		CloverLicense old1 = license(1, "O-1", EVALUATION, 1, "P");
		CloverLicense old2 = license(2, "O-2", EVALUATION, 1, "P");
		old1.setExpirationDate(new Date(System.currentTimeMillis() - DAY));
		old2.setExpirationDate(new Date(System.currentTimeMillis() - DAY));
		TestLicenseSource storage = new TestLicenseSource().add(old1, old2);
		manager.addLicenseSource(storage);
		manager.setLicenseStorage(storage);
		TestLicenseSource.Events events = new TestLicenseSource.Events();
		manager.addLicenseListener(events);
		// With toStore still null, the store is declined and returns null. The final event list
		// shows that no event fires and no expired license is removed.
		assertNull(manager.storeLicense(new LicenseDescriptor(), false));

		storage.toStore = license(3, "N-1", COMMERCIAL, 1, "P");
		assertEquals("N-1", manager.storeLicense(new LicenseDescriptor(), false).getLicenseNo());
		// A successful store fires added for the new license first, then removed for each expired
		// license in source order.
		assertEquals(List.of("added N-1", "removed O-1", "removed O-2"), events.events);
	}

	@Test
	void storedLicenseQueriesRemovalAndLog() {
		// each of the two look-ups by id comes right after a source is added
		load(license(1, "A", COMMERCIAL, 1, "P", "f", "true"), license(2, "B", COMMERCIAL, 5, "P"));
		assertEquals("A", manager.getLicenseDescriptor(1).getLicenseNo());
		manager.reinit();
		load(license(1, "A", COMMERCIAL, 1, "P", "f", "true"), license(2, "B", COMMERCIAL, 5, "P"));
		assertEquals(Map.of("f", "true"), manager.getLicenseDetail(P31, 1));
		assertTrue(manager.isLicenseActive(1));
		// B is the most recent because its generation 5 exceeds A's 1.
		assertEquals("B", manager.getMostRecentCloverLicense(P31, false).getLicenseNo());

		StringWriter written = new StringWriter();
		Logger log = Logger.getLogger("licenses");
		log.setLevel(Level.INFO);
		// The INFO level and turned-off additivity keep the log lines in the StringWriter only.
		log.setAdditivity(false);
		log.addAppender(new WriterAppender(new SimpleLayout(), written));
		manager.logAllLicenses(log);
		assertTrue(written.toString().contains("License No. : A") && written.toString().contains("License No. : B"));

		TestLicenseSource.Events events = new TestLicenseSource.Events();
		manager.addLicenseListener(events);
		// Removal returns A's descriptor and fires exactly one removed event; afterwards id 1 is
		// no longer found.
		assertEquals("A", manager.removeLicense("A", 1).getLicenseNo());
		assertEquals(List.of("removed A"), events.events);
		assertNull(manager.getLicenseDescriptor(1));
	}
}
