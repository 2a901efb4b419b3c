package com.elretro.ap7.service;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that pins: a server is trusted only when it presents one of the given
 * certificates. No other certificate authority is consulted.
 * - abCheckValidity: the server's own certificate must also be within its validity dates.
 * - abPinInChain: false, the server's own certificate must be a pinned one; true, a pinned
 *   certificate anywhere in the presented chain is enough, provided each certificate below it is
 *   signed by the next one.
 */
public class SecureTrustManager implements X509TrustManager {

	private final List<X509Certificate> maPinned;
	private final boolean mbCheckValidity;
	private final boolean mbPinInChain;

	public SecureTrustManager(List<X509Certificate> aaPinned, boolean abCheckValidity, boolean abPinInChain) {
		maPinned = new ArrayList<X509Certificate>(aaPinned);
		mbCheckValidity = abCheckValidity;
		mbPinInChain = abPinInChain;
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (chain == null || chain.length == 0)
			throw new CertificateException("No server certificate");

		if (mbCheckValidity)
			chain[0].checkValidity();

		int nLast = mbPinInChain ? chain.length - 1 : 0;
		for (int i = 0; i <= nLast; i++) {
			if (maPinned.contains(chain[i])) {
				// the certificates below the pinned one must form a signed chain up to it
				for (int k = 0; k < i; k++) {
					try {
						chain[k].verify(chain[k + 1].getPublicKey());
					} catch (GeneralSecurityException ex) {
						throw new CertificateException("Broken certificate chain", ex);
					}
				}
				return;
			}
		}
		throw new CertificateException("Server certificate is not pinned: " + chain[0].getSubjectX500Principal());
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		throw new CertificateException("Client certificates are not accepted");
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return maPinned.toArray(new X509Certificate[0]);
	}
}
