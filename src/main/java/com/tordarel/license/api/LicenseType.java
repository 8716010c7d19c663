/*
 * Names the two license kinds, and getDescription turns a constant such as EVALUATION into
 * "Evaluation".
 */
package com.tordarel.license.api;

public enum LicenseType {
	EVALUATION,
	COMMERCIAL;
	
	public String getDescription() {
		String name = name();
		if (name == null || name.length() < 2) {
			return name;
		} else {
			String first = name.substring(0, 1);
			String rest = name.substring(1).toLowerCase();
			return first + rest;
		}
	}
}
