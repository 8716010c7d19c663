package com.tordarel.license;

/**
 * Abstract implementation shared by all license sources.
 */
public abstract class AbstractLicenseSource implements LicenseSource {
	
	/**
	 * @see com.tordarel.license.LicenseSource#getLocation()
	 */
	@Override
	public String getLocation() {
		// Subclasses that know where their licenses are stored override this; by default no
		// location is reported.
		return null;
	}
	
}
