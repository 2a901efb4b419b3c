/*
 * Apache SSLSocketFactory whose sockets come from a TLS SSLContext built on the platform's default
 * trust managers, not on the KeyStore given to the constructor. Layered sockets are checked
 * against the host name with the inherited verifier before they are returned.
 */
package com.elretro.ap7.util;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class MySSLSocketFactory extends SSLSocketFactory
{
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException
    {
		super(truststore);

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory use the system's default trusted CA store.
		tmf.init((KeyStore) null);
				
		sslContext.init(null, tmf.getTrustManagers(), null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException
    {
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		// verify throws on a host name mismatch, so a socket is returned only after the check
		// passes.
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException
    {
    	// Returns an unconnected socket; no host name check is done here, since no host is known
    	// yet.
    	return sslContext.getSocketFactory().createSocket();
    }
}
