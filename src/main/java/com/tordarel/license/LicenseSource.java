package com.tordarel.license;

import com.tordarel.license.descriptor.LicenseDescriptor;

import java.util.List;

/**
 * Interface for source of licenses.
 */
public interface LicenseSource {

    /**
     * Should return ALL the licenses which can be extracted from this source.
     * It is up to the client to remove duplicate (see {@link CloverLicense#getLicenseNo()}) or invalid licenses.
     * 
     * @return a collection of licenses.
     */
    public List<CloverLicense> getAllCloverLicenses();
    
    /**
     * Returns a description of the source.
     * It will attempt to explain where the licenses are coming from - where they are stored.
     */
    public abstract String getDescription();
    
    /**
     * @return whether the implementing source is able to be used as a LicenseStorage too
     */
    public boolean isLicenseStorage();

    /**
     * Removes a license from this source or returns null if the license couldn't be found on this source.
     * 
     * @param licenseNo
     * @param licenseId
     */
    public LicenseDescriptor removeLicense(String licenseNo, long licenseId);
    
    /**
     * Gets the location of this source.
     * 
     * @return the location
     */
    public String getLocation();
}
