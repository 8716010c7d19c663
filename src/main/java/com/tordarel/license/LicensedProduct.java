package com.tordarel.license;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Pairs one product with named string features; the feature map starts empty and is never null, so
 * a new instance reports a count of 0.
 */
public class LicensedProduct {

	private CloverProduct product = null;
	private Map<String, String> features = new HashMap<String, String>();

	/**
	 * Empty constructor
	 */
	public LicensedProduct() {
		super();
	}

	public LicensedProduct(CloverProduct product) {
		this.product = product;
	}

	public CloverProduct getProduct() {
		return this.product;
	}

	public void setProduct(CloverProduct product) {
		this.product = product;
	}

	/**
	 * 
	 * @return size of features list
	 */
	public int getFeaturesCount() {
		return this.features.size();
	}

	/**
	 * Retrieves feature if exists
	 * 
	 * @param name
	 * @return String
	 */
	public String getFeature(String name) {
		// A null name returns null without a lookup, even if addFeature stored a value under a
		// null key.
		if (name == null) {
			return null;
		}
		return this.features.get(name);
	}

	/**
	 * Appends feature to selected product
	 * 
	 * @param name
	 * @param feature
	 */
	public void addFeature(String name, String feature) {
		// A repeated name replaces the earlier value, so the count does not grow.
		this.features.put(name, feature);
	}

	public Map<String, String> getFeatureList() {
		// A read-only view, not a copy: later addFeature calls show through it.
		return Collections.unmodifiableMap(this.features);
	}
}
