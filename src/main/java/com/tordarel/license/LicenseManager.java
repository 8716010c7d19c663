package com.tordarel.license;

import com.tordarel.license.api.ActivationMarkIssueType;
import com.tordarel.license.api.LicenseType;
import com.tordarel.license.descriptor.LicenseDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * The main class that manages licenses.
 * Manages all licenses from all license sources.
 */
public class LicenseManager {

    /**
     * All license sources managed by this license manager
     */
    private CopyOnWriteArrayList<LicenseSource> licenseSources = new CopyOnWriteArrayList<LicenseSource>();
    
    /**
     * List of all (unique - cached, see {@link #getUniqueLicenseDescriptors()} method)
     * licenses available through all license sources
     */
    private CopyOnWriteArrayList<CloverLicense> availableLicenses = new CopyOnWriteArrayList<CloverLicense>();

    /**
     * Cache of every license from every source keyed by its id, filled lazily by
     * getAllStoredCloverLicenses() and emptied whenever a source is added or a license is stored
     * or removed. When two sources report the same id, the one iterated later replaces the earlier
     * entry. Insertion order is kept, so results follow the order of the sources.
     */
    private Map<Long, CloverLicense> allStoredLicenses = new LinkedHashMap<Long, CloverLicense>();
    /**
     * Registered listeners which are notified whenever a license availability is altered.
     */
    private CopyOnWriteArrayList<LicenseListener> listeners = new CopyOnWriteArrayList<LicenseListener>();

    /**
     * Default product context
     */
    private CloverProduct defaultProduct = null;
  
    /**
     * the current license storage (additional functionality over a regular {@link #licenseSources})
     */
    private LicenseStorage licenseStorage = null;
    
    /**
     * Singleton instance
     */
    private static final LicenseManager instance = new LicenseManager();

    /**
     * Get instance of this manager.
     * 
     * @return instance
     */
    public static LicenseManager getInstance() {
        return instance;
    }
    
    /**
     * Private constructor to avoid outside instancing.
     */
    private LicenseManager() {
    }

    /**
     * Drops all sources and both caches and forgets the default product and the storage.
     * Registered listeners are kept, so they keep getting notified after a reinit.
     */
    public void reinit() {
        licenseSources.clear();
        availableLicenses.clear();
        allStoredLicenses.clear();
        defaultProduct = null;
        licenseStorage = null;
    }
    
    /**
     * Ignores duplicate licenses.
     * When there are 2 licenses coming from different license sources with the same licenseNo,
     * only the newer one is considered to be used.
     * 
     * Also if any of the available licenses is commercial, the other ones are ignored.
     * 
     * Note: licenses can be available from multiple {@link LicenseSource} instances.The {@link LicenseSource} instances are
     * not disjoint - one instance may contain (be a superset of) another one. In that case obviously some licenses
     * will be duplicated.
     */
    private void ignoreDuplicateLicenses() {
        // ignoring of duplicate licenses is time consuming, so let's do it only once when the cache isn't created yet
        // and if someone changes the license source (the cache is cleared then) an expensive reconstruction of this cache
        // should happen anyway
        if (availableLicenses.isEmpty()) {
            // Double-checked initialisation: the outer isEmpty() check avoids locking once the
            // cache is built, and the inner one stops two threads from both filling it. The lock
            // is the list object itself, not this manager.
            synchronized(availableLicenses) {
                if (availableLicenses.isEmpty()) {// check again - the cache may have been created by another thread in the meantime

                    // Set while scanning every source and applied only after the whole scan. A
                    // commercial license in the last source still filters out non-commercial
                    // licenses from earlier sources.
                    boolean foundCommercialLicense = false;
                 
                    // Keyed by licenseNo, not by id: two licenses with different ids but the same
                    // number collapse into one entry here.
                    Map<String,CloverLicense> noToLicenseMap = new HashMap<String, CloverLicense>();
                    
                    Iterator<LicenseSource> it = licenseSources.iterator();
                    
                    while (it.hasNext()) {
                        LicenseSource source = it.next();
                        
                            Iterator<CloverLicense> licIt = source.getAllCloverLicenses().iterator();
                            while (licIt.hasNext()) {
                                CloverLicense l = licIt.next();
                                
                                if (l.getLicenseType() == LicenseType.COMMERCIAL) {
                                    foundCommercialLicense = true;
                                }
                                
                                // if there are 2 licenses with the same licenseNo, the newer one is preferred 
                                if (!noToLicenseMap.containsKey(l.getLicenseNo())
                                    || noToLicenseMap.get(l.getLicenseNo()).getGenerationTimestamp() < l.getGenerationTimestamp()) {
                                    // A strictly greater generation timestamp is needed to replace
                                    // an entry. On equal timestamps the license seen first, from
                                    // the earlier source, wins.
                                    noToLicenseMap.put(l.getLicenseNo(), l);
                                }
                                
                            }
                    }
                    
                    Iterator<Map.Entry<String,CloverLicense>> entryIt = noToLicenseMap.entrySet().iterator();
                    
                    while (entryIt.hasNext()) {
                        Map.Entry<String,CloverLicense> entry = entryIt.next();
                        
                        // if there is any commercial license, ignore all non-commercial licenses
                        if (!foundCommercialLicense || entry.getValue().getLicenseType() == LicenseType.COMMERCIAL) {
                            // The result is ordered by HashMap iteration, not by source order.
                            // Callers that take the first match, such as
                            // getValidCloverProductLicense(), should not rely on any ordering.
                            availableLicenses.add(entry.getValue());
                        }
                        
                    }
                }
            }
        }
    }

    /**
     * Returns an unmodifiable list of licenses with no duplicates and without licenses active in the future
     */
    private List<CloverLicense> getUniqueCloverLicenses() {
        // Future licenses are filtered here on every call rather than cached, so a license becomes
        // visible once its validity start is reached without clearing the cache. Expired licenses
        // are kept; each caller decides about expiry.
        ignoreDuplicateLicenses();
        
        List<CloverLicense> retList = new ArrayList<CloverLicense>();
        
        for (CloverLicense l: availableLicenses) {
            if (!l.isActiveInFuture()) {// future licenses are ignored
                retList.add(l);
            }
        }
        return Collections.unmodifiableList(retList);
    }
    
    /**
     * Checks if the license with a given id is active.
     * 
     * @param licenseId
     */
    public boolean isLicenseActive(long licenseId) {
        Iterator<CloverLicense> it = getUniqueCloverLicenses().iterator();
        while (it.hasNext()) {
            CloverLicense l = it.next();
            if (l.getId() == licenseId && !l.isExpired()) {
                return true;
            }
        }
        // not found or expired
        return false;
    }

    /**
     * Checks if the license is in the future.
     * 
     * @param licenseId
     * @return true if the license is in the future - {@link LicenseManager#getUniqueCloverLicenses()} does not contain such license.
     */
    public boolean isLicenseActiveInFuture(long licenseId) {
        // Checks the full stored set, because a future license never appears in
        // getUniqueCloverLicenses(). The first entry with the id decides the result, even when it
        // does not match.
        Iterator<CloverLicense> it = getAllStoredCloverLicenses().iterator();
        while (it.hasNext()) {
            CloverLicense l = it.next();
            if (l.getId() == licenseId) {
                if (l.isActiveInFuture() && !l.isExpired()) {
                    return true;
                }
                return false;
            }
        }
        // not found or expired
        return false;
    }
    
    /**
     * Checks if the license is duplicate or not.
     * @return true if the same licenseNo is used by 2 different install ids.
     */
    public boolean isLicenseDuplicate(long licenseId) {
        // Collects the licenseNo of every unique license whose id differs from the one asked
        // about. The loop returns early if the id itself is among the unique licenses.
        List<String> nos = new ArrayList<String>();
        
        Iterator<CloverLicense> it2 = getUniqueCloverLicenses().iterator();
        while (it2.hasNext()) {
            CloverLicense l = it2.next();
            if (l.getId() == licenseId) {
                // unique
                return false;
            }
            // Only licenses scanned before the id was found are added. This does not matter,
            // because finding the id ends the method.
            nos.add(l.getLicenseNo());
        }

        Iterator<CloverLicense> it3 = getAllStoredCloverLicenses().iterator();
        while (it3.hasNext()) {
            CloverLicense l = it3.next();
            if (l.getId() == licenseId) {
                // A stored license that lost deduplication (or was filtered out as future or
                // non-commercial) counts as a duplicate only if another unique license carries the
                // same licenseNo. A future or filtered license with a unique number returns false.
                if (nos.contains(l.getLicenseNo())) {
                    return true;
                }
                return false;
            }
        }
        
        // An unknown id is reported as not duplicate.
        return false;
    }
    
    /**
     * get all licenses present anywhere
     */
    private List<CloverLicense> getAllStoredCloverLicenses() {
        // Same double-checked lazy fill as ignoreDuplicateLicenses(), using allStoredLicenses as
        // the lock. The map is not a concurrent collection, so its reads outside the lock rely on
        // fills happening rarely.
        if (allStoredLicenses.isEmpty()) {
            synchronized (allStoredLicenses) {// and check again
                if (allStoredLicenses.isEmpty()) {
                    Iterator<LicenseSource> it = licenseSources.iterator();
                    while (it.hasNext()) {
                        LicenseSource source = it.next();
                        Iterator<CloverLicense> licIt = source.getAllCloverLicenses().iterator();
                        while (licIt.hasNext()) {
                            CloverLicense l = licIt.next();
                            allStoredLicenses.put(l.getId(), l);
                        }
                    }
                }
            }
        }
        
        // Returns a fresh copy, so callers may iterate it while a concurrent store or remove
        // clears the cache.
        return new ArrayList<CloverLicense>(allStoredLicenses.values());
    }

    /**
     * get all licenses as descriptors, includes duplicate and future ones
     */
    public List<LicenseDescriptor> getAllStoredLicenseDescritors() {
        List<LicenseDescriptor> ret = new ArrayList<LicenseDescriptor>();
        
        Iterator<CloverLicense> it = getAllStoredCloverLicenses().iterator();
        while (it.hasNext()) {
            CloverLicense l = it.next();
            ret.add(l.createLicenseDescriptor());
        }
        
        return ret;
    }
    
    /**
     * Log a short summary of all installed licenses - to info level - or a more detailed one - to debug level.
     * 
     * Uses {@link LicenseDescriptor}s of the unique licenses.
     * 
     * @param log
     */
    public void logAllLicenses(Logger log) {
        // Only unique, non-future licenses are logged, so duplicates and licenses not yet valid
        // are never printed.
        List<LicenseDescriptor> licenses = getUniqueLicenseDescriptors(); 
        if (!licenses.isEmpty()) {
            if (log.isDebugEnabled()) {
                log.debug("======= Licenses =======");
                for(LicenseDescriptor descriptor: licenses) {
                    log.debug("======= License =======");
                    log.debug("Company : " + descriptor.getCompany());
                    log.debug("No. : " + descriptor.getLicenseNo());
                    log.debug("Type : " + descriptor.getLicenseType());
                    log.debug("Note : " + descriptor.getNote());
                    log.debug("Person : " + descriptor.getPerson());
                    log.debug("Vendor : " + descriptor.getVendor());
                    log.debug("Valid from date : " + descriptor.getFormattedValidFromDate());
                    log.debug("Expiration date : " + descriptor.getFormattedExpirationDate());
                    log.debug("Upgrade valid until : " + descriptor.getFormattedUpgradeValidUntil());
                    
                    log.debug("==== Products ====");
                    
                    for(CloverProduct product: descriptor.getProducts()) {
                        log.debug("Product Id : " + product.getProductId());
                        log.debug("Product info : " + product.getProductInfo());
                        log.debug("Product name : " + product.getProductName());
                        log.debug("Version : " + product.getProductVersion().toString());
                    }
                }
                
                log.debug("======= END Licenses =======");
            } else if (log.isInfoEnabled()) {
                for(LicenseDescriptor descriptor: licenses) {
                    log.info("License No. : " + descriptor.getLicenseNo());
                }
            }
        } else {
            log.info("No licenses installed");
        }
    }

    /**
     * Add a new license source to this manager.
     * The source and all it's licenses will be managed by this manager.
     * 
     * Calling this with a source equal to an already managed one has no effect.
     * 
     * @param licenseSource a new source for licenses
     * 
     * @return true if the source was added
     */
    public boolean addLicenseSource(LicenseSource licenseSource) {
        // Duplicates are detected through the source's equals(). The caches are cleared only when
        // the list actually changed, so re-adding an equal source keeps the computed results.
        boolean added = licenseSources.addIfAbsent(licenseSource);

        if (added) {
            // if it was added clear the caches
            availableLicenses.clear();
            allStoredLicenses.clear();
        }

        return added;
    }

    /**
     * Set default product used by {@link #getLicensedValue(CloverProduct, String)}
     * (and the methods based on it) when the given product is null.
     * 
     * @param product
     */
    public void setDefaultProduct(CloverProduct product) {
        this.defaultProduct = product;
    }
    
    /**
     * Joins the descriptions of all license sources.
     */
    public List<String> getSourcesDescriptions() {
        List<String> ret = new ArrayList<String>();
        Iterator<LicenseSource> it = licenseSources.iterator();
        while (it.hasNext()) {
            LicenseSource src = it.next();
            String description = src.getDescription();
            if (description != null) {
                ret.add(description);
            }
        }
        
        return ret;
    }
    
    
    /**
     * Set the {@link LicenseStorage} 
     * @param licenseStorage
     */
    public void setLicenseStorage(LicenseStorage licenseStorage) { 
        this.licenseStorage = licenseStorage;
    }
    
    /**
     * A null product falls back to defaultProduct, which may itself be null when no default was
     * set.
     */
    private CloverProduct getProductToCheck(CloverProduct product) {
        // if given product is not null use it, use default product otherwise
        return (product != null ? product : defaultProduct);
    }

    /**
     * Checks that the feature for given product
     * with particular feature is allowed. Use with
     * product features which can be only turned ON or OFF.
     * 
     * @param product
     * @param feature
     * @return true if at least one value returned for this product's feature is
     *         true
     */
    public boolean isFeatureLicensed(CloverProduct product, String feature) {
        boolean res = false;
        
        // Expired licenses are already skipped by getLicensedValue(). For example, the values
        // {"false", "TRUE"} give true, because parseBoolean ignores case; any value other than
        // "true" counts as false.
        String[] values = getLicensedValue(product, feature);
        
        if (values != null) {
            for (String v: values) {
                try {
                    res = res || Boolean.parseBoolean(v);
                } catch (Exception e) {
                    ;// ignore
                }
            }
            
        }
        
        return res;
    }

    /**
     * Get all features of the given product licensed by the stored license with the given id
     * 
     * @param product specified product
     * @param licenseId id of the stored license
     * @return the feature list or an empty map if the license or product is not found
     */
    public Map<String, String> getLicenseDetail(CloverProduct product, long licenseId) {
        
        // fills the cache of all stored licenses first, if it is empty
        getAllStoredCloverLicenses();
        CloverLicense license = allStoredLicenses.get(licenseId);
        if (license != null) {
            LicensedProduct licProduct = license.findLicensedProduct(product, false);
            if (licProduct != null) {
                return licProduct.getFeatureList();
            }
        }
        return Collections.emptyMap();
    }
 

    public LicenseDescriptor getLicenseDescriptor(long licenseId) {

        // Like getLicenseDetail(), this fills the cache of all stored licenses first.
        getAllStoredCloverLicenses();
        CloverLicense l = allStoredLicenses.get(licenseId);
        if (l!= null) {
            return l.createLicenseDescriptor();
        }
        
        return null;
    }
    
    /**
     * Get all licensed values for a particular feature of a particular product
     * 
     * @param product specified product page/version
     * @param feature license feature key required
     * @return all the licensed values in the array of strings, null if there is none
     */
    public String[] getLicensedValue(CloverProduct product, String feature) {
        List<String> ret = new ArrayList<String>();
        
        Iterator<CloverLicense> it = getUniqueCloverLicenses().iterator(); 
        while(it.hasNext()) {
            CloverLicense l = it.next();
            if (l.isExpired()) {
                continue;
            }
            
            // The product is resolved per license so that a null argument uses the default
            // product. Each non-expired license may add at most one value.
            String data = l.getLicensedValue(getProductToCheck(product), feature);
            if (data != null) {
                ret.add(data);
            }
        }
        
        // Returns null rather than an empty array. Callers such as isFeatureLicensed() and
        // getLicensedValueCount() check for null.
        if (ret.size() == 0) {
            return null;
        }
        
        return ret.toArray(new String[ret.size()]);
        
    }

    /**
     * Get sum of licensed values for product's feature
     * whose value is an integer
     * 
     * @param product specified product page or null if version independent
     * @param feature product's feature key
     * @return sum of all licensed values for this product's feature
     */
    public int getLicensedValueCount(CloverProduct product, String feature) {
        
        String[] licensedValues = getLicensedValue(product, feature);
        if (licensedValues == null) {
            return 0;
        }
        
        int sum = 0;
        
        for (int i = 0;i < licensedValues.length;i++) {
            try {
                // Overflow is not checked. For example, the values {"5", "x", "10"} sum to 15,
                // because "x" is skipped.
                sum += Integer.parseInt(licensedValues[i]);
            } catch (NumberFormatException e) {
                // if a value is not parseable, keeps the sum as it is now
            }
        }
        
        return sum;
    }
    
    /**
     * Gets all license descriptors from all managed license sources.
     * This makes all the possible calculations for duplicity over it
     * and returns (does not modify the original one) a list without any duplication
     */
    public List<LicenseDescriptor> getUniqueLicenseDescriptors() {
        List<LicenseDescriptor> descriptors = new ArrayList<LicenseDescriptor>(); 
        Iterator<CloverLicense> it = getUniqueCloverLicenses().iterator();
        while (it.hasNext()) {
            CloverLicense l = it.next();
            descriptors.add(l.createLicenseDescriptor());
        }
        return descriptors;
    }

    /**
     * Gets license valid for the given product.
     * @param product the product to check
     * @param ignoreExpiration if this is set to true, an expired license is accepted too,
     * if set to false, expired licenses are skipped
     * 
     * @return the descriptor if there is a suitable license for the given product, null otherwise
     */
    public LicenseDescriptor getValidCloverProductLicense(CloverProduct product, boolean ignoreExpiration) {
        
        if (product == null) {
            return null;
        }
        
        Iterator<CloverLicense> it = getUniqueCloverLicenses().iterator();
        while (it.hasNext()) {
            CloverLicense l = it.next();
            // Returns the first compatible match in the unique list. That order is unspecified, so
            // with several candidates use getMostRecentCloverLicense().
            if (l.isCompatibleWithProduct(product) && (ignoreExpiration || !l.isExpired())) {
                return l.createLicenseDescriptor();
            }
        }
        
        return null;
    }

    /**
     * Gets the most recent license valid for the given product.
     * @param product the product to check
     * 
     * @return the most recent descriptor for the given product, null otherwise
     */
    public LicenseDescriptor getMostRecentCloverLicense(CloverProduct product, boolean ignoreExpiration) {
        if (product == null) {
            return null;
        }
        
        CloverLicense toReturn = null;
        Iterator<CloverLicense> it = getUniqueCloverLicenses().iterator();
        while (it.hasNext()) {
            CloverLicense l = it.next();
            if (l.isCompatibleWithProduct(product) && (ignoreExpiration || !l.isExpired())) {
                // Any later-generated license replaces the current pick, and any non-anonymous
                // license replaces an anonymous pick even when it is older. The final result can
                // therefore depend on iteration order when both rules apply.
                if (toReturn == null 
                    || toReturn.getGenerationTimestamp() <  l.getGenerationTimestamp()
                    // non-anonymous licenses are preferred over anonymous ones
                    || (toReturn.isAnonymous() && !l.isAnonymous())) {
                    toReturn =  l;
                }
            }
        }
        
        if (toReturn != null) {
            return toReturn.createLicenseDescriptor();
        }
        return null;
    }
    
    /**
     * Get all licenses compatible with this product.
     *
     * @param product
     */
    public List<LicenseDescriptor> getLicenses(CloverProduct product) {
        if (product == null) {
            // A null product returns every unique license instead of none.
            return getUniqueLicenseDescriptors();
        }

        List<LicenseDescriptor> toReturn = new ArrayList<LicenseDescriptor>();

        Iterator<LicenseDescriptor> it = getUniqueLicenseDescriptors().iterator();

        while (it.hasNext()) {
            LicenseDescriptor descriptor = it.next();
            Iterator<CloverProduct> prIt = descriptor.getProducts().iterator();

            while (prIt.hasNext()) {
                CloverProduct p = prIt.next();
                if (p == null) {
                    continue;
                }

                // A descriptor is added once, even when several of its products are compatible.
                if (product.isCompatible(p)) {
                    toReturn.add(descriptor);
                    break;
                }
            }
        }

        return toReturn;
    }

    /**
     * Parses a license from stream.
     * 
     * @param is
     * @throws IOException
     */
    public LicenseDescriptor parseLicense(InputStream is) throws IOException, ParseException {
        // The parsed license is not added to any source. It is only converted to a descriptor for
        // inspection.
        CloverLicense l = LicenseParser.parseLicense(is);

        if (l != null) {
            return l.createLicenseDescriptor();
        }

        return null;
    }
    
    /**
     * Stores a given license descriptor in the {@link LicenseStorage} managed by this
     * {@link LicenseManager}.
     *
     * @param descriptor
     * @return the stored license, null if the storage did not add it
     * @throws IOException
     */
    public LicenseDescriptor storeLicense(LicenseDescriptor descriptor, boolean updateLicense) throws IOException, ParseException {
        // Without a storage this throws a NullPointerException on purpose, rather than returning
        // null.
        if (licenseStorage != null) {
            
            try {
                CloverLicense l = licenseStorage.storeLicense(descriptor, updateLicense);
                
                if (l != null) {
                    // clear only when license is actually added
                    availableLicenses.clear();
                    // Caches are cleared before the listeners are notified, so listeners that
                    // query the manager see the new license.
                    allStoredLicenses.clear();
                    fireLicenseAdded(l.createLicenseDescriptor());
                    // remove any expired licenses of the storage
                    if (!l.isActiveInFuture()) {
                        Iterator<CloverLicense> it = new ArrayList<CloverLicense>(licenseStorage.getLicenseSource().getAllCloverLicenses()).iterator();
                        while (it.hasNext()) {
                            CloverLicense storedL = it.next();
                            if (storedL.isExpired()) {
                                // Each removal clears the caches again and fires licenseRemoved.
                                // The iteration runs over a copy of the source's list, which the
                                // removal modifies.
                                removeLicense(storedL.getLicenseNo(), storedL.getId());
                            }
                        }

                    }
                }
                
                // null when the storage did not add the license
                return l != null ? l.createLicenseDescriptor() : null;
            } catch (IOException e) {
                // activation error - get the issue status, handle the issue and re-throw the exception to the activator
                ActivationMarkIssueType issue = getActivationMarkIssue(descriptor.getLicenseNo());
                if (issue != null) {
                    fireLicenseIssue(descriptor.getLicenseNo(), issue);
                }
                throw e;
            }
            
        } else {
            throw new NullPointerException("No license storage available");
        }
    }
    
    /**
     * Checks if the given license key can be stored.
     * Needs {@link LicenseStorage} to be initilized, otherwise returns false
     * 
     * @param key
     * 
     * @return true if it can be stored in the current storage
     */
    public boolean canStoreLicense(String key) {
        if (licenseStorage != null) {
            return licenseStorage.canStoreLicense(key);
        }
        return false;
    }
    
    /**
     * Checks whether the license with the given licenseId can be removed from the {@link LicenseStorage}.
     * 
     * Needs {@link LicenseStorage} to be initialized. Otherwise returns false
     * @param licenseId
     */
    public boolean canRemoveLicense(long licenseId) {
        if (licenseStorage != null) {
            return licenseStorage.canRemoveLicense(licenseId);
        }
        return false;
    }

    /**
     * Explicitly removes a license with the given licenseNo and licenseId.
     * 
     * Note: Only {@link LicenseSource}s which are licence storages are able to remove their license.

     * @param licenseNo
     * @param licenseId
     * @return the removed license or null if no license was removed
     */
    public LicenseDescriptor removeLicense(String licenseNo, long licenseId) {
        Iterator<LicenseSource> it = licenseSources.iterator();
        while (it.hasNext()) {
            LicenseSource source = it.next();
            
            // Only sources that report being storages are asked. The first one that removes the
            // license ends the search, so a copy in a later storage stays in place.
            if (source.isLicenseStorage()) {
                LicenseDescriptor l = source.removeLicense(licenseNo, licenseId);
                if (l != null) {
                    availableLicenses.clear();
                    allStoredLicenses.clear();
                    fireLicenseRemoved(l);
                    return l;
                }
            }
        }
        return null;
    }
    
    /**
     * Checks if an issue related to a license occured previously and notifies the listeners about it.
     * @param licenseNo licenseNo
     */
    public void verifyLicenseIssues(String licenseNo) {
        ActivationMarkIssueType issue = getActivationMarkIssue(licenseNo);
        if (issue != null) {
            fireLicenseIssue(licenseNo, issue);
        }
    }

    /**
     * Checks whether there is no non-expired license compatible with the given product.
     * 
     * Note: when the given product is null, all licenses are considered
     * 
     * @param product given product is target product for which
     * multiple licenses could be loaded
     * @return true if none of the considered licenses is valid
     */
    public boolean isExpired(CloverProduct product) {
        
        boolean isExpired = true;
        
        Iterator<CloverLicense> it = getUniqueCloverLicenses().iterator();
        while (it.hasNext()) {
            CloverLicense l = it.next();
            // ignore incompatible licenses
            if (product != null && !l.isCompatibleWithProduct(product)) {
                continue;
            }
            
            if (!l.isExpired()) {
                // if there is at least one 'good' license, all of them is ok.
                isExpired = false;
            }
        }
        
        return isExpired;
    }

    /**
     * Checks whether there is no valid license for given
     * product which allows production usage.
     * 
     * @param product
     * @return false if any of non-expired compatible licenses for
     *  given product allows production usage, true otherwise
     */
    public boolean isNonProduction(CloverProduct product) {
        
        Iterator<CloverLicense> it = getUniqueCloverLicenses().iterator();
        while (it.hasNext()) {
            CloverLicense l = it.next();
            
            // Unlike isExpired(), a null product is passed straight to isCompatibleWithProduct().
            if (!l.isCompatibleWithProduct(product) || l.isExpired()) {
                continue;
            }
            
            // if there is at least one production license, return false
            if (l.isProduction()) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * @return whether any license is loaded
     */
    public boolean isLicenseLoaded() {
        return getUniqueCloverLicenses().size() > 0;
    }
    
    
    /**
     * Returns if all applicable licenses are time limited 
     * @return true if none of the applicable licenses is not time limited
     */
    
    public boolean isTimeLimited(CloverProduct product, String ttlFeature) {
        
    	// With no licenses at all this returns true. A single compatible license that is not time
    	// limited makes it false.
    	boolean isTimeLimited = true;
    	
    	Iterator<CloverLicense> it = getUniqueCloverLicenses().iterator();
    	while (it.hasNext()) {
    		CloverLicense l = it.next();
    		// ignore incompatible licenses
    		if (product == null) {
    			// when product is not specified, all licenses are considered
    			if(!l.isTimeLimited(product, ttlFeature))
    				isTimeLimited = false;
    		} else if (l.isCompatibleWithProduct(product) && !l.isTimeLimited(product, ttlFeature)) {
    			isTimeLimited = false;
    		}
    	}

    	return isTimeLimited;
    }
    
    /**
     * Used to determine if the activation mark is present, which occurs only when there was some trouble during activation. 
     * @param licenseNo the licenseNo of which activation mark is parsed
     * @return The issue type according to the status. Null means there is no activation mark.
     */
    public ActivationMarkIssueType getActivationMarkIssue(String licenseNo) {
        // Like the other storage delegates, this reports nothing when no storage is set.
        return licenseStorage != null ? licenseStorage.getActivationMarkIssue(licenseNo) : null;
    }
    
    /**
     * Returns the highest type of the licenses compatible with the given product.
     * If there is none a null is returned.
     * @param product
     * @return the license type. Null whenever there is no compatible license installed.
     */
    public LicenseType getLicenseType(CloverProduct product) {
        LicenseType ret = null;
        
        Iterator<CloverLicense> it = getUniqueCloverLicenses().iterator();
        while (it.hasNext()) {
            CloverLicense l = it.next();
            LicenseType type = getLicenseType(l, product);
                       
            if (type == null) {
                continue;
            }
            
            if (ret == null) {
                ret = type;
                continue;
            }
            
            // The priority is the declaration order of the LicenseType enum constants; the
            // later-declared type wins.
            if (ret.compareTo(type) < 0) {// if the type of the internally saved ret has less priority than this type, set this type as the new top type
                ret = type;
            }
        }
        
        return ret;
    }
    
    /**
     * Checks whether the license is compatible with the specific product and if so, what's it's type
     * @param l
     * @param product
     * @return the type or null if the license is not compatible
     */
    private LicenseType getLicenseType(CloverLicense l, CloverProduct product) {
        if (product == null) {
            return l.getLicenseType();
        }
        
        // A product without an id matches no license. isEvaluation(String, int, int) passes null
        // only as the product name; the id is its second argument.
        if (product.getProductId() == null) {
            return null;
        }
        
        if (l.isCompatibleWithProduct(product)) {
            return l.getLicenseType();
        }
        
        return null;
    }
    
    /**
     * Gets the location of a source for some license.
     * @param licenseNo
     */
    public String getSourceLocation(String licenseNo) {
        Iterator<LicenseSource> it = licenseSources.iterator();
        while (it.hasNext()) {
            LicenseSource source = it.next();
            
            Iterator<CloverLicense> licIt = source.getAllCloverLicenses().iterator();
            while (licIt.hasNext()) {
                CloverLicense cloverLicense = licIt.next();
                if (licenseNo.equals(cloverLicense.getLicenseNo())) {
                    return source.getLocation();
                }
            }
        }
        return null;
    }
    
    /**
     * @return whether the license type for given product is evaluation
     */
    public boolean isEvaluation(CloverProduct product) {
        return getLicenseType(product) == LicenseType.EVALUATION;
    }

    /**
     * @param product
     * @param majorVersion
     * @param minorVersion
     */
    public boolean isEvaluation(String product, int majorVersion, int minorVersion) {
        return isEvaluation(new CloverProduct(null, product, majorVersion, minorVersion));
    }

    /**
     * True also when there is no license at all: a type that is neither commercial nor evaluation
     * (including null) leaves the result true.
     */
    public boolean isAnonymousEvaluation(CloverProduct product) {
        boolean result = true;
        
        if (isCommercial(product)) {
            result = false;
        } else if (isEvaluation(product)) {
            // if there is at least one license, which is non anonymous, the result is false
            Iterator<LicenseDescriptor> it = getUniqueLicenseDescriptors().iterator();
            while (it.hasNext()) {
                if (!it.next().isAnonymous()) {
                    return false;
                }
            }
        }
        
        return result;
    }
    /**
     * @return whether the license type for given product is commercial
     */
    public boolean isCommercial(CloverProduct product) {
        return getLicenseType(product) == LicenseType.COMMERCIAL;
    }
    
    /**
     * Register license listeners who should be notified
     * about license availability change.
     * 
     * @param sl
     */
    public void addLicenseListener(LicenseListener sl) {
        listeners.addIfAbsent(sl);
    }
    
    /**
     * Fires notification event to all registered {@link LicenseListener}s
     * informing them about adding a new license and passing the license
     * as the event parameter.
     * 
     * @param newLicense the newly added license
     */
    private void fireLicenseAdded(LicenseDescriptor newLicense) {
        Iterator<LicenseListener> it = listeners.iterator();
        while (it.hasNext()) {
            LicenseListener listener = it.next();
            
            // notify the listener, but catch it's exceptions - one listener's behavior or exception
            // cannot impact behavior with other others
            try {
                listener.licenseAdded(newLicense);
            } catch(Throwable t) {
                // Every listener failure is swallowed so the remaining listeners still run.
                // ThreadDeath is rethrown so that stopping a thread still works.
                if (t instanceof ThreadDeath) {
                    throw (ThreadDeath)t;
                }
            }
        }
    }

    /**
     * Fires notification event to all registered {@link LicenseListener}s
     * informing them about removing a license and passing the license
     * as the event parameter.
     * 
     * @param removedLicense
     */
    private void fireLicenseRemoved(LicenseDescriptor removedLicense) {
        Iterator<LicenseListener> it = listeners.iterator();
        while (it.hasNext()) {
            LicenseListener listener = it.next();
            
            // notify the listener, but catch it's exceptions - one listener's behavior or exception
            // cannot impact behavior with other others
            try {
                listener.licenseRemoved(removedLicense);
            } catch(Throwable t) {
                if (t instanceof ThreadDeath) {
                    throw (ThreadDeath)t;
                }
            }
        }
    }
    /**
     * Fires notification event to all registered {@link LicenseListener}s
     * informing them about an activation mark issue of the given license.
     * 
     * @param licenseNo the licenseNo of which activation mark is parsed
     */
    private void fireLicenseIssue(String licenseNo, ActivationMarkIssueType status) {
        Iterator<LicenseListener> it = listeners.iterator();
        while (it.hasNext()) {
            LicenseListener listener = it.next();
            
            // notify the listener, but catch it's exceptions - one listener's behavior or exception
            // cannot impact behavior with other others
            try {
                listener.licenseIssue(licenseNo, status);
            } catch(Throwable t) {
                if (t instanceof ThreadDeath) {
                    throw (ThreadDeath)t;
                }
            }
        }
    }
}
