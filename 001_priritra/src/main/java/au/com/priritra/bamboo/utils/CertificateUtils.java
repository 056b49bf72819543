/*
 * Loads a PKCS#12 keystore from a stream and returns the X.509 certificate stored under its first
 * alias. Keystore, algorithm and certificate failures are folded into one checked exception that
 * reports a wrong password or an invalid file.
 */
package au.com.priritra.bamboo.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.crypto.BadPaddingException;

public class CertificateUtils {

	public static class BadCertificateOrPasswordException extends Exception {

		private static final long serialVersionUID = -7980239570144897143L;

		public BadCertificateOrPasswordException(Throwable e) {
			super("Password is incorrect or certificate is not a valid certificate file", e);
		}
		
	}

	public static X509Certificate openP12Certificate(InputStream is, String password) 
		throws BadCertificateOrPasswordException, IOException {
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(is, password.toCharArray());
	    	// An empty keystore makes nextElement throw NoSuchElementException, which is not
	    	// caught here.
	    	String alias = ks.aliases().nextElement();
	    	X509Certificate cert = (X509Certificate)ks.getCertificate(alias);
	    	return cert;
		} catch (IOException ioe) {
			// Only an IOException caused by BadPaddingException is reported as a bad password or
			// file; any other I/O error is rethrown unchanged.
			if (ioe.getCause() instanceof BadPaddingException) {
				throw new BadCertificateOrPasswordException(ioe);
			}
			throw ioe;
		} catch (KeyStoreException e) {
			throw new BadCertificateOrPasswordException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new BadCertificateOrPasswordException(e);
		} catch (CertificateException e) {
			throw new BadCertificateOrPasswordException(e);
		}
	}

}
