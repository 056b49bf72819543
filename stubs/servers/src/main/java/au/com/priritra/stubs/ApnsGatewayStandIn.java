/*
 * Stand-in for Apple's push gateway (the APNs binary interface), which cannot be reached here.
 * The program reaches it through its SOCKS proxy setting (systemSocksProxyName and
 * systemSocksProxyPort of the global configuration): it is a SOCKS 5 server that, instead of
 * connecting out, answers each connection itself over TLS. Port 2195 (the gateway) reads the
 * notification frames java-apns writes and logs each on one line to standard output; port 2196
 * (the feedback service) sends the device tokens listed, one hex token a line, in the file named by
 * the second argument or the system property "apns.feedback", or none. Written from what java-apns
 * 1.0.0.Beta6 sends. Its key pair is made once with the JDK's keytool in the folder named by the
 * system property "apns.dir" (default "target/apns"), next to trust.jks (the JDK's CA certificates
 * plus this one), which the caller's JVM is to use as javax.net.ssl.trustStore.
 */
package au.com.priritra.stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class ApnsGatewayStandIn implements AutoCloseable {

	private static final String PASSWORD = "changeit";

	/** One notification as received: device token in hex, payload JSON, client certificate subject. */
	public static final class Notification {
		public final int identifier, expiry;
		public final String token, payload, client;

		Notification(int identifier, int expiry, String token, String payload, String client) {
			this.identifier = identifier;
			this.expiry = expiry;
			this.token = token;
			this.payload = payload;
			this.client = client;
		}

		@Override
		public String toString() {
			return "APNS notification token=" + token + " id=" + identifier + " expiry=" + expiry + " client=\""
					+ client + "\" payload=" + payload;
		}
	}

	private final File dir, feedback;
	private final List<Notification> notifications = new CopyOnWriteArrayList<Notification>();
	private final SSLContext tls;
	private final ServerSocket server;

	/** Listens on 127.0.0.1:port (0 for any free port), its keys in dir; feedback may be null. */
	public ApnsGatewayStandIn(int port, File dir, File feedback) throws Exception {
		this.dir = dir;
		this.feedback = feedback;
		tls = serverContext();
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws Exception {
		String feedback = args.length > 1 ? args[1] : System.getProperty("apns.feedback");
		ApnsGatewayStandIn standIn = new ApnsGatewayStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 1080,
				new File(System.getProperty("apns.dir", "target/apns")), feedback == null ? null : new File(feedback));
		standIn.start();
		System.out.println("APNS stand-in: SOCKS 127.0.0.1:" + standIn.getPort() + ", trust store " + standIn.trustStore());
		Thread.currentThread().join();
	}

	/** Accepts connections on a daemon thread. */
	public ApnsGatewayStandIn start() {
		daemon(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket socket = server.accept();
						daemon(new Runnable() {
							public void run() {
								serve(socket);
							}
						});
					}
				} catch (IOException closed) {
					// close() was called
				}
			}
		});
		return this;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** The trust store for the caller: the JDK's CA certificates and this stand-in's certificate. */
	public File trustStore() {
		return new File(dir, "trust.jks");
	}

	/** The notifications received so far. */
	public List<Notification> notifications() {
		return new ArrayList<Notification>(notifications);
	}

	/** Stops accepting; connections end when their clients close them. */
	@Override
	public void close() throws IOException {
		server.close();
	}

	private static void daemon(Runnable runnable) {
		Thread thread = new Thread(runnable, "apns-stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	/** SOCKS 5 (RFC 1928) CONNECT without authentication, then TLS with a client certificate. */
	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			if (in.readUnsignedByte() != 5) {
				throw new IOException("not SOCKS 5");
			}
			in.readFully(new byte[in.readUnsignedByte()]);
			out.write(new byte[] { 5, 0 });
			byte[] request = new byte[4];
			in.readFully(request);
			in.readFully(new byte[request[3] == 1 ? 4 : request[3] == 4 ? 16 : in.readUnsignedByte()]);
			int port = in.readUnsignedShort();
			boolean known = request[1] == 1 && (port == 2195 || port == 2196);
			out.write(new byte[] { 5, (byte) (known ? 0 : 2), 0, 1, 0, 0, 0, 0, 0, 0 });
			if (known) {
				SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
				ssl.setUseClientMode(false);
				ssl.setNeedClientAuth(true);
				ssl.startHandshake();
				X509Certificate client = (X509Certificate) ssl.getSession().getPeerCertificates()[0];
				if (port == 2195) {
					readNotifications(new DataInputStream(ssl.getInputStream()), client.getSubjectX500Principal().getName());
				} else {
					writeFeedback(new DataOutputStream(ssl.getOutputStream()));
				}
			}
		} catch (IOException e) {
			if (!server.isClosed()) {
				System.err.println("APNS stand-in: " + e);
			}
		} finally {
			try {
				socket.close();
			} catch (IOException ignored) {
				// closed anyway
			}
		}
	}

	/** Frames: command 0 (token, payload) or 1 (identifier, expiry, token, payload), lengths as shorts. */
	private void readNotifications(DataInputStream in, String client) throws IOException {
		for (int command; (command = in.read()) != -1;) {
			if (command != 0 && command != 1) {
				throw new IOException("unknown APNS command " + command);
			}
			int identifier = command == 1 ? in.readInt() : 0;
			int expiry = command == 1 ? in.readInt() : 0;
			byte[] token = new byte[in.readUnsignedShort()];
			in.readFully(token);
			byte[] payload = new byte[in.readUnsignedShort()];
			in.readFully(payload);
			StringBuilder hex = new StringBuilder();
			for (byte b : token) {
				hex.append(String.format("%02x", b & 0xff));
			}
			Notification notification = new Notification(identifier, expiry, hex.toString(),
					new String(payload, StandardCharsets.UTF_8), client);
			notifications.add(notification);
			System.out.println(notification);
		}
	}

	/** Records: time in seconds, token length, token; then the connection closes. */
	private void writeFeedback(DataOutputStream out) throws IOException {
		for (String line : feedback != null && feedback.isFile()
				? Files.readAllLines(feedback.toPath(), StandardCharsets.UTF_8) : Collections.<String>emptyList()) {
			String hex = line.trim();
			if (!hex.isEmpty()) {
				out.writeInt((int) (System.currentTimeMillis() / 1000));
				out.writeShort(hex.length() / 2);
				for (int i = 0; i + 1 < hex.length(); i += 2) {
					out.writeByte(Integer.parseInt(hex.substring(i, i + 2), 16));
				}
				System.out.println("APNS feedback token=" + hex);
			}
		}
		out.flush();
	}

	/** Loads gateway.p12 from dir, making it with keytool, and trust.jks, when missing. */
	private SSLContext serverContext() throws Exception {
		File keys = new File(dir, "gateway.p12");
		if (!keys.isFile()) {
			dir.mkdirs();
			trustStore().delete();
			Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
					"-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=gateway.push.apple.com, OU=APNS stand-in", "-storetype", "PKCS12",
					"-keystore", keys.getPath(), "-storepass", PASSWORD).inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed to make " + keys);
			}
		}
		KeyStore keyStore = load("PKCS12", keys, PASSWORD.toCharArray());
		if (!trustStore().isFile()) {
			KeyStore trust = load("JKS", new File(System.getProperty("java.home"), "lib/security/cacerts"), null);
			trust.setCertificateEntry("apns-stand-in", keyStore.getCertificate("gateway"));
			try (OutputStream out = new FileOutputStream(trustStore())) {
				trust.store(out, PASSWORD.toCharArray());
			}
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Asks for a client certificate, as Apple does, but cannot check it against Apple's CA.
		context.init(keyManagers.getKeyManagers(), new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		return context;
	}

	private static KeyStore load(String type, File file, char[] password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance(type);
		try (InputStream in = new FileInputStream(file)) {
			keyStore.load(in, password);
		}
		return keyStore;
	}
}
