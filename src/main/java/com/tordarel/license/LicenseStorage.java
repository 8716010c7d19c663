package com.tordarel.license;

import com.tordarel.license.api.ActivationMarkIssueType;
import com.tordarel.license.descriptor.LicenseDescriptor;

import java.io.IOException;
import java.text.ParseException;

/**
 * Interface defining methods that license storage must provide. The storage
 * is used to store and remove licenses from the provided LicenseSources.
 */
public interface LicenseStorage {
	
	/**
	 * Stores given license to underlying storage
	 * 
	 * @param descriptor license as license descriptor
	 * @param overwrite 
	 * @return clover license, null if the license was not added
	 * @throws IOException 
	 */
	public CloverLicense storeLicense(LicenseDescriptor descriptor, boolean overwrite) throws IOException, ParseException;
	
	/**
	 * Checks whether the given license key can be stored in this storage
	 * 
	 * @param licenseKey ASCII representation of given license key
	 * @return true if it can be stored, false otherwise
	 */
	public boolean canStoreLicense(String licenseKey);
	
	/**
     * Checks whether there is such a license which can be deleted.
     * @param licenseId
     */
    public boolean canRemoveLicense(long licenseId);
    
    /**
     * Used to determine if the activation mark is present, which occurs only when there was some trouble during activation. 
     * @param licenseNo the licenseNo of which activation mark is parsed
     * @return The issue type according to the status. Null means there is no activation mark.
     */
    public ActivationMarkIssueType getActivationMarkIssue(String licenseNo);
    
	/**
	 * @return location of this storage
	 */
	public String getLocation();
	
	/**
	 * The source view of this storage. After a store, LicenseManager scans it to remove expired
	 * licenses, so it must reflect the newly stored license.
	 */
	public LicenseSource getLicenseSource();
	
}
