package com.tordarel.license;

import com.tordarel.license.api.ActivationMarkIssueType;
import com.tordarel.license.descriptor.LicenseDescriptor;

/**
 * Interface for class that is interested in licenses.
 *
 */
public interface LicenseListener {
    
    /**
     * Fired when a new license has been added.
     *
     * @param license
     */
    public void licenseAdded(LicenseDescriptor license);
    
    /**
     * Fired when a license has been removed.
     *
     * @param license
     */
    public void licenseRemoved(LicenseDescriptor license);
    
    /**
     * Fired when an issue with a license occurs.
     *
     * @param issueMessage
     * @param code
     */
    public void licenseIssue(String issueMessage, ActivationMarkIssueType code);
    
}
