/*
 * Stand-in for the app's servers, which can't be reached here: the data server (HTTP) and the
 * account server (HTTPS). One small program on the JDK's HTTP server, with its state in memory,
 * seeded from the data files beside it; every answer is computed from the request and that data.
 * Tests start it in-process; the start command starts it too. The app's *_url string resources
 * point at it on localhost.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

	public static final int HTTP_PORT = 18080;
	public static final int HTTPS_PORT = 18443;
	/**
	 * The key store the HTTPS side serves: build/aapt.sh makes it beside the trust store that
	 * javax.net.ssl.trustStore names.
	 */
	static final String KEYSTORE = new File(System.getProperty("javax.net.ssl.trustStore", "target/standin/trust.p12"))
			.getParent() + "/server.p12";
	static final char[] STOREPASS = "standin".toCharArray();

	private static HttpServer sHttp;

	private StandInServer() {
	}

	/** Starts both servers once; a server already listening (another test sandbox) is left as it is. */
	public static synchronized void start() throws Exception {
		if (sHttp != null) {
			return;
		}
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress("localhost", HTTP_PORT), 0);
			DataServer.register(http);
			http.setExecutor(Executors.newFixedThreadPool(4));
			http.start();
			sHttp = http;

			HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", HTTPS_PORT), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			AccountServer.register(https);
			https.setExecutor(Executors.newFixedThreadPool(4));
			https.start();
		} catch (BindException e) {
			// already served on this machine by an earlier start in this JVM
		}
	}

	private static SSLContext sslContext() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			ks.load(in, STOREPASS);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, STOREPASS);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	/** The query parameters of a request, decoded; a repeated name keeps its last value. */
	public static Map<String, String> query(HttpExchange ex) {
		return parse(ex.getRequestURI().getRawQuery());
	}

	/** Parses a form or query string {@code a=1&b=2}. */
	public static Map<String, String> parse(String raw) {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) {
			return m;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			m.put(decode(k), decode(v));
		}
		return m;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	public static String body(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	public static void reply(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void reply(HttpExchange ex, int code, String contentType, String body) throws IOException {
		reply(ex, code, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads a data file beside this class (stubs/standin/NAME): its lines without blanks and
	 * '#' comments, each split on '|'.
	 */
	public static List<String[]> rows(String name) {
		List<String[]> rows = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(new File("stubs/standin", name).toPath(), StandardCharsets.UTF_8)) {
				String t = line.trim();
				if (!t.isEmpty() && !t.startsWith("#")) {
					rows.add(t.split("\\|", -1));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("stand-in data file " + name, e);
		}
		return rows;
	}

	/** Starts the servers and waits, for a run of the server alone. */
	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stand-in server: http://localhost:" + HTTP_PORT + "  https://localhost:" + HTTPS_PORT);
		Thread.currentThread().join();
	}
}
