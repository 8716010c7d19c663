package com.tordarel.license.api;

import com.tordarel.license.CloverProduct;
import com.tordarel.license.CloverProductVersion;
import com.tordarel.license.LicenseManager;

/**
 * Static entry points that turn an id and version numbers into a query on the shared
 * LicenseManager instance.
 */
public class LicenseCheck {

	/**
	 * Verifies that product has given feature
	 * 
	 * @param productID
	 * @param productVersionMajor
	 * @param productVersionMinor
	 * @param feature
	 * @return boolean 
	 */
	public static boolean isFeatureLicensed(String productID, int productVersionMajor, int productVersionMinor, String feature) {
		// The product built here carries only the id and version; no name or other fields are set.
		CloverProduct product = new CloverProduct();
    	product.setProductId(productID);
    	product.setProductVersion(new CloverProductVersion(productVersionMajor, productVersionMinor));
    	LicenseManager lm = LicenseManager.getInstance();
    	return lm.isFeatureLicensed(product, feature);
	}
	
	/**
	 * Checks whether the given product version runs under an evaluation license
	 * 
	 * @param productID
	 * @param productVersionMajor
	 * @param productVersionMinor
	 * @return boolean
	 */
    public static boolean isEvaluation(String productID, int productVersionMajor, int productVersionMinor) {
    	// Unlike isFeatureLicensed, the raw id and numbers are passed on without building a
    	// product.
    	LicenseManager lm = LicenseManager.getInstance();
    	return lm.isEvaluation(productID, productVersionMajor, productVersionMinor);
    }
	
}
