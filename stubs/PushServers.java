// Stand-in for the three push services (GCM, APNS and MPNS) on loopback, for tests and the example.
// Not the real services: it keeps and prints what arrives, and answers as the services would.
// Run: java stubs/PushServers.java API_KEY MPNS_PORT REGISTERED_ID... (a re-registration as old=new)
package stubs;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class PushServers {
	public static final String KEY_FILE = "target/push-stub.p12";
	public static final String KEY_PASSWORD = "changeit";

	/** One line for every delivery, in the order it arrived. */
	public final List<String> deliveries = Collections.synchronizedList(new ArrayList<String>());
	public final SSLServerSocket apns;
	private final HttpsServer gcm;
	private final HttpServer mpns;
	/** Each registered id under itself, a re-registered one under its old id with the newer id. */
	private final Map<String, String> registered = new TreeMap<String, String>();
	private long messageId;

	public static void main(String[] args) throws Exception {
		new PushServers(args[0], Integer.parseInt(args[1]), List.of(args).subList(2, args.length));
		System.out.println("GCM on 443, APNS on 2195, MPNS on " + args[1]);
	}

	public PushServers(String apiKey, int mpnsPort, List<String> ids) throws Exception {
		for (String id : ids) {
			String[] oldNew = id.split("=", 2);
			registered.put(oldNew[0], oldNew[oldNew.length - 1]);
		}
		SSLContext tls = tlsContext();
		gcm = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		gcm.setHttpsConfigurator(new HttpsConfigurator(tls));
		gcm.createContext("/gcm/send", exchange -> {
			byte[] answer = new byte[0];
			int status = 401;
			if (("key=" + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				status = 200;
				answer = gcmSend(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			}
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		gcm.start();

		mpns = HttpServer.create(new InetSocketAddress("127.0.0.1", mpnsPort), 0);
		// Every request is answered with Received, Active and Connected, whatever the channel. The
		// real MPNS also gives other answers, such as 404 for an expired subscription.
		mpns.createContext("/", exchange -> {
			deliver("MPNS " + exchange.getRequestURI().getPath().substring(1) + " "
					+ exchange.getRequestHeaders().getFirst("X-WindowsPhone-Target") + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.getResponseHeaders().add("X-NotificationStatus", "Received");
			exchange.getResponseHeaders().add("X-SubscriptionStatus", "Active");
			exchange.getResponseHeaders().add("X-DeviceConnectionStatus", "Connected");
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		mpns.start();

		apns = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket();
		apns.setReuseAddress(true);
		apns.bind(new InetSocketAddress("127.0.0.1", 2195));
		apns.setNeedClientAuth(true);
		new Thread(() -> {
			try {
				while (true) {
					Socket socket = apns.accept();
					new Thread(() -> apnsRead((SSLSocket) socket)).start();
				}
			} catch (IOException closed) {
				// the server socket was closed
			}
		}).start();
	}

	public void stop() throws IOException {
		gcm.stop(0);
		mpns.stop(0);
		apns.close();
	}

	private void deliver(String line) {
		System.out.println(line);
		deliveries.add(line);
	}

	/** Answers one multicast request, and keeps a delivery for each id that gets a message id. */
	@SuppressWarnings("unchecked")
	private synchronized byte[] gcmSend(String body) {
		Map<String, Object> request = (Map<String, Object>) new Json(body).value();
		List<Object> ids = (List<Object>) request.remove("registration_ids");
		StringBuilder results = new StringBuilder();
		int success = 0, canonical = 0;
		// This stub accepts any number of ids, unlike real GCM, which rejects a multicast with
		// more than 1000 registration ids.
		for (Object id : ids) {
			String newer = registered.get(id);
			results.append(results.length() == 0 ? "" : ",");
			if (newer != null) {
				boolean reRegistered = !newer.equals(id);
				results.append("{\"message_id\":\"0:" + (++messageId) + "\"");
				results.append(reRegistered ? ",\"registration_id\":\"" + newer + "\"}" : "}");
				success++;
				canonical += reRegistered ? 1 : 0;
				deliver("GCM " + id + " " + request);
			} else {
				// Here every unknown id gets NotRegistered. Real GCM also returns
				// InvalidRegistration for an id it cannot parse.
				results.append("{\"error\":\"" + (id.toString().isBlank() ? "MissingRegistration" : "NotRegistered") + "\"}");
			}
		}
		return ("{\"multicast_id\":" + (++messageId) + ",\"success\":" + success + ",\"failure\":" + (ids.size() - success)
				+ ",\"canonical_ids\":" + canonical + ",\"results\":[" + results + "]}").getBytes(StandardCharsets.UTF_8);
	}

	/** Reads notification frames (command 0, or 1 with identifier and expiry) until the client closes. */
	private void apnsRead(SSLSocket socket) {
		try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
			socket.startHandshake();
			SNIHostName gateway = (SNIHostName) ((ExtendedSSLSession) socket.getSession()).getRequestedServerNames().get(0);
			int command;
			// Nothing is ever written back. The real legacy gateway answers a failed command-1
			// frame with an error response and closes the connection. Command-2 frames, which the
			// real gateway accepts, are read here as if they were command 0.
			while ((command = in.read()) >= 0) {
				if (command == 1)
					in.skipNBytes(8);
				byte[] token = in.readNBytes(in.readUnsignedShort());
				String payload = new String(in.readNBytes(in.readUnsignedShort()), StandardCharsets.UTF_8);
				deliver("APNS " + gateway.getAsciiName() + " " + HexFormat.of().formatHex(token) + " " + new Json(payload).value());
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	/** Makes the key pair with keytool when there is none, and uses it as key and trust store. */
	private static SSLContext tlsContext() throws Exception {
		File file = new File(KEY_FILE);
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			int exit = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "push",
					"-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost", "-storetype", "PKCS12",
					"-ext", "SAN=dns:localhost,dns:gcm-http.googleapis.com,dns:gateway.sandbox.push.apple.com,dns:gateway.push.apple.com",
					"-keystore", KEY_FILE, "-storepass", KEY_PASSWORD).inheritIO().start().waitFor();
			if (exit != 0)
				throw new IOException("keytool failed with " + exit);
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(file)) {
			keys.load(in, KEY_PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, KEY_PASSWORD.toCharArray());
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(keys);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		return tls;
	}

	/** Reads JSON into sorted maps, lists, strings, numbers and booleans. */
	private static class Json {
		private final String text;
		private int at;

		Json(String text) {
			this.text = text;
		}

		Object value() {
			char c = skip();
			if (c == '{') {
				Map<String, Object> map = new TreeMap<String, Object>();
				while (skip() != '}') {
					at--;
					String key = (String) value();
					skip();
					map.put(key, value());
				}
				return map;
			}
			if (c == '[') {
				List<Object> list = new ArrayList<Object>();
				while (skip() != ']') {
					at--;
					list.add(value());
				}
				return list;
			}
			if (c == '"') {
				StringBuilder sb = new StringBuilder();
				for (char d; (d = text.charAt(at++)) != '"';) {
					if (d == '\\') {
						d = text.charAt(at++);
						int escape = "bfnrt".indexOf(d);
						if (d == 'u') {
							d = (char) Integer.parseInt(text.substring(at, at + 4), 16);
							at += 4;
						} else if (escape >= 0) {
							d = "\b\f\n\r\t".charAt(escape);
						}
					}
					sb.append(d);
				}
				return sb.toString();
			}
			int start = at - 1;
			while (at < text.length() && ",}] \n\t\r".indexOf(text.charAt(at)) < 0)
				at++;
			String word = text.substring(start, at);
			return word.equals("true") || word.equals("false") ? Boolean.valueOf(word)
					: word.equals("null") ? null : word.matches("-?\\d+") ? (Object) Long.valueOf(word) : Double.valueOf(word);
		}

		/** Returns the next character that is not blank or a comma, and steps past it. */
		private char skip() {
			char c;
			while ((c = text.charAt(at++)) == ' ' || c == ',' || c == '\n' || c == '\r' || c == '\t')
				;
			return c;
		}
	}
}
