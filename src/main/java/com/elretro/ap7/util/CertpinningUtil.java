package com.elretro.ap7.util;

import com.elretro.ap7.service.SecureTrustManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Certificate pinning: TLS contexts that trust only the given certificates (see
 * SecureTrustManager), and PEM parsing for the pinned certificates in CONST.
 */
public class CertpinningUtil {

	/**
	 * A TLS context whose only trust is SecureTrustManager(aaPinned, abCheckValidity,
	 * abPinInChain). aoKeyManagers may be null (no client certificate).
	 */
	public static SSLContext getPinnedSSLContext(KeyManager[] aoKeyManagers, List<X509Certificate> aaPinned,
			boolean abCheckValidity, boolean abPinInChain) throws GeneralSecurityException {
		SSLContext oContext = SSLContext.getInstance("TLS");
		oContext.init(aoKeyManagers, new TrustManager[] { new SecureTrustManager(aaPinned, abCheckValidity, abPinInChain) }, null);
		return oContext;
	}

	/**
	 * The certificate of a PEM text ("-----BEGIN CERTIFICATE-----" ...). Text that is no
	 * certificate throws IllegalArgumentException.
	 */
	public static X509Certificate convertToX509Certificate(String asPem) {
		try {
			CertificateFactory oFactory = CertificateFactory.getInstance("X.509");
			return (X509Certificate) oFactory.generateCertificate(
					new ByteArrayInputStream(asPem.trim().getBytes(Charset.forName("US-ASCII"))));
		} catch (CertificateException ex) {
			throw new IllegalArgumentException("Not a PEM certificate", ex);
		}
	}
}
