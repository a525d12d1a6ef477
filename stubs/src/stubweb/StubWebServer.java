package stubweb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the web servers the app calls (Google News, the Google feed finder, the Yahoo
 * place and weather APIs, goo.gl and the news sites): one small server on 127.0.0.1, port 80
 * for http and 443 for https, that answers every host named in stubs/hosts. It serves the files
 * of the data folder, data/HOST/PATH, and computes the answers of the services from the sample
 * data there (GoogleNews, FeedFinder, YahooWeather). The key store comes from -Dstub.keystore
 * (alias stub, password changeit), the data folder from -Dstub.data (default stubs/web).
 */
public final class StubWebServer {
	private static final char[] PASSWORD = "changeit".toCharArray();
	private static boolean started = false;

	private StubWebServer() {
	}

	/** What a computed service answers. */
	static final class Reply {
		final int code;
		final String type;
		final byte[] body;
		String location;

		Reply(int code, String type, String body) {
			this(code, type, body.getBytes(StandardCharsets.UTF_8));
		}

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	/**
	 * Starts the server once per class loader. A port that is already bound means that another
	 * copy of the server runs (a long-running one, or one from an earlier Robolectric sandbox),
	 * so it is used as it is.
	 */
	public static synchronized void ensureStarted() {
		if (!started) {
			started = true;
			try {
				start();
			} catch (IOException | java.security.GeneralSecurityException e) {
				started = false;
				throw new IllegalStateException("stand-in web server: " + e, e);
			}
		}
	}

	/** Runs the server by hand until it is killed. */
	public static void main(String[] args) throws Exception {
		if (start() == 0) {
			System.err.println("stand-in web server: ports 80 and 443 are already in use");
			System.exit(1);
		}
		System.out.println("stand-in web server on 127.0.0.1:80 and :443, data " + dataDir());
		Thread.currentThread().join();
	}

	/** Returns how many of the two servers it started. */
	private static int start() throws IOException, java.security.GeneralSecurityException {
		final InetAddress local = InetAddress.getByName("127.0.0.1");
		int count = 0;
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 50);
			serve(http);
			count++;
		} catch (BindException e) {
			// another copy holds the port
		}
		try {
			HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 50);
			try {
				https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			} catch (IOException | java.security.GeneralSecurityException e) {
				https.stop(0);
				throw e;
			}
			serve(https);
			count++;
		} catch (BindException e) {
			// another copy holds the port
		}
		return count;
	}

	private static SSLContext sslContext() throws IOException, java.security.GeneralSecurityException {
		final String path = System.getProperty("stub.keystore", "target/stub-server.p12");
		final KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get(path))) {
			keys.load(in, PASSWORD);
		}
		final KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keys, PASSWORD);
		// The first provider's TLS: in a Robolectric sandbox that is Conscrypt, after which the
		// JDK's own TLS can no longer start.
		final SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private static void serve(HttpServer server) {
		server.createContext("/", StubWebServer::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-web");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	static Path dataDir() {
		return Paths.get(System.getProperty("stub.data", "stubs/web")).toAbsolutePath().normalize();
	}

	private static void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			final String path = ex.getRequestURI().getPath();
			final Path data = dataDir();
			if ("news.google.com".equals(host) && (path.equals("/news") || path.equals("/news/url"))) {
				reply = GoogleNews.answer(ex.getRequestURI(), data);
			} else if ("ajax.googleapis.com".equals(host) && path.equals("/ajax/services/feed/find")) {
				reply = FeedFinder.answer(query(ex.getRequestURI().getRawQuery()), data);
			} else if ("gws2.maps.yahoo.com".equals(host) && path.equals("/findlocation")) {
				reply = YahooWeather.findLocation(query(ex.getRequestURI().getRawQuery()), data);
			} else if ("query.yahooapis.com".equals(host) && path.equals("/v1/public/yql")) {
				reply = YahooWeather.forecast(query(ex.getRequestURI().getRawQuery()), data);
			} else if ("goo.gl".equals(host)) {
				reply = new Reply(200, "text/plain; charset=utf-8", "goo.gl\n");
			} else {
				reply = file(data, host, path);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = new Reply(500, "text/plain; charset=utf-8", "stand-in error: " + e + "\n");
		}
		if (reply.location != null) {
			ex.getResponseHeaders().set("Location", reply.location);
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		final boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(reply.code, head ? -1 : reply.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			if (!head) {
				out.write(reply.body);
			}
		}
	}

	/** data/HOST/PATH, index.html for a folder; the sample dates of a feed are brought up to now. */
	private static Reply file(Path data, String host, String path) throws IOException {
		Path file = data.resolve(host).normalize();
		final Path root = file;
		if (!path.isEmpty()) {
			file = file.resolve(path.substring(1)).normalize();
		}
		if (Files.isDirectory(file)) {
			file = file.resolve("index.html");
		}
		if (host.isEmpty() || !file.startsWith(root) || !root.startsWith(data) || !Files.isRegularFile(file)) {
			return new Reply(404, "text/plain; charset=utf-8", "Not found: " + host + path + "\n");
		}
		final String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
		final String ext = name.lastIndexOf('.') == -1 ? "" : name.substring(name.lastIndexOf('.') + 1);
		final byte[] body = Files.readAllBytes(file);
		if (SampleFeeds.isFeedFile(name)) {
			final String text = new String(body, StandardCharsets.UTF_8);
			final String type = text.contains("http://www.w3.org/2005/Atom\"") && text.contains("<feed")
					? "application/atom+xml" : "application/rss+xml";
			return new Reply(200, type + "; charset=utf-8", SampleFeeds.load(data).shiftDates(text));
		}
		return new Reply(200, contentType(ext), body);
	}

	private static String contentType(String ext) {
		switch (ext) {
		case "png": return "image/png";
		case "jpg": case "jpeg": return "image/jpeg";
		case "gif": return "image/gif";
		case "ico": return "image/x-icon";
		case "css": return "text/css; charset=utf-8";
		case "js": return "application/javascript; charset=utf-8";
		case "json": return "application/json; charset=utf-8";
		case "txt": return "text/plain; charset=utf-8";
		default: return "text/html; charset=utf-8";
		}
	}

	static Map<String, String> query(String rawQuery) {
		final Map<String, String> rv = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				final int eq = pair.indexOf('=');
				final String key = eq == -1 ? pair : pair.substring(0, eq);
				final String value = eq == -1 ? "" : pair.substring(eq + 1);
				rv.putIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return rv;
	}

	static String xml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
