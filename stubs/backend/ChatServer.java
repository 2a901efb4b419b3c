package backend;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.DefaultWriteRequest;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.StanzaWriteInfo;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.OpenStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.authorization.UserAuthorization;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.MemoryOfflineStorageProvider;
import org.apache.vysper.xmpp.modules.roster.RosterItem;
import org.apache.vysper.xmpp.modules.roster.SubscriptionType;
import org.apache.vysper.xmpp.modules.roster.persistence.MemoryRosterManager;
import org.apache.vysper.xmpp.modules.roster.persistence.RosterManager;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.XMPPServer;

import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Stand-in for the app's chat (XMPP) server: Apache Vysper on port 5222 of the address the chat domain
 * resolves to (stubs/hosts), with STARTTLS on stubs/chat-cert.pem (issued by the backend certificate,
 * which the JVM trusts). Its accounts are the backend replacement's: a user signs in with the nickname
 * and the current token. The contact lists of the backend are the XMPP rosters kept here.
 */
public final class ChatServer {

	/** The chat domain of the app's contact ids (name@DOMAIN). */
	static final String DOMAIN = "chat.messenger.example";
	static final int PORT = 5222;
	private static final String PASSWORD = "vysper";

	private static final MemoryRosterManager ROSTERS = new MemoryRosterManager();

	private ChatServer() {
	}

	static void start() throws Exception {
		OpenStorageProviderRegistry registry = new OpenStorageProviderRegistry();
		registry.add(new Users());
		registry.add(ROSTERS);
		registry.add(new MemoryOfflineStorageProvider());

		XMPPServer server = new XMPPServer(DOMAIN);
		server.setStorageProviderRegistry(registry);
		byte[] keys = keyStore();
		server.setTLSCertificateInfo(new ByteArrayInputStream(keys), PASSWORD);
		server.addEndpoint(new LoopbackEndpoint());
		server.start();
		// Vysper's TLS filter (MINA 2.0) does not get through a TLS 1.3 handshake: it offers TLS 1.2.
		final SSLContext context = tls12(keys);
		((DefaultServerRuntimeContext) server.getServerRuntimeContext()).setTlsContextFactory(() -> context);
	}

	private static SSLContext tls12(byte[] keys) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new ByteArrayInputStream(keys), PASSWORD.toCharArray());
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(store, PASSWORD.toCharArray());
		final SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		return new SSLContext(new SSLContextSpi() {
			@Override
			protected void engineInit(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random) {
			}

			@Override
			protected SSLSocketFactory engineGetSocketFactory() {
				return context.getSocketFactory();
			}

			@Override
			protected SSLServerSocketFactory engineGetServerSocketFactory() {
				return context.getServerSocketFactory();
			}

			@Override
			protected SSLEngine engineCreateSSLEngine() {
				return tls12(context.createSSLEngine());
			}

			@Override
			protected SSLEngine engineCreateSSLEngine(String host, int port) {
				return tls12(context.createSSLEngine(host, port));
			}

			@Override
			protected SSLSessionContext engineGetServerSessionContext() {
				return context.getServerSessionContext();
			}

			@Override
			protected SSLSessionContext engineGetClientSessionContext() {
				return context.getClientSessionContext();
			}
		}, context.getProvider(), context.getProtocol()) {
		};
	}

	private static SSLEngine tls12(SSLEngine engine) {
		engine.setEnabledProtocols(new String[] {"TLSv1.2"});
		return engine;
	}

	static Entity jid(String nickname) {
		return new EntityImpl(nickname.toLowerCase(Locale.ROOT), DOMAIN, null);
	}

	/** Contacts of the user: the roster items both ways subscribed. */
	public static List<String> contacts(String nickname) throws Exception {
		List<String> names = new ArrayList<>();
		for (RosterItem item : ROSTERS.retrieve(jid(nickname))) {
			if (item.isBoth()) {
				names.add(item.getJid().getNode());
			}
		}
		return names;
	}

	public static boolean isContact(String nickname, String other) throws Exception {
		RosterItem item = ROSTERS.getContact(jid(nickname), jid(other));
		return item != null && item.isBoth();
	}

	/** Makes the two users contacts of each other (one way only for a bot, which has no roster). */
	public static void addContacts(String nickname, String other, boolean bot) throws Exception {
		ROSTERS.addContact(jid(nickname), new RosterItem(jid(other), SubscriptionType.BOTH));
		if (!bot) {
			ROSTERS.addContact(jid(other), new RosterItem(jid(nickname), SubscriptionType.BOTH));
		}
	}

	public static void removeContacts(String nickname, String other) throws Exception {
		remove(nickname, other);
		remove(other, nickname);
	}

	/** Vysper 0.7's removeContact removes nothing: the item goes through the roster's iterator. */
	private static void remove(String nickname, String other) throws Exception {
		for (Iterator<RosterItem> items = ROSTERS.retrieve(jid(nickname)).iterator(); items.hasNext(); ) {
			if (items.next().getJid().equals(jid(other))) {
				items.remove();
			}
		}
	}

	/** The chat certificate and key, with the backend certificate that issued it, as a key store. */
	private static byte[] keyStore() throws Exception {
		File dir = Backend.stubsDir();
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		Certificate chat = factory.generateCertificate(Files.newInputStream(new File(dir, "chat-cert.pem").toPath()));
		Certificate issuer = factory.generateCertificate(Files.newInputStream(new File(dir, "server-cert.pem").toPath()));
		String pem = new String(Files.readAllBytes(new File(dir, "chat-key.pem").toPath()), StandardCharsets.US_ASCII)
				.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("chat", key, PASSWORD.toCharArray(), new Certificate[] {chat, issuer});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		store.store(out, PASSWORD.toCharArray());
		return out.toByteArray();
	}

	/** The chat accounts are the backend's: the password is the account's current token. */
	private static final class Users implements UserAuthorization, AccountManagement {

		@Override
		public boolean verifyCredentials(Entity jid, String password, Object credentials) {
			return verifyCredentials(jid.getNode(), password, credentials);
		}

		@Override
		public boolean verifyCredentials(String username, String password, Object credentials) {
			String name = username.contains("@") ? username.substring(0, username.indexOf('@')) : username;
			Accounts.Account account = Accounts.ACCOUNTS.get(name.toLowerCase(Locale.ROOT));
			return account != null && account.token != null && account.token.equals(password)
					&& account.tokenExpiry >= System.currentTimeMillis();
		}

		@Override
		public void addUser(Entity jid, String password) {
			throw new UnsupportedOperationException("accounts are made by the backend");
		}

		@Override
		public void changePassword(Entity jid, String password) {
			throw new UnsupportedOperationException("accounts are made by the backend");
		}

		@Override
		public boolean verifyAccountExists(Entity jid) {
			return jid.getNode() != null && Accounts.ACCOUNTS.containsKey(jid.getNode().toLowerCase(Locale.ROOT));
		}
	}

	/**
	 * Vysper writes the first stanza after a stream (re)start as the stream's opening one, by a flag its threads
	 * don't share safely: now and then a reply (the resource binding's) went out so, with an XML declaration and no
	 * end tag, which the client can't parse. Only the stream header is written that way.
	 */
	private static final class StreamHeaderOnly extends IoFilterAdapter {
		@Override
		public void filterWrite(NextFilter next, IoSession session, WriteRequest request) throws Exception {
			if (request.getMessage() instanceof StanzaWriteInfo) {
				StanzaWriteInfo info = (StanzaWriteInfo) request.getMessage();
				boolean header = "stream".equals(info.getStanza().getName());
				if (info.isWriteProlog() != header) {
					request = new DefaultWriteRequest(new StanzaWriteInfo(info.getStanza(), header), request.getFuture(), request.getDestination());
				}
			}
			next.filterWrite(session, request);
		}
	}

	/** Vysper's TCP endpoint, bound to the chat domain's address only (TCPEndpoint binds every address). */
	private static final class LoopbackEndpoint implements Endpoint {
		private ServerRuntimeContext mContext;
		private NioSocketAcceptor mAcceptor;

		@Override
		public void setServerRuntimeContext(ServerRuntimeContext context) {
			mContext = context;
		}

		@Override
		public void start() throws java.io.IOException {
			mAcceptor = new NioSocketAcceptor();
			DefaultIoFilterChainBuilder filters = new DefaultIoFilterChainBuilder();
			filters.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
			filters.addLast("streamHeaderOnly", new StreamHeaderOnly());
			mAcceptor.setFilterChainBuilder(filters);
			XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter();
			handler.setServerRuntimeContext(mContext);
			mAcceptor.setHandler(handler);
			mAcceptor.setReuseAddress(true);
			mAcceptor.bind(new InetSocketAddress(InetAddress.getByName(DOMAIN), PORT));
		}

		@Override
		public void stop() {
			mAcceptor.unbind();
			mAcceptor.dispose();
		}
	}
}
