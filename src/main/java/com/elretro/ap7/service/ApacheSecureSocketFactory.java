/*
 * Opens HTTPS connections for the Apache HTTP client, with trust taken from the pinned TLS context
 * that the constructor builds once. connectSocket binds if asked, connects within the connection
 * timeout, then sets the read timeout. An SSLSocket handshakes at once; a plain socket passed in
 * is wrapped by the four-argument createSocket, which also handshakes. Both paths end in
 * verifyHost.
 */
package com.elretro.ap7.service;

import com.elretro.ap7.util.CertpinningUtil;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTPS socket factory for the Apache HTTP client, built on the pinned TLS context of
 * CertpinningUtil: only the given certificates are trusted. The handshake runs when the socket
 * connects, so an unpinned server fails the request at once.
 */
public class ApacheSecureSocketFactory implements LayeredSocketFactory {

	private final SSLSocketFactory moFactory;
	private final boolean mbPinInChain;
	private static final X509HostnameVerifier HOSTNAME_VERIFIER = new BrowserCompatHostnameVerifier();

	public ApacheSecureSocketFactory(KeyManager[] aoKeyManagers, List<X509Certificate> aaPinned,
			boolean abCheckValidity, boolean abPinInChain) throws GeneralSecurityException {
		// Any GeneralSecurityException from building the pinned context surfaces here, at
		// construction, not on the first request.
		moFactory = CertpinningUtil.getPinnedSSLContext(aoKeyManagers, aaPinned, abCheckValidity, abPinInChain).getSocketFactory();
		mbPinInChain = abPinInChain;
	}

	@Override
	public Socket createSocket() throws IOException {
		return moFactory.createSocket();
	}

	@Override
	public Socket connectSocket(Socket sock, String host, int port, java.net.InetAddress localAddress, int localPort,
			HttpParams params) throws IOException {
		Socket oSocket = sock != null ? sock : createSocket();

		// Binds only when a local address or a positive port is given; a negative port becomes 0,
		// any free port (localAddress set, localPort -1 binds to port 0).
		if (localAddress != null || localPort > 0)
			oSocket.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));

		// Both values are 0 when the params leave them unset, which the socket takes as no
		// timeout.
		int nConnTimeout = HttpConnectionParams.getConnectionTimeout(params);
		int nSoTimeout = HttpConnectionParams.getSoTimeout(params);

		try {
			oSocket.connect(new InetSocketAddress(host, port), nConnTimeout);
		} catch (SocketTimeoutException ex) {
			// Rethrown as the Apache type so the client reports it as a connect timeout.
			throw new ConnectTimeoutException("Connect to " + host + ":" + port + " timed out");
		}
		// Set before the handshake below, so a stalled handshake is bounded by the read timeout.
		oSocket.setSoTimeout(nSoTimeout);

		if (oSocket instanceof SSLSocket) {
			((SSLSocket) oSocket).startHandshake();
			verifyHost((SSLSocket) oSocket, host);
			return oSocket;
		}
		// a plain socket was passed in: layer TLS over it
		return createSocket(oSocket, host, port, true);
	}

	@Override
	public boolean isSecure(Socket sock) throws IllegalArgumentException {
		if (sock == null)
			throw new IllegalArgumentException("Socket may not be null");
		return sock instanceof SSLSocket;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		SSLSocket oSocket = (SSLSocket) moFactory.createSocket(socket, host, port, autoClose);
		oSocket.startHandshake();
		verifyHost(oSocket, host);
		return oSocket;
	}

	private void verifyHost(SSLSocket aoSocket, String asHost) throws IOException {
		// The host name check runs only in chain mode, where any server whose chain reaches a
		// pinned certificate would pass.
		if (!mbPinInChain)
			return;
		try {
			HOSTNAME_VERIFIER.verify(asHost, aoSocket);
		} catch (IOException ex) {
			// A rejected socket is closed before the verifier's exception is rethrown; a failure
			// to close is ignored.
			try {
				aoSocket.close();
			} catch (IOException ignored) {
			}
			throw ex;
		}
	}
}
