package com.tordarel.license.tools;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.io.IOUtils;

/**
 * Reads the asymmetric keys used to verify licenses.
 */
public class AsymKeyManager {
	private static final String ALGORITHM = "RSA";

	/**
	 * Reads an X.509 encoded RSA public key from the stream.
	 * 
	 * @param inputStream
	 * @return the public key
	 * @throws IOException
	 * @throws GeneralSecurityException if the bytes are not a valid key
	 */
	public static PublicKey readPublic(InputStream inputStream) throws IOException, GeneralSecurityException {
		// Reads the stream to its end without closing it; the caller keeps ownership.
		byte[] encoded = IOUtils.toByteArray(inputStream);
		// Expects DER bytes of an X.509 SubjectPublicKeyInfo, not PEM text; other bytes raise
		// InvalidKeySpecException.
		return KeyFactory.getInstance(ALGORITHM).generatePublic(new X509EncodedKeySpec(encoded));
	}
}
