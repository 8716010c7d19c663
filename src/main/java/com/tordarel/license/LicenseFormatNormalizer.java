package com.tordarel.license;

/**
 * LicenseFormatNormalizer normalizes license to standard format, e.g. when its
 * lines have been broken.
 * 
 */
public class LicenseFormatNormalizer {
	
	private static String LICENSE_BEGIN = "------------------------------- BEGIN LICENSE ------------------------------";
	private static String LICENSE_END = "-------------------------------- END LICENSE -------------------------------";

	/**
	 * Matches any single whitespace character; every space and line break inside the block is
	 * removed.
	 */
	private static String WHITESPACE = "\\s";

	/**
	 * Normalizes license to the standard format. The first and the last 73 characters
	 * are split into space separated groups, the body is wrapped at 76 characters.
	 *  
	 * @return normalized license
	 */
	public static String normalize(String license) {
		String[] parts = splitParts(license);
		if(parts == null) return license;
		parts[1] = replaceWhiteSpaces(parts[1]);
		
		// At least 148 characters are needed for the 73-character head and end plus some body;
		// shorter input is returned unchanged.
		if(parts[1].length() < 148) return license;
		
		String head = parts[1].substring(0, 73);
		String body = parts[1].substring(73, parts[1].length() - 73);
		String end = parts[1].substring(parts[1].length() - 73);
		
		StringBuilder builder = new StringBuilder();
		// The head is regrouped as 31, 5, 7 and 30 characters separated by spaces.
		builder.append(head.substring(0, 31)); builder.append(" ");
		builder.append(head.substring(31, 36)); builder.append(" ");
		builder.append(head.substring(36, 43)); builder.append(" ");
		builder.append(head.substring(43, 73));
		builder.append(System.getProperty("line.separator"));
		
		// The body is wrapped at 76 characters per line, the last line holding any remainder.
		while(body.length() > 76) {
			builder.append(body.substring(0, 76));
			builder.append(System.getProperty("line.separator"));
			body = body.substring(76);
		}

		if(body.length() > 0) {
			builder.append(body);
			builder.append(System.getProperty("line.separator"));
		}
		
		// The end is regrouped as 32, 3, 7 and 31 characters separated by spaces.
		builder.append(end.substring(0, 32)); builder.append(" ");
		builder.append(end.substring(32, 35)); builder.append(" ");
		builder.append(end.substring(35, 42)); builder.append(" ");
		builder.append(end.substring(42, 73));
		
		String licenseString = parts[0];
		if (licenseString != null && licenseString.length() != 0) {
			// Text before the block gets a line separator unless it already ends with a newline.
			if (licenseString.charAt(licenseString.length() - 1) != '\n') {
				licenseString += System.getProperty("line.separator");
			}
		} else {
			licenseString = "";
		}
		licenseString += builder.toString()
				+ ((parts[2] != null && parts[2].length() > 0) ? System
						.getProperty("line.separator")
						+ parts[2] : "");

		return licenseString;
	}
	
	protected static String replaceWhiteSpaces(String response) {
		if(response == null)
			return null;
		return response.replaceAll(WHITESPACE, "");
	}
	
	/**
	 * Splits the license into the text before the license block, the license block
	 * and the text after it.
	 * 
	 * @return the three parts, or null for null input
	 */
	protected static String[] splitParts(String license) {
		if(license == null)
			return null;
		
		String[] splittedString = new String[3];
		
		String tags = "-------";
		// The block runs from the first run of seven dashes to the end of the last one; input
		// without dashes is wrapped in begin and end markers first, so the block is the whole
		// input.
		int beginTagIndex = license.indexOf(tags);
		if (beginTagIndex < 0) {
			license = LICENSE_BEGIN + System.getProperty("line.separator")
					+ license + System.getProperty("line.separator")
					+ LICENSE_END;
			beginTagIndex = 0;
		}
		int endTagIndex = license.lastIndexOf(tags) + tags.length();

		splittedString[0] = license.substring(0, beginTagIndex);
		splittedString[1] = license.substring(beginTagIndex, endTagIndex);
		splittedString[2] = license.substring(endTagIndex);
		
		return splittedString;
	}
}
