/*
 * Checks that license text is refused with ParseException when no block is found and with
 * IOException when a block fails verification, and how the normalizer rebuilds damaged text.
 */
package com.tordarel.license;

import static com.tordarel.license.TestLicenseSource.BEGIN;
import static com.tordarel.license.TestLicenseSource.END;
import static com.tordarel.license.TestLicenseSource.REFUSED_KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import org.junit.jupiter.api.Test;

class LicenseParserTest {

	private static void parse(String text) throws IOException, ParseException {
		LicenseManager.getInstance().parseLicense(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void keysAreRefusedAtFormatOrAtVerification() {
		assertThrows(ParseException.class, () -> parse("no license block here"));
		assertThrows(IOException.class, () -> parse(REFUSED_KEY));
		// A leading byte order mark does not stop the block being found; the text still fails only
		// at verification.
		assertThrows(IOException.class, () -> parse("\uFEFF" + REFUSED_KEY));
	}

	@Test
	void normalizeRestoresBrokenLicenseText() {
		// The encoder rounds 50 down to lines of 48 with CRLF and two spaces. Normalizing re-wraps
		// them into the 76-character LF lines of REFUSED_KEY.
		assertEquals(REFUSED_KEY, LicenseFormatNormalizer.normalize(TestLicenseSource.key(50, "\r\n  ")));
		// Bare Base64 lines are joined and framed with BEGIN and END.
		assertEquals(BEGIN + "\nQUJDREVG\n" + END, LicenseFormatNormalizer.normalize("QUJD\nREVG"));
		assertEquals("------- short -------", LicenseFormatNormalizer.normalize("------- short -------"));
	}
}
