/*
 * Loads every license file in one directory whose name matches a pattern, keeps the licenses in
 * memory, and writes new license files there. The constructor scans once and refresh scans again.
 * Anonymous licenses depend on per-license secure preferences: storing one writes an activation
 * mark and an expiration time, and a scan loads it only when that mark is valid and the time
 * exists. The licenses list and licenseNo2Path are updated together, and removal also deletes the
 * file.
 */
package com.tordarel.license.source;

import com.tordarel.license.AbstractLicenseSource;
import com.tordarel.license.CloverLicense;
import com.tordarel.license.LicenseParser;
import com.tordarel.license.LicenseSource;
import com.tordarel.license.LicenseStorage;
import com.tordarel.license.api.ActivationMarkIssueType;
import com.tordarel.license.descriptor.LicenseDescriptor;
import com.tordarel.license.secure.CloverSecurePreferences;
import com.tordarel.license.secure.CloverSecurePreferences.ActivationMarkState;
import com.tordarel.license.secure.SecurePreferencesException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Directory license source.
 * 
 * Path represents directory where license files are stored. Default file
 * name pattern: ".*\.dat".
 * 
 */
public class DirectoryLicenseSource extends AbstractLicenseSource implements LicenseStorage, FileFilter {

	/**
	 * Preferences key for an anonymous license's expiration time, stored as milliseconds since the
	 * epoch in text form.
	 */
	private static final String INTERVAL_LICENSE_EXPIRATION_DATE = "intervalLicenseExpirationTime";

	private static final Logger log = Logger.getLogger(DirectoryLicenseSource.class);
	
	private String path = null;
	private Pattern licenseFilenamePattern = Pattern.compile(".*\\.dat");

	private List<CloverLicense> licenses = new ArrayList<CloverLicense>();
	
	/**
	 * Maps license number to absolute file path; removeLicense uses it to find the file to delete.
	 */
	private Map<String, String> licenseNo2Path = new HashMap<String, String>();
	
	public DirectoryLicenseSource(String path) {
		this.path = path;
		init();
	}
	
	public DirectoryLicenseSource(String path, String pattern) {
		this.path = path;
		this.licenseFilenamePattern = Pattern.compile(pattern);
		init();
	}
	
	@SuppressWarnings("resource")
	private void init() {
		// A null, missing or non-directory path leaves the source empty without error.
		if(path == null) return;
		File directory = new File(path);
		if (!directory.exists() || !directory.isDirectory()) {
			return;
		}
		// The filter is this object's accept, so only matching names are read; listFiles returns
		// null on an I/O error.
		File[] filesToProcess = directory.listFiles(this);
		if (filesToProcess != null) {
			for(File licenseFile : filesToProcess) {
				try {
					InputStream is = null;
					CloverLicense license = null;
					try {
						is = new FileInputStream(licenseFile);
						license = LicenseParser.parseLicense(is);
					} finally {
						IOUtils.closeQuietly(is);
					}
					if(license != null) {
						// An anonymous license is skipped unless its activation mark is VALID and
						// an expiration time is stored; that time then replaces the license's
						// expiration date.
						if (license.isAnonymous()) {
							try {
								CloverSecurePreferences preferences = new CloverSecurePreferences(license.getLicenseNo(), new File(path));
								if  (preferences.getActivationState() == ActivationMarkState.VALID) {
									String expirationTime = preferences.getPreferences().get(INTERVAL_LICENSE_EXPIRATION_DATE, null);
									if (expirationTime == null) {
										continue;
									}
									license.setExpirationDate(new Date(Long.parseLong(expirationTime)));
								} else {
									continue;
								}
							} catch (SecurePreferencesException | NumberFormatException e) {
								log.warn("Could not handle interval license properly.", e);
								continue;
							}
						}
						license.setLocation(licenseFile.getAbsolutePath());
						// negative id derived from the license file path
						license.setId(Math.abs(licenseFile.getAbsolutePath().hashCode()) * -1);
						licenses.add(license);
						licenseNo2Path.put(license.getLicenseNo(), licenseFile.getAbsolutePath());
					}
				} catch (FileNotFoundException e) {
					log.error("File " + licenseFile + " is not used as license. ");
				} catch (IOException e) {
					log.info("File " + licenseFile + " is not used as license. ");
				} catch (ParseException e) {
					log.info("File " + licenseFile + " is not a license file. ");
				}
			}
		}
	}
	
	public void refresh() {
		licenses.clear();
		init();
	}
	
	@Override
	public ActivationMarkIssueType getActivationMarkIssue(String licenseNo) {
		// Builds a fresh preferences view for this number and directory on every call.
		return new CloverSecurePreferences(licenseNo, new File(path)).getActivationMarkIssue();
	}
	
	@Override
	public boolean accept(File pathname) {
		// Matches the bare file name, not the full path.
		if(pathname == null) return false;
		return licenseFilenamePattern.matcher(pathname.getName()).matches();
	}
	
	@Override
	public CloverLicense storeLicense(LicenseDescriptor licenseDescriptor, boolean overwrite) throws IOException, ParseException {
		// The file is always named after the license number, so a license found under a different
		// name is not affected by this check.
		File outFile = new File(path, licenseDescriptor.getLicenseNo() + ".dat");
		if(!overwrite && outFile.exists()) {
			throw new IOException("License file already exists");
		}
		// Parsing first means an invalid key throws ParseException before anything on disk
		// changes.
		CloverLicense license = LicenseParser.parseLicense(new ByteArrayInputStream(licenseDescriptor.getLicenseKey().getBytes()));
		// Removes an already loaded license with the same number and deletes its file; the id
		// argument is not used for matching.
		removeLicense(licenseDescriptor.getLicenseNo(), 0L);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outFile);
			fos.write(licenseDescriptor.getLicenseKey().getBytes());
		} finally {
			if(fos != null) {
				fos.close();
			}
		}
		if(license != null) {
			if (license.isAnonymous()) {
				// The expiration time is counted from now, using the license's anonymous
				// expiration setting.
				long time = CloverLicense.getAnonymousExpirationDate(new Date(), license.getAnonymousExpiration());
				license.setExpirationDate(new Date(time));
				CloverSecurePreferences preferences = new CloverSecurePreferences(license.getLicenseNo(), new File(path));
				ActivationMarkState activationState = preferences.getActivationState();
				// Activation is allowed only when no mark exists yet; at this point the license
				// file has already been written.
				if (activationState != ActivationMarkState.NOT_PRESENT) {
					if (activationState == ActivationMarkState.CORRUPTED) {
						throw new IOException("Unable to use java preferences storage");
					} else {
						throw new IOException("License was already activated");
					}
				}
				try {
					preferences.activate();
					preferences.getPreferences().put(INTERVAL_LICENSE_EXPIRATION_DATE, Long.toString(time));
					// flush pushes the mark and time to the backing store so a later scan can find
					// them.
					preferences.getPreferences().flush();
				} catch (SecurePreferencesException | BackingStoreException e) {
					throw new IOException("Unable to use java preferences storage");
				}

			}
			license.setLocation(outFile.getAbsolutePath());
			license.setId(Math.abs(outFile.getAbsolutePath().hashCode()) * -1);
			licenseNo2Path.put(license.getLicenseNo(), outFile.getAbsolutePath());
			licenses.add(license);
		}
		return license;
	}
	
	@Override
	public boolean canStoreLicense(String licenseNo) {
		// True only when no activation mark exists for this license number in this directory.
		return new CloverSecurePreferences(licenseNo, new File(path)).getActivationState() == ActivationMarkState.NOT_PRESENT;
	}
	
	@Override
	public boolean canRemoveLicense(long licenseId) {
		// An id that matches no loaded license gives false.
		for(CloverLicense license : licenses) {
			if(license.getId() == licenseId) {
				return canStoreLicense(license.getLicenseNo());
			}
		}
		return false;
	}
	
	@Override
	public String getDescription() {
		return "Directory \"" + path + "\"";
	}

	@Override
	public boolean isLicenseStorage() {
		return true;
	}

	@Override
	public LicenseDescriptor removeLicense(String licenseNo, long licenseId) {
		if(licenseNo == null) return null;
		int licenseIdx = -1;
		// When numbers repeat, the last match wins.
		for(int index=0; index<licenses.size(); index++) {
			if(licenseNo.equals(licenses.get(index).getLicenseNo())) {
				licenseIdx = index;
			}
		}

		if(licenseIdx >= 0) {
			CloverLicense license = licenses.remove(licenseIdx);
			if(license != null) {
				String licenseFile = licenseNo2Path.remove(licenseNo);
				if(licenseFile != null) {
					try {
						Files.delete(Paths.get(licenseFile));
					} catch (IOException e) {
						// A failed delete is only logged; the license is still dropped from memory
						// and returned.
						log.error("Could not delete license file.", e);
					}
				}
				return license.createLicenseDescriptor();				
			}
		}
		return null;
	}

	@Override
	public List<CloverLicense> getAllCloverLicenses() {
		// A read-only view of the live list, so later stores and removals show through it.
		return Collections.unmodifiableList(licenses);
	}

	@Override
	public LicenseSource getLicenseSource() {
		return this;
	}

	@Override
	public String getLocation() {
		return this.path;
	}

}
