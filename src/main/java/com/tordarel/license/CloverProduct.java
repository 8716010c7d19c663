package com.tordarel.license;

import java.io.Serializable;

/**
 * Clover product additional details, mostly used as a main product description
 * class for {@link com.tordarel.license.LicensedProduct}.
 * 
 *
 */
public class CloverProduct implements Cloneable, Serializable {

	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = -1383075885541703211L;

	/**
	 * <code>productName</code> stores string representation of the
	 * product.
	 */
	private String productName = null;
	
	/**
	 * <code>productId</code> stores the identifier of this product.
	 */
	private String productId = null;
	
	/**
	 * <code>productVersion</code> maintains exact product version used by this license.
	 */
	private CloverProductVersion productVersion;


	public CloverProduct() {
		
	}
	
	public CloverProduct(String theProductName, String theProductId, int theVersionMajor, int theVersionMinor) {
		productName = theProductName;
		productId = theProductId;
		productVersion = new CloverProductVersion(theVersionMajor, theVersionMinor);
	}
	

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	/**
	 * Returns product version.
	 * @return
	 */
	public CloverProductVersion getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(CloverProductVersion productVersion) {
		this.productVersion = productVersion;
	}

	/**
	 * Creates TordaRel product version string representation
	 * @return formatted product version or just product name, if product version is null or its major version is not positive
	 */
	public String getProductInfo() {
		if (getProductVersion() != null && getProductVersion().getMajor() > 0) {
			// Example: name "Server" with version 4.1 gives "Server v4.1.x"; a missing or
			// non-positive major gives only the name.
			return getProductName() + " v" + getProductVersion().getMajor() + "." + getProductVersion().getMinor() + ".x";
		} else {
			return getProductName();
		}
	}
	
	/**
	 * Returns product name, product id and product version
	 */
	@Override
	public String toString() {
		return getProductName() + " (" + getProductId() + ") v" + getProductVersion();
	}

	@Override
	public Object clone() {
		CloverProduct myProduct = new CloverProduct();
		myProduct.productId = productId;
		myProduct.productName = productName;
		// Requires a non-null version; the copy carries major, minor and revision but drops the
		// suffix.
		myProduct.productVersion = (CloverProductVersion) productVersion.clone();
		return myProduct;
	}
	
	
	/**
	 * Compare this CloverProduct with target same product, yet including it's own version
	 * @param theProduct
	 * @return
	 */
	public boolean isCompatible(LicensedProduct theProduct) {
		// Needs a non-null productVersion on this product; a null licensed version makes the
		// result false rather than throwing.
		if(productId != null && theProduct.getProduct() != null && theProduct.getProduct().getProductId() != null && productId.equals(theProduct.getProduct().getProductId()) && productVersion.isEqualOrLowerThan(theProduct.getProduct().getProductVersion())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Compare two CloverProducts
	 * @param theProduct
	 * @return
	 */
	public boolean isCompatible(CloverProduct theProduct) {
		// A null argument or id yields false; this product's id and version must still be set.
		if(productId != null && theProduct != null && theProduct.getProductId() != null && productId.equals(theProduct.getProductId()) && productVersion.isEqualOrLowerThan(theProduct.getProductVersion())) {
			return true;
		} else {
			return false;
		}
	}

}
