/*
 * Makes https requests on the host JVM accept chunked streaming mode the way Android does. Every
 * https URL is routed through this handler, which opens the JDK's own https connection and wraps
 * it in Connection. The wrapper holds the requested chunk length back and passes it on only once
 * output is enabled, whichever of the two calls comes first. Every other call is forwarded to the
 * JDK's connection unchanged.
 */
package com.elretro.ap7;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * What the host JVM's https connections lack of Android's: on Android a request without a body (a GET) is sent
 * although chunked streaming mode was set (the mode applies to a body only), as the Facebook SDK's Graph requests
 * expect; the JDK's connection refuses it ("cannot write to a URLConnection if doOutput=false"). Installed once
 * per JVM as the handler of https URLs, this hands every connection on to the JDK's own and passes the streaming
 * mode on only once the request has a body. Everything else is the JDK's connection unchanged.
 */
final class AndroidUrlConnections extends URLStreamHandler {

	/** A URL made before the factory was set: it keeps the JDK's own https handler. */
	private final URL jdkHttps;

	/**
	 * Kept private: install builds the one instance the factory hands out.
	 */
	private AndroidUrlConnections(URL jdkHttps) {
		this.jdkHttps = jdkHttps;
	}

	/**
	 * URL.setURLStreamHandlerFactory may be set only once per JVM and throws an Error on a second
	 * call, so every caller goes through this guard.
	 */
	static synchronized void install() {
		// Each Robolectric sandbox loads this class anew; the factory is the JVM's.
		if (System.getProperty(AndroidUrlConnections.class.getName()) != null) {
			// System properties live in the bootstrap-loaded System class, so the marker is seen
			// by each sandbox's copy of this class, where a static field would not be.
			return;
		}
		try {
			// This URL is built while the JDK's default https handler is still in place, so it
			// keeps that handler for the wrapper to reach the real connection through.
			URLStreamHandler https = new AndroidUrlConnections(new URL("https://localhost/"));
			// Returning null for every other protocol leaves http, file, jar and the rest on the
			// JDK's defaults.
			URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? https : null);
		} catch (IOException e) {
			// Only MalformedURLException can reach here, and the fixed literal above does not
			// raise it.
			throw new IllegalStateException(e);
		}
		// The marker is set only after the factory call returned, so a failed install is not
		// recorded as done.
		System.setProperty(AndroidUrlConnections.class.getName(), "installed");
	}

	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		// new URL(context, spec) keeps the context's handler when spec has the same protocol, so
		// the copy opens through the JDK handler. A plain new URL(url.toExternalForm()) would come
		// back to this handler and wrap without end.
		return new Connection(url, (HttpsURLConnection) new URL(jdkHttps, url.toExternalForm()).openConnection());
	}

	@Override
	protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
		// Same as above, with the proxy passed to the JDK's connection.
		return new Connection(url, (HttpsURLConnection) new URL(jdkHttps, url.toExternalForm()).openConnection(proxy));
	}

	/**
	 * Extends HttpsURLConnection so that callers casting to HttpURLConnection or
	 * HttpsURLConnection keep working. The state inherited from the superclass goes unused,
	 * because each accessor reads the JDK's connection instead.
	 */
	private static final class Connection extends HttpsURLConnection {
		/**
		 * The JDK's connection, opened for the same URL, which does the actual I/O.
		 */
		private final HttpsURLConnection jdk;
		/**
		 * The chunk length last asked for. -1 means none was asked for, so a caller's own -1 also
		 * counts as unset here.
		 */
		private int chunkLength = -1;

		Connection(URL url, HttpsURLConnection jdk) {
			super(url);
			this.jdk = jdk;
		}

		/**
		 * Either order reaches the same result. With setChunkedStreamingMode(8192) then
		 * setDoOutput(true), the length is remembered here and passed on in setDoOutput. With the
		 * reverse order it is passed on at once. For a GET that never enables output, the JDK
		 * never sees the mode, so no body stream is required.
		 */
		@Override public void setChunkedStreamingMode(int chunkLength) {
			this.chunkLength = chunkLength;
			if (jdk.getDoOutput()) {
				jdk.setChunkedStreamingMode(chunkLength);
			}
		}

		/**
		 * The JDK's connection receives doOutput first, so its later setChunkedStreamingMode call
		 * finds output enabled.
		 */
		@Override public void setDoOutput(boolean doOutput) {
			jdk.setDoOutput(doOutput);
			// A remembered length of 0 is passed on too; the JDK then uses its default chunk size.
			if (doOutput && chunkLength != -1) {
				jdk.setChunkedStreamingMode(chunkLength);
			}
		}

		// The rest is the JDK's connection.
		@Override public String getCipherSuite() { return jdk.getCipherSuite(); }
		@Override public Certificate[] getLocalCertificates() { return jdk.getLocalCertificates(); }
		@Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return jdk.getServerCertificates(); }
		@Override public Principal getPeerPrincipal() throws SSLPeerUnverifiedException { return jdk.getPeerPrincipal(); }
		@Override public Principal getLocalPrincipal() { return jdk.getLocalPrincipal(); }
		@Override public void setHostnameVerifier(HostnameVerifier verifier) { jdk.setHostnameVerifier(verifier); }
		@Override public HostnameVerifier getHostnameVerifier() { return jdk.getHostnameVerifier(); }
		@Override public void setSSLSocketFactory(SSLSocketFactory factory) { jdk.setSSLSocketFactory(factory); }
		@Override public SSLSocketFactory getSSLSocketFactory() { return jdk.getSSLSocketFactory(); }
		@Override public void disconnect() { jdk.disconnect(); }
		@Override public boolean usingProxy() { return jdk.usingProxy(); }
		/**
		 * Connecting, and so the moment after which the JDK refuses further setup calls, is
		 * decided by the JDK's connection.
		 */
		@Override public void connect() throws IOException { jdk.connect(); }
		@Override public void setFixedLengthStreamingMode(int length) { jdk.setFixedLengthStreamingMode(length); }
		@Override public void setFixedLengthStreamingMode(long length) { jdk.setFixedLengthStreamingMode(length); }
		@Override public void setInstanceFollowRedirects(boolean follow) { jdk.setInstanceFollowRedirects(follow); }
		@Override public boolean getInstanceFollowRedirects() { return jdk.getInstanceFollowRedirects(); }
		@Override public void setRequestMethod(String method) throws java.net.ProtocolException { jdk.setRequestMethod(method); }
		@Override public String getRequestMethod() { return jdk.getRequestMethod(); }
		@Override public int getResponseCode() throws IOException { return jdk.getResponseCode(); }
		@Override public String getResponseMessage() throws IOException { return jdk.getResponseMessage(); }
		@Override public long getHeaderFieldDate(String name, long fallback) { return jdk.getHeaderFieldDate(name, fallback); }
		@Override public InputStream getErrorStream() { return jdk.getErrorStream(); }
		@Override public Permission getPermission() throws IOException { return jdk.getPermission(); }
		@Override public String getHeaderFieldKey(int n) { return jdk.getHeaderFieldKey(n); }
		@Override public String getHeaderField(int n) { return jdk.getHeaderField(n); }
		@Override public String getHeaderField(String name) { return jdk.getHeaderField(name); }
		@Override public Map<String, List<String>> getHeaderFields() { return jdk.getHeaderFields(); }
		@Override public int getHeaderFieldInt(String name, int fallback) { return jdk.getHeaderFieldInt(name, fallback); }
		@Override public long getHeaderFieldLong(String name, long fallback) { return jdk.getHeaderFieldLong(name, fallback); }
		@Override public void setConnectTimeout(int timeout) { jdk.setConnectTimeout(timeout); }
		@Override public int getConnectTimeout() { return jdk.getConnectTimeout(); }
		@Override public void setReadTimeout(int timeout) { jdk.setReadTimeout(timeout); }
		@Override public int getReadTimeout() { return jdk.getReadTimeout(); }
		/**
		 * Returns the JDK connection's URL. It has the same text as the requested one but carries
		 * the JDK handler rather than this one.
		 */
		@Override public URL getURL() { return jdk.getURL(); }
		@Override public int getContentLength() { return jdk.getContentLength(); }
		@Override public long getContentLengthLong() { return jdk.getContentLengthLong(); }
		@Override public String getContentType() { return jdk.getContentType(); }
		@Override public String getContentEncoding() { return jdk.getContentEncoding(); }
		@Override public long getExpiration() { return jdk.getExpiration(); }
		@Override public long getDate() { return jdk.getDate(); }
		@Override public long getLastModified() { return jdk.getLastModified(); }
		@Override public Object getContent() throws IOException { return jdk.getContent(); }
		@Override public Object getContent(@SuppressWarnings("rawtypes") Class[] classes) throws IOException { return jdk.getContent(classes); }
		@Override public InputStream getInputStream() throws IOException { return jdk.getInputStream(); }
		/**
		 * The JDK's connection decides what a body stream needs, such as doOutput having been
		 * enabled.
		 */
		@Override public OutputStream getOutputStream() throws IOException { return jdk.getOutputStream(); }
		/**
		 * Delegated so that logs and messages show the JDK connection's own description.
		 */
		@Override public String toString() { return jdk.toString(); }
		@Override public void setDoInput(boolean doInput) { jdk.setDoInput(doInput); }
		@Override public boolean getDoInput() { return jdk.getDoInput(); }
		@Override public boolean getDoOutput() { return jdk.getDoOutput(); }
		@Override public void setAllowUserInteraction(boolean allow) { jdk.setAllowUserInteraction(allow); }
		@Override public boolean getAllowUserInteraction() { return jdk.getAllowUserInteraction(); }
		@Override public void setUseCaches(boolean useCaches) { jdk.setUseCaches(useCaches); }
		@Override public boolean getUseCaches() { return jdk.getUseCaches(); }
		@Override public void setIfModifiedSince(long since) { jdk.setIfModifiedSince(since); }
		@Override public long getIfModifiedSince() { return jdk.getIfModifiedSince(); }
		@Override public boolean getDefaultUseCaches() { return jdk.getDefaultUseCaches(); }
		@Override public void setDefaultUseCaches(boolean useCaches) { jdk.setDefaultUseCaches(useCaches); }
		@Override public void setRequestProperty(String key, String value) { jdk.setRequestProperty(key, value); }
		@Override public void addRequestProperty(String key, String value) { jdk.addRequestProperty(key, value); }
		@Override public String getRequestProperty(String key) { return jdk.getRequestProperty(key); }
		@Override public Map<String, List<String>> getRequestProperties() { return jdk.getRequestProperties(); }
	}
}
