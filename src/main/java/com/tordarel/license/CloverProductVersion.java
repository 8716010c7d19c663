package com.tordarel.license;

import java.io.Serializable;

/**
 * Class representing TordaRel version. Used for maintaining proper version
 * compatibility and versions ordering inside licence.
 * intended for comparing TordaRel Version (TordaRel major/minor version
 * compatibility with product license)
 *
 */
public class CloverProductVersion implements Comparable<CloverProductVersion>, Cloneable, Serializable {


	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = -8190420870572458474L;
	/**
	 * Major TordaRel version.
	 */
	private int major = 0;
	/**
	 * Minor TordaRel version.
	 */
	private int minor = 0;
	/**
	 * Revision TordaRel version.
	 */
	private int revision = 0;
	/**
	 * Version suffix TordaRel version.
	 */
	private String version_suffix = null;
	
	
	/**
	 * Default constructor.
	 */
	public CloverProductVersion() {
	}
	
	/**
	 * Creates version from string. The version has to be in format 1.2.3.string where 1,2,3 are integers.
	 * @param version
	 */
	public CloverProductVersion(String version) {
		// Each number that fails to parse is left at 0 and the rest are still read; "3.x.7" gives
		// 3.0.7. Components past the fourth are ignored.
		if (version != null) {
			String[] components = version.split("\\.");
			try {
				if (components.length > 0) setMajor(Integer.parseInt(components[0]));
			} catch (NumberFormatException e) {}
			try {
				if (components.length > 1) setMinor(Integer.parseInt(components[1]));
			} catch (NumberFormatException e) {}
			try {
				if (components.length > 2) setRevision(Integer.parseInt(components[2]));
			} catch (NumberFormatException e) {}
			if (components.length > 3) version_suffix = components[3];
		}
	}
	
	/**
	 * Constructor taking system major and minor version.
	 * @param major
	 * @param minor
	 */
	public CloverProductVersion(int major, int minor) {
		this.setMajor(major);
		this.setMinor(minor);
	}
	
	/**
	 * Constructor taking system major, minor and revision version.
	 * @param major
	 * @param minor
	 * @param revision
	 */
	public CloverProductVersion(int major, int minor, int revision) {
		this.setMajor(major);
		this.setMinor(minor);
		this.setRevision(revision);
	}
	
	/**
	 * @return the major
	 */
	public int getMajor() {
		return major;
	}
	
	/**
	 * @param major the major to set
	 */
	public void setMajor(int major) {
		this.major = major;
	}
	
	/**
	 * @return the minor
	 */
	public int getMinor() {
		return minor;
	}
	
	/**
	 * @param minor the minor to set
	 */
	public void setMinor(int minor) {
		this.minor = minor;
	}
	
	/**
	 * @return the revision
	 */
	public int getRevision() {
		return revision;
	}
	
	/**
	 * @param revision the revision to set
	 */
	public void setRevision(int revision) {
		this.revision = revision;
	}
	
	/**
	 * Returns string representation of major and minor TordaRel version - eg. 2.7
	 * @return
	 */
	public String getMajorAndMinor() {
		return major + "." + minor;
	}

	/**
	 * Compares this TordaRel version with target TordaRel version. It tests if this TordaRel version is compatible with target
	 * TordaRel version - means if this TordaRel version is equal to or lower than the target one (major and minor only).
	 * @param theVersion
	 * @return
	 */
	public boolean isEqualOrLowerThan(CloverProductVersion theVersion) {
		// A null target is never treated as compatible.
		if(theVersion != null && this.compareTo(theVersion) <= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return the version_suffix
	 */
	public String getVersion_suffix() {
		return version_suffix;
	}

	/**
	 * @param version_suffix the version_suffix to set
	 */
	public void setVersion_suffix(String version_suffix) {
		this.version_suffix = version_suffix;
	}

	@Override
	public int compareTo(CloverProductVersion theVersion) {
		if(this.getMajor() > theVersion.getMajor()) {
			return 1;
		} else if(this.getMajor() < theVersion.getMajor()) {
			return -1;
		} else {
			if(this.getMinor() > theVersion.getMinor()) {
				return 1;
			}  else if(this.getMinor() < theVersion.getMinor()) {
				return -1;
			}  else {
				return 0;
			}
		}
	}

	@Override
	public String toString() {
		return getMajor() + "." + getMinor() + "." + getRevision() + (version_suffix != null ? "." + version_suffix : "");
	}

	@Override
	public Object clone() {
		// The suffix is not copied, so a clone is never equal to the original by toString when a
		// suffix was set.
		return new CloverProductVersion(major, minor, revision);
	}

}
