package com.tordarel.license;

import com.tordarel.license.api.LicenseType;
import com.tordarel.license.tools.AsymKeyManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.security.Signature;
import java.text.ParseException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

/**
 * Logic of parsing license from stream.
 */
public class LicenseParser {

    /**
     * Regex to find the base64 encoded signature + payload from the license key + fault tolerance
     * -MULTILINE - so line boundaries can be used
     */
    private static final String BASE64_REGEX = "^-+\\ BEGIN\\ LICENSE\\ -+$[\\s]*([\\w\\s+=/]*)[\\s]*^-+\\ END\\ LICENSE\\ -+";
    /**
     * The public key.
     */
    private static byte[] PUBLIC_KEY = new byte[] { /* public key placeholder */ };
    /**
     * Fixed length of the signature at the start of the decoded key. The rest of the buffer is the
     * signed payload.
     */
    private static int SIGNATURE_LENGTH = 128;

    /**
     * Parse license key from given stream into the class.
     * 
     * @param inputStream the file or stream to parse
     * @return valid {@link CloverLicense}
     * 
     * @throws IOException the license is not valid file or the structure did not
     *         match fields defined in the CloverLicense class.
     * @throws ParseException
     */
    public static CloverLicense parseLicense(InputStream inputStream) throws IOException, ParseException {
        // separate signature and data and convert Base64 to binary code
        ByteBuffer bb = readFromStream(inputStream);
        
        // Created before decoding so that the raw key text can be stored on it. A null stream
        // gives a null buffer, and the decode then fails.
        CloverLicense l = new CloverLicense();
        
        //try to decode key first with US-ASCII
        CharsetDecoder decoder = Charset.forName("US-ASCII").newDecoder();
        String keyString = null;
        try {
            //this throws an exception for non-ascii Char
            keyString = decoder.decode(bb).toString();
        } catch (CharacterCodingException e) {
            decoder.reset();
            // Rewinds the buffer consumed by the failed strict decode so the whole input is
            // decoded again.
            bb.rewind();
            //the input is not US-ASCII, decode with replacement and normalize the result
            decoder.onMalformedInput(CodingErrorAction.REPLACE);
            decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
            try {
                keyString = decoder.decode(bb).toString();
            } catch (CharacterCodingException e2) {
                throw e2;
            }
            if(keyString != null) {
                // Normalisation is applied only to input that was not pure ASCII; ASCII input is
                // matched as it is.
                keyString = LicenseFormatNormalizer.normalize(keyString);
            }
        }
        
        l.setLicenseKey(keyString);
        
        Pattern p = Pattern.compile(BASE64_REGEX, Pattern.MULTILINE);
        Matcher matcher = p.matcher(keyString);
        
        // The markers must each be on their own line. Whitespace inside the block is allowed, and
        // the Base64 decoder ignores it.
        if (!matcher.find() || matcher.groupCount() <= 0) {
            throw new ParseException("Invalid license key format", 0);
        }
        
        // decode from base64 to byte bufer
        ByteBuffer bbuf = ByteBuffer.wrap(Base64.decodeBase64(matcher.group(1)));

        bbuf.rewind();

        // extract signature and data
        byte[] sig = new byte[bbuf.limit() >= SIGNATURE_LENGTH ? SIGNATURE_LENGTH : bbuf.limit()];
        
        // For example, a decoded key of 300 bytes gives a 128-byte signature and 172 data bytes. A
        // key of 100 bytes gives a 100-byte signature and no data.
        int dataLength = bbuf.limit() - SIGNATURE_LENGTH;
        // a key shorter than the signature has no data part
        if (dataLength < 0) {
            dataLength = 0;
        }
        byte data[] = new byte[dataLength];

        bbuf.get(sig);
        bbuf.get(data);

        try {
            // init Signature
            Signature signInst = Signature.getInstance("SHA1withRSA");
            signInst.initVerify(AsymKeyManager.readPublic(new ByteArrayInputStream(PUBLIC_KEY)));

            // verify
            signInst.update(data);
            // Only the data bytes are signed. Any change to them, or a wrong public key, fails
            // here before anything is deserialised.
            if (!signInst.verify(sig)) {
                throw new IOException("RSA verification error");
            }

            // decode data - it must match the order in which the fields were written
            ByteArrayInputStream licenseDataStream = new ByteArrayInputStream(data);
            // Field order and types must match the writer exactly. A wrong cast or a short stream
            // raises an exception that is wrapped into an IOException below.
            ObjectInputStream ois = new ObjectInputStream(licenseDataStream);
          
            // company
            l.setCompany((String) ois.readObject());
            // person
            l.setPerson((String) ois.readObject());
            // license number
            l.setLicenseNo((String) ois.readObject());
            // vendor
            l.setVendor((String) ois.readObject());
            // expirationDate
            l.setExpirationDate((Date) ois.readObject());
            // validFromDate
            l.setValidFrom((Date) ois.readObject());
            // upgradeValidUntil
            l.setUpgradeValidUntil((Date) ois.readObject());
            // note
            l.setNote((String) ois.readObject());
            // license type
            l.setLicenseType((LicenseType) ois.readObject());

            // license properties
            int count = 0;

            // The count is taken from the signed data as it is. A negative value simply skips the
            // loop.
            count = ois.readInt();
            
            for(int i = 0;i < count;i++) {
                String key = (String) ois.readObject();
                String value = (String) ois.readObject();
                l.setLicenseProperty(key, value);
            }
            
            l.setGenerationTimestamp(ois.readLong());
            
            count = ois.readInt();
            
            int numFeatures;
            String featureKey;
            String featureValue;
            
            for (int i = 0;i < count;i++) {
                CloverProduct product = new CloverProduct();
                product.setProductId((String) ois.readObject());
                product.setProductName((String) ois.readObject());
                // Java evaluates arguments left to right, so the first int read is passed first
                // and the second read second.
                product.setProductVersion(new CloverProductVersion(ois.readInt(), ois.readInt()));
                
                numFeatures = ois.readInt();
                
                LicensedProduct lp = new LicensedProduct();
                lp.setProduct(product);
                
                for (int f = 0; f < numFeatures; f ++) {
                    featureKey = (String) ois.readObject();
                    featureValue = (String) ois.readObject();
                    lp.addFeature(featureKey, featureValue);
                }
                
                l.addProduct(lp);
            }

        } catch (Exception e) {
            // Every failure, including a signature mismatch and ClassCastException, reaches the
            // caller as an IOException.
            throw new IOException(e);
        }
        
        return l;
    }
    
    private static ByteBuffer readFromStream(InputStream inputStream) throws IOException {
        ByteBuffer bb = null;
        if (inputStream != null) {
            bb = ByteBuffer.wrap(IOUtils.toByteArray(inputStream));
        }
        return bb;
    }
    
}
