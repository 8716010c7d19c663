package com.tordarel.license.descriptor;

import com.tordarel.license.CloverLicense;
import com.tordarel.license.CloverProduct;
import com.tordarel.license.CloverProductVersion;
import com.tordarel.license.api.LicenseType;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One license as read from a key: its products, dates, free-form properties and load location.
 * Instances sort via compareTo.
 */
public class LicenseDescriptor implements Comparable<LicenseDescriptor>, Serializable {
	private static final long serialVersionUID = -7881926046231012243L;
	
	private String licenseKey;
	private List<CloverProduct> products = new ArrayList<CloverProduct>();
	private Map<String, String> licenseProperties = new HashMap<String, String>();
	
	private String licenseNo;
	
	private LicenseType licenseType;
	private String company;
	private String person;
	private String vendor;
	private Date expirationDate;
	
	private Date validFrom;
	
	private Date upgradeValidUntil;
	
	private String note;
	
	// location from where was activator/license loaded
	private String location;
	
	
	// Helper attribute to differentiate between licenses if one needs to reach particular license
	private long id = 0;

	/**
	 * Get license key
	 * @return String
	 */
	public String getLicenseKey() {
		return licenseKey;
	}

	/**
	 * 
	 * @param licenseKey
	 */
	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	/**
	 * Returns list of all products listed within license descriptor
	 * 
	 * @return
	 */
	public List<CloverProduct> getProducts() {
		// Returns the held list itself, so changes made through it change this descriptor.
		return products;
	}
	
	public String getProductsAsString() {
		return this.getProductsAsString("; ");
	}
	
	/**
	 * 
	 * @param split
	 * @return String
	 */
	public String getProductsAsString(String split) {
		// A null or empty product list gives an empty string, not an exception.
		if (this.products == null || this.products.size() == 0) {
			return "";
		}
		
		String result = "";
		for (int i = 0; i < this.products.size(); i++) {
			if (i > 0) {
				result += split;
			}
			result += this.products.get(i).getProductName();
			
			CloverProductVersion apv = this.products.get(i).getProductVersion();
			// The version suffix is added only for a major above 0 and a minor of at least 0. E.g.
			// products A 4.1 and B 0.0 give "A(4.1.x); B".
			if (apv.getMajor() > 0 && apv.getMinor() >= 0) {
				result += "(" + apv.getMajor() + "." + apv.getMinor()+ ".x)";
			}
		}
		return result;
	}
	
	/**
	 * Returns product with given id or null if not listed
	 * 
	 * @return
	 */
	public CloverProduct getProduct(String productId) {
		// The first product with an equal id wins; no match gives null.
		for (CloverProduct cp: products) {
			if (cp.getProductId().equals(productId)) {
				return cp;
			}
		}
		return null;
	}

	/**
	 * Set Product list for License
	 * 
	 * @param products
	 */
	public void setProducts(List<CloverProduct> products) {
		// Stores the given list, not a copy; later changes to it show here.
		this.products = products;
	}

	/**
	 * Get License No Identifier
	 * @return
	 */
	public String getLicenseNo() {
		return licenseNo;
	}

	/**
	 * set License No Identifier
	 * 
	 * @param licenseNo
	 */
	public void setLicenseNo(String licenseNo) {
		this.licenseNo = licenseNo;
	}

	/**
	 * Returns company name for which this license is valid
	 * @return
	 */
	public String getCompany() {
		return company;
	}

	/**
	 * set Company name For License
	 * 
	 * @param company
	 */
	public void setCompany(String company) {
		this.company = company;
	}

	/**
	 * Returns date of expiration
	 * 
	 * @return Date
	 */
	public Date getExpirationDate() {
		return expirationDate;
	}

	/**
	 * Set the date of expiration
	 * 
	 * @param expirationDate
	 */
	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	/**
	 * Get Type of License
	 * @return
	 */
	public LicenseType getLicenseType() {
		return licenseType;
	}

	/**
	 * Set Type of License
	 * 
	 * @param licenseType
	 */
	public void setLicenseType(LicenseType licenseType) {
		this.licenseType = licenseType;
	}

	/**
	 * Retrieve assigned ID number, 0 if none was set.
	 * @return
	 */
	public long getId() {
		return id;
	}

	/**
	 * Set ID number
	 * 
	 * @param id
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Returns Licensee name.
	 * @return
	 */
	public String getPerson() {
		return person;
	}

	/**
	 * set Licensee name
	 * 
	 * @param person
	 */
	public void setPerson(String person) {
		this.person = person;
	}

	/**
	 * Get Date since when license is valid
	 * @return
	 */
	public Date getValidFrom() {
		return validFrom;
	}

	/**
	 * Set Date since when license is valid
	 * 
	 * @param validFrom
	 */
	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	/**
	 * Get Date until which upgrades are covered
	 * @return
	 */
	public Date getUpgradeValidUntil() {
		return upgradeValidUntil;
	}

	/**
	 * Set Date until which upgrades are covered
	 * 
	 * @param upgradeValidUntil
	 */
	public void setUpgradeValidUntil(Date upgradeValidUntil) {
		this.upgradeValidUntil = upgradeValidUntil;
	}
	
	/**
	 * @return String
	 */
	public String getNote() {
		return note;
	}
	
	/**
	 * @param note
	 */
	public void setNote(String note) {
		this.note = note;
	}
	
	/**
	 * Returns formatted date when this license starts to take effect, using the default date format.
	 * If null this retrieves "Not specified".
	 * 
	 * @return
	 */
	public String getFormattedValidFromDate() {
		if (validFrom == null) {
			return "Not specified";
		}
        // A formatter is obtained per call in the default locale rather than held in a field,
        // since DateFormat instances are not thread-safe.
        DateFormat formatter = SimpleDateFormat.getDateInstance();
        return formatter.format(validFrom);
	}
	
	/**
	 * Returns formatted date and time when this license starts to take effect, using the default date-time format.
	 * If null this retrieves "Not specified".
	 * 
	 * @return
	 */
	public String getFormattedValidFromDateTime() {
		if (validFrom == null) {
			return "Not specified";
		}
        DateFormat formatter = SimpleDateFormat.getDateTimeInstance();
        return formatter.format(validFrom);
	}
	
	/**
	 * Returns formatted expiration date using the default date format. If null this retrieves "Unlimited" keyword.
	 * 
	 * @return
	 */
	public String getFormattedExpirationDate() {
		if (expirationDate == null) {
			return "Unlimited";
		}
        DateFormat formatter = SimpleDateFormat.getDateInstance();
        return formatter.format(expirationDate);
	}
	
	/**
	 * Returns formatted expiration date and time using the default date-time format. If null this retrieves "Unlimited" keyword.
	 * 
	 * @return
	 */
	public String getFormattedExpirationDateTime() {
		if (expirationDate == null) {
			return "Unlimited";
		}
        DateFormat formatter = SimpleDateFormat.getDateTimeInstance();
        return formatter.format(expirationDate);
	}
	
	/**
	 * Returns formatted UpgradeValidUntil date using the default date format. If null this retrieves "Unlimited" keyword.
	 * 
	 * @return
	 */
	public String getFormattedUpgradeValidUntil() {
		if (upgradeValidUntil == null) {
			return "Unlimited";
		}
        DateFormat formatter = SimpleDateFormat.getDateInstance();
        return formatter.format(upgradeValidUntil);
	}
	
	/**
	 * Reads the "anonymous" flag from LicenseProperties
	 * @return
	 */
	public boolean isAnonymous() {
		// A missing value, or anything other than "true" in any letter case, reads as false.
		return Boolean.parseBoolean(licenseProperties.get("anonymous"));
	}
	
	/**
	 * This method simply reads verificationCode related to Anonymous Expiration from LicenseProperties
	 * @return
	 */
	public String getAnonymousExpiration() {
		return licenseProperties.get("anonymousExpiration");
	}
	
	/**
	 * This method must be called to verify if license is currently active upon local system time. 
	 * In case license is not valid, it returns true (because Expired). AnonymousDescriptors are also checked.
	 * 
	 * @return True if license not valid
	 */
	public boolean isExpired() {
		// The anonymous check comes first, so an anonymous descriptor over its derived limit
		// counts as expired even with a future expiration date.
		if (!this.isAnonymousValid()) {
			return true;
		}
		// A null expiration date means no time limit.
		if (expirationDate == null) {
			return false;
		}
		
		Date d = new Date();
		// Strictly before now: an expiration equal to the current instant is not yet expired.
		return expirationDate.before(d);
	}
	
	public boolean isTimeLimited() {
		// Anonymous descriptors count as time-limited whatever their expiration date holds.
		if (isAnonymous()) {
			return true;
		}
		return (expirationDate != null);
	}
	
	public boolean isAnonymousValid() {
		if (isAnonymous()) {
			final Date d = new Date();
			// Limit = expiration derived from the anonymousExpiration code at the current time,
			// plus TIME_PASSAGE_TOLERANCE. It is compared with the stored expiration in epoch
			// milliseconds. An anonymous descriptor must have an expiration date set, or getTime
			// below throws.
			long tolerated = CloverLicense.getAnonymousExpirationDate(d, this.getAnonymousExpiration())+CloverLicense.TIME_PASSAGE_TOLERANCE;
			
			// if stored expiration exceeds the limit derived from the encrypted data, the descriptor is not valid
			long indb = getExpirationDate().getTime();
			
			if (indb > tolerated) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks whether the license becomes valid only in the future (valid-from date not before now)
	 * 
	 * @return True if license starts to take effect later
	 */
	public boolean isActiveInFuture() {
		if (validFrom == null) {
			return false;
		}
		// A validFrom equal to the current instant still counts as in the future.
		return !validFrom.before(new Date());
	}

	/**
	 * Verifies that asked product version is compatible with this descriptor
	 * 
	 * @param asked
	 * @return boolean
	 */
	public boolean isVersionCompatible(CloverProduct asked) {
		// Every entry with the same id is tried. The check passes when any of them reports the
		// asked version as equal or lower per isEqualOrLowerThan.
		for (CloverProduct apl : products) {
			if (apl.getProductId().equals(asked.getProductId())) {
				if (asked.getProductVersion().isEqualOrLowerThan(apl.getProductVersion())) {
					return true;
				}
			} 
		}
		return false;
	}
	
	/**
	 * 
	 * 
	 * @return String
	 */
	public String getVendor() {
		return vendor;
	}
	
	/**
	 * 
	 * @param vendor
	 */
	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	/**
	 * This method retrieves property of selected name
	 * 
	 * @param name
	 * @return String
	 */
	public String getLicenseProperty(String name) {
		// Returns null for a name never set.
		return licenseProperties.get(name);
	}

	/**
	 * This method simply sets property of selected name
	 * 
	 * @param name
	 * @param value
	 */
	public void setLicenseProperty(String name, String value) {
		// Setting an existing name replaces its value.
		licenseProperties.put(name, value);
	}
	
	/**
	 * @return String
	 */
	public final String getLocation() {
		return location;
	}

	/**
	 * 
	 * @param location
	 */
	public final void setLocation(String location) {
		this.location = location;
	}

	// Orders descriptors by their validFrom and expiration dates;
	// descriptors with neither date are placed after dated ones with a validFrom
	@Override
	public int compareTo(LicenseDescriptor o2) {
		LicenseDescriptor o1 = this;
		// no dates at all
		if (o1.validFrom == null && o1.expirationDate == null) {
			// A null argument is tolerated: it gives 0 here and -1 in the branches below.
			if (o2 == null) {
				return 0;
			}
			// An undated descriptor sorts after one with validFrom and before one with only an
			// expiration date.
			if (o2.validFrom != null) {
				return 1;
			}
			if (o2.expirationDate != null) {
				return -1;
			}			
			return 0;
		}

		// only expiration date
		if (o1.validFrom == null) {
			if (o2 == null) {
				return -1;
			}
			if (o2.validFrom == null) {
				if (o2.expirationDate != null) {
					// Descending: the later expiration sorts first. E.g. this expires in June and
					// the other in March gives -1.
					if (o2.expirationDate.before(o1.expirationDate)) {
						return -1;
					} else  if (o2.expirationDate.after(o1.expirationDate)) {
						return 1;
					}
					return 0;
				}
				// A descriptor with only an expiration date sorts after undated ones and after any
				// with validFrom.
				return 1;
			} else {
				return 1;
			}
		}
		
		// validFrom date present
		if (o2 != null)
		{
		  if (o2.validFrom != null)
		  {
				// Descending by validFrom: the later start sorts first; equal starts compare as 0
				// whatever their expirations.
				if (o2.validFrom.before(o1.validFrom)) {
				    return -1;
				} else if (o2.validFrom.after(o1.validFrom)) {
				    return 1;
				}
				return 0;
		  }
		}

		// Reached when the other is null or has no validFrom, so a descriptor with validFrom comes
		// first.
		return -1;
	}
}
