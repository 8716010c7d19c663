package com.tordarel.license.secure;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.apache.commons.codec.binary.Base64;

/**
 * An instance encrypts and decrypts strings with one key. The static helpers cover base64, XOR,
 * random codes and code files.
 */
public class EncryptionUtils {
	private static final String algorithm = "DES";
	private static SecureRandom sr = new SecureRandom();
	
	private static final String US_ASCII = "US-ASCII";

	private SecretKey secretKey;
	private Cipher cipher;

	/**
	 * Creates instance using given key for the cipher
	 * @param key
	 * @throws GeneralSecurityException
	 */
	public EncryptionUtils(SecretKey key) throws GeneralSecurityException{
		secretKey = key;
		// Only the algorithm name is given, so mode and padding are the provider's defaults. The
		// one cipher object is shared, hence the synchronized methods below.
		cipher = Cipher.getInstance(algorithm);
	}
	
	/**
	 * Encodes each byte as two characters offset from 'a'
	 * 
	 * @param array
	 * @return
	 */
	public String arrayToString(byte [] array) {
		StringBuilder sb = new StringBuilder();
		
		for (int i=0 ; i<array.length ; i++){
			short x = (short) array[i];
			if (x > 0)
				x += 256;
			
			int msb = x>>4;
			int lsb = x&15;
			sb.append((char) ('a'+msb));
			sb.append((char) ('a'+lsb));
			
		}
		
		return sb.toString();
	}
	
	/**
	 * Decodes string produced by arrayToString back into bytes
	 *  
	 * @param encrypted
	 * @return
	 */
	public byte[] stringToArray(String encrypted) {
		StringBuilder sb = new StringBuilder(encrypted);
		
		int length = sb.length();
		// Each byte takes two characters, so an odd length cannot be decoded.
		if ((length&1) == 1) {
			throw new RuntimeException("String must be of even length! "+encrypted);
		}
		byte [] result = new byte[length/2];
		int idx = 0;
		for (int i=0 ; i<length ; i+=2){
			byte msb = (byte) (sb.charAt(i)-'a');
			byte lsb = (byte) (sb.charAt(i+1)-'a');

			// E.g. "dm" gives 3 and 12, so the byte is 0x3C.
			byte b = (byte) ((msb<<4) | lsb);
			result[idx++]=b;
		}
		return result;
	}
	
	/**
	 * This method encrypts input string with the cipher and encodes the result
	 * 
	 * @param str
	 * @return
	 * @throws GeneralSecurityException
	 */
	public synchronized String obfuscateString(String str) throws GeneralSecurityException {
		// The shared cipher is re-initialised on every call; synchronized keeps init and doFinal
		// of one call together.
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, sr);
		byte[] input = str.getBytes();
		byte[] encrypted = cipher.doFinal(input);
		
		return arrayToString(encrypted);
	}
	
	/**
	 * Decodes and decrypts string produced by obfuscateString
	 * 
	 * @param str
	 * @return
	 * @throws GeneralSecurityException
	 */
	public synchronized String deObfuscateString(String str) throws GeneralSecurityException {
		cipher.init(Cipher.DECRYPT_MODE, secretKey, sr);
		byte[] recovered = stringToArray(str);
		byte[] result = cipher.doFinal(recovered);
		return new String(result);
	}
	
	/**
	 * The key repeats cyclically: a 5-byte input with a 2-byte key uses key bytes 0,1,0,1,0. An
	 * empty key throws ArithmeticException, and applying twice with one key restores the input.
	 */
	public static byte[] xorWithKey(byte[] in, byte[] key) {
		byte[] out = new byte[in.length];
		for (int idx=0;idx<in.length;idx++) {
			out[idx] = (byte) (in[idx] ^ key[idx%key.length]);
		}
		return out;
	}
	/**
	 * This method simply makes String 64 base decoding to retrieve a buffer
	 * 
	 * 
	 * @return
	 */
	public static byte[] base64Decode(String base64Encoded) {
		return Base64.decodeBase64(base64Encoded);
	}
	
	
	/**
	 * Base64 encodes buffer and strips whitespace
	 * 
	 * @param base64Result
	 * @return
	 */
	public static String base64Encode(byte[] base64Result) {
		String result = Base64.encodeBase64String(base64Result);
		// Removes any whitespace or line breaks the encoder inserts, so the result is one unbroken
		// line.
		return result.replaceAll("\\s", ""); 
    }
	
	public static String generateRandomString(int length) {
		StringBuilder sb = new StringBuilder();
		Random rnd = new Random();
		for (int idx=0;idx<length;idx++) {
		    // nextInt(92) gives 0..91, so characters run from 33 '!' to 124 '|'. All are printable
		    // ASCII without spaces and survive the US-ASCII file round trip.
		    sb.append((char) (33 + rnd.nextInt(92)));
		}
		return sb.toString();
	}

	/**
	 * Reads code of given length from file; returns null if file is shorter
	 * 
	 * @param fileHandle
	 * @return
	 * @throws IOException 
	 */
	public static String readCodeFromFile(File fileHandle, int codeLength) throws IOException {
		String code = null;
		byte[] codeContent = new byte[codeLength];

		try (FileInputStream fis = new FileInputStream(fileHandle)) {
			int offset = 0;
			
			// Loops because read may return fewer bytes than asked. End of file before codeLength
			// gives null, bytes past codeLength are ignored, and a missing file throws
			// FileNotFoundException.
			while (offset < codeLength) {
				int readChunk = fis.read(codeContent, offset, codeLength - offset);
				if (readChunk < 0) {
					return null;
				}
				offset += readChunk;
			}
			code = new String(codeContent, Charset.forName(US_ASCII));
		}
		
		return code;
	}
	
	/**
	 * This methods writes code to binary file
	 * 
	 * @param fileHandle
	 * @param code
	 * @throws IOException 
	 */
	public static void writeCodeToFile(File fileHandle, String code) throws IOException {
		try (FileOutputStream fos = new FileOutputStream(fileHandle)) {
			// Overwrites the file with the whole string and no length check; characters outside
			// US-ASCII are written as '?'.
			fos.write(code.getBytes(Charset.forName(US_ASCII)));
		}
	}
}
