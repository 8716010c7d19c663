/*
 * Acts as both an in-memory license source and a license storage for the tests, and builds license
 * blocks and licenses in code. Tests fill it with add, set toStore to decide what the next store
 * returns, and record manager callbacks through Events.
 */
package com.tordarel.license;

import com.tordarel.license.api.ActivationMarkIssueType;
import com.tordarel.license.api.LicenseType;
import com.tordarel.license.descriptor.LicenseDescriptor;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * License source and storage of the tests, holding licenses built in code.
 */
public class TestLicenseSource extends AbstractLicenseSource implements LicenseStorage {
	public static final String BEGIN = "------------------------------- BEGIN LICENSE ------------------------------";
	public static final String END = "-------------------------------- END LICENSE -------------------------------";
	/** A well-formed license block, refused at verification. */
	public static final String REFUSED_KEY = key(76, "\n");

	/**
	 * The list getter returns this list as is, so later add and removeLicense calls show in the
	 * list a caller already holds.
	 */
	private List<CloverLicense> licenses = new ArrayList<CloverLicense>();
	/** The license that the next store adds and returns; null declines the store. */
	public CloverLicense toStore;

	/**
	 * Returns a well-formed license block of random Base64, its lines of the given length.
	 */
	public static String key(int lineLength, String lineSeparator) {
		// A fixed seed gives the same 300 bytes on every call, so blocks differ only in line
		// length and separator.
		byte[] data = new byte[300];
		new Random(7).nextBytes(data);
		// The MIME encoder rounds the line length down to a multiple of 4, so 50 gives lines of
		// 48.
		String body = Base64.getMimeEncoder(lineLength, lineSeparator.getBytes()).encodeToString(data);
		return BEGIN + lineSeparator + body + lineSeparator + END;
	}

	/**
	 * Builds a license of product id productId version 3.1 with the given feature names and values.
	 */
	public static CloverLicense license(long id, String licenseNo, LicenseType type, long generation, String productId, String... features) {
		CloverLicense license = new CloverLicense();
		license.setId(id);
		license.setLicenseNo(licenseNo);
		license.setLicenseType(type);
		license.setGenerationTimestamp(generation);
		LicensedProduct product = new LicensedProduct(new CloverProduct(productId, productId, 3, 1));
		// Features come as name and value pairs; an odd count runs past the array end.
		for (int i = 0; i < features.length; i += 2) {
			product.addFeature(features[i], features[i + 1]);
		}
		license.addProduct(product);
		return license;
	}

	public TestLicenseSource add(CloverLicense... added) {
		// List.of throws NullPointerException on a null license.
		licenses.addAll(List.of(added));
		return this;
	}

	@Override
	public List<CloverLicense> getAllCloverLicenses() {
		return licenses;
	}

	@Override
	public String getDescription() {
		return "test source";
	}

	@Override
	public boolean isLicenseStorage() {
		return true;
	}

	@Override
	public LicenseDescriptor removeLicense(String licenseNo, long licenseId) {
		// Matches on the license number alone, ignoring the id. It removes the first match and
		// returns null when nothing matches.
		for (Iterator<CloverLicense> it = licenses.iterator(); it.hasNext();) {
			CloverLicense license = it.next();
			if (license.getLicenseNo().equals(licenseNo)) {
				it.remove();
				return license.createLicenseDescriptor();
			}
		}
		return null;
	}

	@Override
	public CloverLicense storeLicense(LicenseDescriptor descriptor, boolean overwrite) {
		// The descriptor and overwrite are ignored. toStore is not cleared, so each further store
		// adds the same license again.
		if (toStore != null) {
			licenses.add(toStore);
		}
		return toStore;
	}

	@Override
	public boolean canStoreLicense(String licenseKey) {
		return true;
	}

	@Override
	public boolean canRemoveLicense(long licenseId) {
		return true;
	}

	@Override
	public ActivationMarkIssueType getActivationMarkIssue(String licenseNo) {
		// Null reports no activation mark issue.
		return null;
	}

	@Override
	public LicenseSource getLicenseSource() {
		return this;
	}

	/**
	 * Listener that records each event as text.
	 */
	public static class Events implements LicenseListener {
		public List<String> events = new ArrayList<String>();

		@Override
		public void licenseAdded(LicenseDescriptor license) {
			events.add("added " + license.getLicenseNo());
		}

		@Override
		public void licenseRemoved(LicenseDescriptor license) {
			events.add("removed " + license.getLicenseNo());
		}

		@Override
		public void licenseIssue(String issueMessage, ActivationMarkIssueType code) {
			// The text has the form issue, then the message, then the code, which the activation
			// mark test compares against.
			events.add("issue " + issueMessage + " " + code);
		}
	}
}
