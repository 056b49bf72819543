/*
 * Decrypts a string with an RSA private key loaded from the classpath resource /private.der,
 * returning null if that resource is missing or any step throws.
 */
package au.com.priritra.bamboo.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BambooDecryptUtils {

	private static final Log LOG = LogFactory.getLog(BambooDecryptUtils.class);

	/**
	 * The key bytes are parsed as a PKCS#8 RSA private key. The argument passes through
	 * Utils.hexToBytes before doFinal, and the result is decoded as UTF-8.
	 */
	public static String decrypt(String key) {
		InputStream is = null;
		BufferedInputStream bis = null;
		ByteArrayOutputStream bAOut = null;
		try {
			Cipher dcipher = Cipher.getInstance("RSA");
			// assume the private key to be in a file called "/private.der"
			is = BambooDecryptUtils.class.getResourceAsStream("/private.der");
			if (is == null) {
				return null;
			}
			bis = new BufferedInputStream(is);
			bAOut = new ByteArrayOutputStream();
			int c;
			while ((c = bis.read()) != -1) {
				bAOut.write(c);
			}

			PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(bAOut.toByteArray());
			KeyFactory kf = KeyFactory.getInstance("RSA");
			PrivateKey pk = kf.generatePrivate(privateKeySpec);
			dcipher.init(Cipher.DECRYPT_MODE, pk);

			return new String(dcipher.doFinal(Utils.hexToBytes(key)), "UTF8");
		} catch (Exception e) {
			LOG.error(e);
			LOG.error("Failed to decrypting " + key);
		} finally {
			// Runs on every path, including the early null return; closeQuietly skips any stream
			// that was never opened.
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(bis);
			IOUtils.closeQuietly(bAOut);
		}
		return null;
	}

}
