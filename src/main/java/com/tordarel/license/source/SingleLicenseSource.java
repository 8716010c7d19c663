/*
 * Wraps exactly one license, parsed from a file or a stream, as a source that cannot store
 * licenses and whose removeLicense always throws. Both constructors set the license's location and
 * a negative id from a string hash. For a file both come from its absolute path; for a stream both
 * come from the description.
 */
package com.tordarel.license.source;

import com.tordarel.license.AbstractLicenseSource;
import com.tordarel.license.CloverLicense;
import com.tordarel.license.LicenseParser;
import com.tordarel.license.LicenseSource;
import com.tordarel.license.descriptor.LicenseDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Collections;
import java.util.List;

public class SingleLicenseSource extends AbstractLicenseSource implements LicenseSource {

	private CloverLicense license = null;
	private String description = null;
	private String location;
	
	public SingleLicenseSource(File file, String description) throws IOException, ParseException {
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			// The stream is closed in finally even when parsing throws, and the ParseException
			// still reaches the caller.
			license = LicenseParser.parseLicense(is);
		} finally {
			if (is != null) {
				is.close();
			}
		}
		this.description = description;
		this.location = file.getAbsolutePath();
		license.setLocation(location);
		license.setId(Math.abs(location.hashCode()) * -1);
	}
	
	public SingleLicenseSource(InputStream is, String description) throws IOException, ParseException {
		license = LicenseParser.parseLicense(is);
		this.description = description;
		// set license location and create id for license
		license.setLocation(description);
		if (description != null) {
			license.setId(Math.abs(description.hashCode()) * -1);
		}
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public boolean isLicenseStorage() {
		return false;
	}

	@Override
	public LicenseDescriptor removeLicense(String licenseNo, long licenseId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<CloverLicense> getAllCloverLicenses() {
		// Returns an empty list when no license is held.
		return license != null ? Collections.singletonList(license) : Collections.<CloverLicense>emptyList();
	}

	@Override
	public String getLocation() {
		return this.location;
	}
	
}
