package com.tordarel.license;

import com.tordarel.license.api.LicenseType;
import com.tordarel.license.descriptor.LicenseDescriptor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Holds one license's fields, its licensed products and free-form properties, and answers expiry,
 * activation and product questions from them.
 */
public class CloverLicense {
	
	public static final String ANONYMOUS_PROPERTY = "anonymous";
	public static final String ANONYMOUS_EXPIRATION_PROPERTY = "anonymousExpiration";
	/**
	 * Slack of 15 hours (54,000,000 ms) allowed when an anonymous license's expiration date is
	 * compared with the period counted from now.
	 */
	public static final long TIME_PASSAGE_TOLERANCE = TimeUnit.HOURS.toMillis(15);

	/**
	 * License number suffixes marking a non-production license.
	 */
	public static final String SN = "SN";
	/**
	 * A license number whose last two characters are one of these is treated as non-production.
	 */
	public static final String QD = "QD";
	
	/**
	 * License key.
	 */
	private String licenseKey = null;
	
	/**
	 * Licensed company. 
	 */
	private String company = null;
	
	/**
	 * Licensed TordaRel representative (person).
	 */
	private String person = null;
	
	/**
	 * Vendor (reseller) providing the license.
	 */
	private String vendor = null;
	
	/**
	 * License type.
	 */
	private LicenseType licenseType = null;
	
	/**
	 * License number.
	 */
	private String licenseNo = null;
	
	/**
	 * License expiration date.
	 */
	private Date expirationDate = null;
	
	/**
	 * Additional note.
	 */
	private String note = null;
	
	/**
	 * Valid-from date.
	 */
	private Date validFrom = null;
	
	/**
	 * Last valid date for license upgrade.<br/>
	 * Inclusive.
	 */
	private Date upgradeValidUntil = null;
	
	/**
	 * License generation timestamp, -1 if not set.
	 */
	private long generationTimestamp = -1;

	/**
	 * Field <code>licenseProperties</code> stores additional information about 
	 * this license.
	 */
	private Map<String, String> licenseProperties = new HashMap<String, String>();
	
	/** 
	 * A general location, where the particular license is stored.
	 */
	private String location;
	
	/**
	 * An <code>id</code> of the license inside the environment.
	 */
	private long id = 0;
	

	/**
	 * Each license can have it's own list of licensed products.
	 */
	List<LicensedProduct> products = new ArrayList<>();
	
	
	public long getGenerationTimestamp() {
		return generationTimestamp;
	}

	public void setGenerationTimestamp(long generationTimestamp) {
		this.generationTimestamp = generationTimestamp;
	}

	
	/**
	 * Returns list of licensed products.
	 * @return
	 */
	public List<LicensedProduct> getLicensedProducts() {
		// Callers get a read-only view; products can only be added through addProduct.
		return Collections.unmodifiableList(products);
	}
	
	/**
	 * Adds licensed product to the product list
	 * @param theProduct
	 */
	public void addProduct(LicensedProduct theProduct) {
		products.add(theProduct);
	}
	
	/**
	 * Sets a property to a new value
	 * 
	 * @param theProperty
	 * @param theValue
	 */
	public void setLicenseProperty(String theProperty, String theValue){		
		licenseProperties.put(theProperty, theValue);
	}

	/**
	 * Returns the <code>id</code> of the license inside the environment.
	 * 
	 * @return the id
	 */
	public long getId(){
		return id;
	}
	
	/**
	 * A method to set unique <code>id</code>.
	 * 
	 * @param theId
	 */
	public void setId(long theId){
		id = theId;
	}
	
	/**
	 * Returns null when no product with the same id and an equal or higher version is licensed, or
	 * when that product lacks the feature.
	 */
	public String getLicensedValue(CloverProduct theProduct, String theFeatureName) {		
		LicensedProduct product = findLicensedProduct(theProduct);
		if (product != null) {
			return product.getFeature(theFeatureName);
		} else {
			return null;
		}
	}
	
	private LicensedProduct findLicensedProduct(CloverProduct theProduct) {
		return findLicensedProduct(theProduct, true);
	}
	
	/**
	 * With matchVersion the licensed version must be equal to or higher than the requested one by
	 * major and minor; the first product in list order that matches wins.
	 */
	protected LicensedProduct findLicensedProduct(CloverProduct theProduct, boolean matchVersion) {
		/**
		 * If no product is specified, then return no licensed product either!
		 *
		 */
		if(theProduct == null) {
			return null;
		}
		
		for(LicensedProduct product : products) {
			// Assumes every licensed product has a product and id, and that the requested product
			// has a version when matchVersion is set.
			if(product.getProduct().getProductId().equals(theProduct.getProductId()) 
			   && (!matchVersion || theProduct.getProductVersion().isEqualOrLowerThan(product.getProduct().getProductVersion())) ) {
				return product;
			}
		}
		return null;
	}
	
	
	
	public String getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public String getCompany() {
		return company;
	}
	
	public void setCompany(String company) {
		this.company = company;
	}
	
	public String getLicenseNo() {
		return licenseNo;
	}
	
	public void setLicenseNo(String licenseno) {
		this.licenseNo = licenseno;
	}

	/**
	 * Returns license expiration date. May return null.
	 * @return Date or null 
	 */
	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public String getPerson() {
		return person;
	}
	
	public void setPerson(String person) {
		this.person = person;
	}
	
	public LicenseType getLicenseType() {
		return licenseType;
	}
	
	public void setLicenseType(LicenseType licenseType) {
		this.licenseType = licenseType;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Date getValidFrom() {
		return validFrom;
	}
	
	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}
	
	public Date getUpgradeValidUntil() {
		return upgradeValidUntil;
	}
	
	public void setUpgradeValidUntil(Date upgradeValidUntil) {
		this.upgradeValidUntil = upgradeValidUntil;
	}
	
	public final String getLocation() {
		return location;
	}
	
	public final void setLocation(String sourceLocation) {
		this.location = sourceLocation;
	}
	

	/**
	 * Returns <code>true</code> if this license is an anonymous license. 
	 * @return <code>true</code> if this license is an anonymous license
	 */
	public boolean isAnonymous() {
	    // Only a property value of "true", in any letter case, makes the license anonymous; a
	    // missing property means not anonymous.
	    return Boolean.parseBoolean(licenseProperties.get(ANONYMOUS_PROPERTY));
	}
	
	/**
	 * Returns a string containing information about the expiration of an anonymous license.
	 * The string is a number followed by a single character indicating unit.
	 * Allowed units are:<br/>
	 * <ul>
	 * <li>y - years</li>
	 * <li>m - months</li>
	 * <li>d - days</li>
	 * </ul>
	 * @return a string containing info about the expiry of the license
	 */
	public String getAnonymousExpiration() {
	    return licenseProperties.get(ANONYMOUS_EXPIRATION_PROPERTY);
	}
	
	/**
	 * Checks whether the license is expired.
	 * 
	 * @return true if the license is expired. False otherwise
	 */
	public boolean isExpired(){

		// An anonymous license whose expiration lies too far ahead counts as expired even before
		// its expiration date.
		if (!isAnonymousValid()) return true;
		
		// If expiration date is null (== no expiration)
		// then this license is valid
		if (expirationDate == null) return false;
		
		Date currentDate = new Date();
		
		// A license expiring exactly now is not yet expired; before() is strict.
		return expirationDate.before(currentDate);
	}
	
	
	private boolean isNonProduction() {
		// non-production licenses are marked by the last two characters of the license number
		String last2 = licenseNo.substring(licenseNo.length() - 2, licenseNo.length());
		return Set.of(SN,QD).contains(last2);
	}
	
	public boolean isProduction() {
		return !isNonProduction();
	}
	
	
	/**
	 * Checks whether the expiration date of an anonymous license does not exceed
	 * the anonymous expiration period counted from now.
	 * 
	 * @return
	 */
	public boolean isAnonymousValid() {
		if(isAnonymous()){
			// anonymous license
			long anonymousExpirationDate = CloverLicense.getAnonymousExpirationDate(new Date(), getAnonymousExpiration());
			// the expiration date may exceed the computed one by the time passage tolerance
			if (getExpirationDate().getTime() > anonymousExpirationDate + TIME_PASSAGE_TOLERANCE) {
				return false;
			}
		}
		return true;
	}
	
	

	/**
	 * Returns true, if license is not active now, but in future
	 * 
	 * @return true if license activates in future
	 */
	public boolean isActiveInFuture() {
		if (validFrom == null) {
			return false;
		}
		
		Date currentDate = new Date();
		// A validFrom equal to the current moment still counts as future, since the check is "not
		// before now".
		return !validFrom.before(currentDate);
	}
	
	
	/**
	 * Check, whether this license is time-limited or not. A license without
	 * the given feature allowed is also considered time-limited
	 * 
	 * @param theProduct
	 * @param theFeatureName
	 * @return true if time-limited false otherwise
	 */
	public boolean isTimeLimited(CloverProduct theProduct, String theFeatureName) {

		// test, whether this is an anonymous license
		if (isAnonymous())
			return true;

		// Expiration date is here, but it may be anytime in future
		// Let's take it as a time-limited instead
		if (expirationDate != null) return true;

		// check, whether Feature is not allowed
		if (theFeatureName != null && !Boolean.parseBoolean(getLicensedValue(theProduct, theFeatureName))) {
			// A missing product or feature reads as false, so it makes the license time-limited
			// too.
			return true;
		}

		return false;
	}

    /**
	 * Returns date of license expiration.
	 * @param theStartDate start of expiration date
	 * @param theExpiration string containing information about expiration time - see
	 * 					{@link #getAnonymousExpiration()}
	 * @return the expiration date of the license in form of long
	 */
	public static long getAnonymousExpirationDate(Date theStartDate, String theExpiration) {
	    // Uses the default time zone and locale, so month and year steps follow that calendar's
	    // lengths.
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTime(theStartDate);
	    int amount = getAnonymousExpirationAmount(theExpiration);
	    char type = getAnonymousExpirationUnits(theExpiration);
	    // Units are normalised to y, m or d, so no other branch is reached.
	    switch (type) {
	    case 'y': {calendar.add(Calendar.YEAR, amount);break;}
	    case 'm': {calendar.add(Calendar.MONTH, amount);break;}
	    case 'd': {calendar.add(Calendar.DAY_OF_MONTH, amount);break;}
	    }
	    return calendar.getTimeInMillis();
	}
	
	public static int getAnonymousExpirationAmount(String theExpiration) {
	    // A trailing letter is stripped before parsing; "6m" gives 6, "6" gives 6. Any non-numeric
	    // remainder throws NumberFormatException, and an empty string throws on charAt.
	    if (Character.isLetter(theExpiration.charAt(theExpiration.length() - 1))) {
			return Integer.parseInt(theExpiration.substring(0, theExpiration.length() - 1));
	    }
	    return Integer.parseInt(theExpiration);
	}
	
	public static char getAnonymousExpirationUnits(String theExpiration) {
	    char type = Character.toLowerCase(theExpiration.charAt(theExpiration.length() - 1));
	    // An unknown or absent unit falls back to days, so "10" and "10x" both mean days, though
	    // "10x" then fails to parse as an amount.
	    if (type != 'y' && type != 'm' && type != 'd') {
	        type = 'd';
	    }
	    return type;
	}


	public LicenseDescriptor createLicenseDescriptor() {
		LicenseDescriptor licDescriptor = new LicenseDescriptor();
		
		licDescriptor.setLicenseKey(getLicenseKey());		
		licDescriptor.setLicenseNo(getLicenseNo());
		licDescriptor.setId(getId());
		licDescriptor.setCompany(getCompany());		
		licDescriptor.setExpirationDate(getExpirationDate());
		licDescriptor.setPerson(getPerson());
		licDescriptor.setNote(getNote());
		licDescriptor.setLicenseType(this.getLicenseType());
		licDescriptor.setValidFrom(getValidFrom());
		licDescriptor.setUpgradeValidUntil(getUpgradeValidUntil());
		
		licDescriptor.setVendor(getVendor());
		
		List<CloverProduct> myProducts = new ArrayList<>();
		for(LicensedProduct myProduct: products) {
			// Products are cloned so the descriptor cannot alter this license's product versions;
			// only product descriptions are copied, not their features.
			myProducts.add((CloverProduct) myProduct.getProduct().clone());
		}
		// Properties are copied one by one into the descriptor, so later changes here do not reach
		// it.
		for(String property: licenseProperties.keySet()) {
			licDescriptor.setLicenseProperty(property, licenseProperties.get(property));
		}
		licDescriptor.setProducts(myProducts);
		
		licDescriptor.setLocation(location);
		
		return licDescriptor;
	}

	
	/**
	 * Test whether this license is licensing a given productId
	 * @param productId
	 */
	protected boolean isProductLicensed(String productId) {
		if (productId == null) {
			return false;
		}
		for(LicensedProduct lProduct : products) {
			if (productId.equals(lProduct.getProduct().getProductId())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns instance of CloverProduct identified by the given productId
	 * @param productId
	 * @return instance of CloverProduct or null
	 */
	protected CloverProduct getCloverProduct(String productId) {
		if (productId == null) {
			return null;
		}
		for(LicensedProduct lProduct : products) {
			if (productId.equals(lProduct.getProduct().getProductId())) {
				return lProduct.getProduct();
			}
		}
		return null;
	}
	
	
	/**
	 * Does this license support product specified by paramter <code>theProduct</code>?
	 * 
	 * @param theProduct
	 * @return
	 */
	public boolean isCompatibleWithProduct(CloverProduct theProduct) {
		if(theProduct == null) {
			return false;
		} else {
			for(LicensedProduct product : getLicensedProducts()) {
				// Matches by id with the given version equal to or lower than a licensed one, by
				// major and minor only.
				if(theProduct.isCompatible(product)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the vendor of the license
	 * @return
	 */
	public String getVendor() {
		return vendor;
	}

	/**
	 * Sets the vendor of the license
	 * @param theVendor
	 */
	public void setVendor(String theVendor) {
		vendor = theVendor;
	}

}
