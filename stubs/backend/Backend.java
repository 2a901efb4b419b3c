package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend web service, which can't be had here: a small working replacement
 * that serves HTTPS on port 443 with the certificate in stubs/ (stubs/hosts maps the backend's
 * host names here). Each area of the app registers its endpoints; paths match in any case.
 */
public final class Backend {

	/** One endpoint: answers a request. */
	public interface Endpoint {
		Reply handle(Request request) throws Exception;
	}

	private static Backend instance;

	private final Map<String, Endpoint> mEndpoints = new ConcurrentHashMap<>();
	private final HttpsServer mServer;

	/** Starts the replacement once for this process and returns it. */
	public static synchronized Backend start() {
		if (instance == null) {
			try {
				instance = new Backend();
				Accounts.register(instance);
				Devices.register(instance);
				Fantasies.register(instance);
				Market.register(instance);
				Chat.register(instance);
				Calls.register(instance);
			} catch (Exception e) {
				throw new IllegalStateException("backend replacement did not start", e);
			}
		}
		return instance;
	}

	private Backend() throws Exception {
		// Listens where the hosts file given to the JVM points the backend's names.
		mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.service.example"), 443), 50);
		mServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.createContext("/", this::serve);
		mServer.start();
	}

	/** Registers an endpoint under its operation name (the path segment after ".svc", or the first one). */
	public void route(String operation, Endpoint endpoint) {
		mEndpoints.put(operation.toLowerCase(Locale.ROOT), endpoint);
	}

	private void serve(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Request request = new Request(exchange);
			Endpoint endpoint = mEndpoints.get(request.operation);
			reply = endpoint == null ? Reply.status(404) : endpoint.handle(request);
		} catch (Exception e) {
			reply = Reply.fail(String.valueOf(e.getMessage()));
		}
		exchange.getResponseHeaders().set("Content-Type", reply.contentType);
		exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
	}

	private static SSLContext sslContext() throws Exception {
		File dir = stubsDir();
		Certificate cert = CertificateFactory.getInstance("X.509")
				.generateCertificate(Files.newInputStream(new File(dir, "server-cert.pem").toPath()));
		String pem = new String(Files.readAllBytes(new File(dir, "server-key.pem").toPath()), StandardCharsets.US_ASCII)
				.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("server", key, new char[0], new Certificate[] {cert});
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, new char[0]);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	/** The stubs/ folder: where the start and the tests run from (the project's root). */
	static File stubsDir() {
		return new File(System.getProperty("user.dir"), "stubs");
	}

	/** A request as the endpoints read it. */
	public static final class Request {
		public final String method;
		/** The lower-cased operation name. */
		public final String operation;
		/** The path segments after the operation (URL-decoded). */
		public final List<String> args = new ArrayList<>();
		public final Map<String, String> query = new HashMap<>();
		/** AuthField1 and AuthField2: the nickname and token the app sends. */
		public final String nickname;
		public final String token;
		public final byte[] body;

		Request(HttpExchange exchange) throws IOException {
			method = exchange.getRequestMethod();
			List<String> segments = new ArrayList<>();
			for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
				if (!segment.isEmpty()) {
					segments.add(URLDecoder.decode(segment, "UTF-8"));
				}
			}
			int op = 0;
			for (int i = 0; i < segments.size() - 1; i++) {
				if (segments.get(i).toLowerCase(Locale.ROOT).endsWith(".svc")) {
					op = i + 1;
				}
			}
			operation = segments.isEmpty() ? "" : segments.get(op).toLowerCase(Locale.ROOT);
			if (!segments.isEmpty()) {
				args.addAll(segments.subList(op + 1, segments.size()));
			}
			String rawQuery = exchange.getRequestURI().getRawQuery();
			if (rawQuery != null) {
				for (String pair : rawQuery.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					}
				}
			}
			nickname = header(exchange, "AuthField1");
			token = header(exchange, "AuthField2");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
			}
			body = bytes.toByteArray();
		}

		private static String header(HttpExchange exchange, String name) {
			String value = exchange.getRequestHeaders().getFirst(name);
			return value == null ? "" : value;
		}

		/** The body as a JSON object ({} when empty). */
		public JSONObject json() throws Exception {
			String text = new String(body, StandardCharsets.UTF_8).trim();
			return text.isEmpty() ? new JSONObject() : new JSONObject(text);
		}
	}

	/** A reply: compact JSON with Status and Message, or bytes, always with Content-Length. */
	public static final class Reply {
		final int code;
		final String contentType;
		final byte[] body;

		private Reply(int code, String contentType, byte[] body) {
			this.code = code;
			this.contentType = contentType;
			this.body = body;
		}

		/** A JSON reply; Status and Message are added when the object lacks them. */
		public static Reply json(JSONObject object) throws Exception {
			if (!object.has("Status")) {
				object.put("Status", true);
			}
			if (!object.has("Message")) {
				object.put("Message", "");
			}
			return new Reply(200, "application/json; charset=utf-8", object.toString().getBytes(StandardCharsets.UTF_8));
		}

		public static Reply ok() throws Exception {
			return json(new JSONObject());
		}

		/** A refusal: HTTP 200 with Status false and the message. */
		public static Reply fail(String message) {
			try {
				return json(new JSONObject().put("Status", false).put("Message", message));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		public static Reply bytes(String contentType, byte[] body) {
			return new Reply(200, contentType, body);
		}

		public static Reply status(int code) {
			return new Reply(code, "text/plain", new byte[0]);
		}
	}
}
