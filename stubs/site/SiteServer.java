// A stand-in for the video site (not the real site): a small HTTP/HTTPS server on 127.0.0.1:80 and :443 that the
// README's start command and the tests start; the JVM reaches it through stubs/hosts (-Djdk.net.hosts.file).
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The site stand-in. {@link #start()} once per JVM (a second call, also from another class loader, does nothing),
 * {@link #stop()} after. Endpoints are in {@link Endpoints}; the data in {@link SiteData} (stubs/site-data.txt).
 */
public final class SiteServer {

	/** Every host name the server answers for; stubs/hosts maps the same names to 127.0.0.1. */
	static final String[] HOSTS = {"www.nicovideo.jp", "nicovideo.jp", "account.nicovideo.jp", "flapi.nicovideo.jp",
			"ext.nicovideo.jp", "embed.nicovideo.jp", "sp.nicovideo.jp", "riapi.nicovideo.jp", "api.search.nicovideo.jp",
			"api.gadget.nicovideo.jp", "dic.nicovideo.jp", "com.nicovideo.jp", "res.nimg.jp", "nico.ms",
			// the stand-in's own comment server, streams, thumbnails and user icons
			"msg.nicovideo.jp", "smile-video.nicovideo.jp", "tn.smilevideo.jp", "usericon.nimg.jp"};

	/** JVM-wide mark that a server runs (system properties are shared by all class loaders). */
	private static final String RUNNING = "site.standin.running";
	private static final char[] PASSWORD = "site-stand-in".toCharArray();

	private static HttpServer http;
	private static HttpsServer https;
	private static ExecutorService pool;

	private SiteServer() {
	}

	/**
	 * Starts the server unless one runs already in this JVM (or another process holds the ports), and makes the JVM
	 * trust its certificate: javax.net.ssl.trustStore is set before this returns, so it must run before anything
	 * makes the default SSLContext.
	 */
	public static synchronized void start() throws Exception {
		if (System.getProperty(RUNNING) != null) return;
		File dir = Files.createTempDirectory("site-stand-in").toFile();
		dir.deleteOnExit();
		SiteData data = SiteData.load(dataFile());
		KeyStore keys = makeCertificate(dir);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), ANY_CERTIFICATE, null); // (its own trust managers: the JVM's default ones,
		// once made, keep the trust store they were made with, and trust() has not run yet)
		// Set up the TLS classes now: if Robolectric puts Conscrypt first among the security providers later, the
		// JDK's TLS can no longer set itself up (Conscrypt refuses its EC parameters).
		ctx.createSSLEngine();
		try {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
			https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		} catch (BindException e) {
			// already running (another process): trust the certificate it shows
			if (http != null) {
				http.start(); // an HttpServer lets its port go only when it has run
				http.stop(0);
			}
			http = null;
			trust(dir, certificateOfRunningServer());
			System.setProperty(RUNNING, "elsewhere");
			return;
		}
		trust(dir, keys.getCertificate("site"));
		https.setHttpsConfigurator(new HttpsConfigurator(ctx));
		Dispatcher d = new Dispatcher(data, new Endpoints(data).routes());
		pool = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "site-stand-in");
				t.setDaemon(true);
				return t;
			}
		});
		for (HttpServer s : new HttpServer[] {http, https}) {
			s.createContext("/", d);
			s.setExecutor(pool);
			s.start();
		}
		System.setProperty(RUNNING, "here");
	}

	/** Stops the server that start() of this class loader started; sessions and data changes are lost. */
	public static synchronized void stop() {
		if (http != null) {
			http.stop(0);
			https.stop(0);
			pool.shutdownNow();
			http = null;
			https = null;
			System.clearProperty(RUNNING);
		} else if ("elsewhere".equals(System.getProperty(RUNNING))) {
			System.clearProperty(RUNNING);
		}
	}

	/** For manual runs: starts the server and waits. */
	public static void main(String[] args) throws Exception {
		start();
		System.out.println("site stand-in on 127.0.0.1:80 and :443, data " + dataFile());
		Thread.currentThread().join();
	}

	/** stubs/site-data.txt under the project root (system property nicoid.root, else the working directory). */
	static File dataFile() {
		return new File(System.getProperty("nicoid.root", System.getProperty("user.dir")), "stubs/site-data.txt");
	}

	/** A key pair and self-signed certificate for every host name, made by keytool in dir. */
	private static KeyStore makeCertificate(File dir) throws Exception {
		File file = new File(dir, "site.p12");
		StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
		for (String h : HOSTS) san.append(",dns:").append(h);
		String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		// The certificate is self-signed and made anew on every start, with one RSA key and every
		// name in HOSTS among its subject alternative names, so a client accepts it only through
		// the trust store that trust() installs; the real site instead shows certificates issued
		// by a public certificate authority, which a JVM's default trust store already accepts.
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "site", "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "3650", "-dname", "CN=www.nicovideo.jp, O=site stand-in", "-ext", san.toString(),
				"-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(PASSWORD),
				"-keypass", new String(PASSWORD)).redirectErrorStream(true).start();
		String out = new String(readAll(p.getInputStream()), "UTF-8");
		if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
		file.deleteOnExit();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(file);
		try {
			ks.load(in, PASSWORD);
		} finally {
			in.close();
		}
		return ks;
	}

	/**
	 * Makes the JVM trust the certificate: a trust store holding it, named by the javax.net.ssl.trustStore properties.
	 * The JVM's default HostnameVerifier says no to every name (Android's checks the certificate's names), and the
	 * app calls it on its raw TLS socket; so a default one that checks the names is set too.
	 */
	private static void trust(File dir, Certificate cert) throws Exception {
		KeyStore ts = KeyStore.getInstance("PKCS12");
		ts.load(null, null);
		ts.setCertificateEntry("site", cert);
		File file = new File(dir, "trust.p12");
		FileOutputStream out = new FileOutputStream(file);
		try {
			ts.store(out, PASSWORD);
		} finally {
			out.close();
		}
		file.deleteOnExit();
		System.setProperty("javax.net.ssl.trustStore", file.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		HttpsURLConnection.setDefaultHostnameVerifier(new javax.net.ssl.HostnameVerifier() {
			public boolean verify(String host, SSLSession session) {
				try {
					Collection<List<?>> names = ((X509Certificate) session.getPeerCertificates()[0]).getSubjectAlternativeNames();
					for (List<?> n : names) if (host.equalsIgnoreCase(String.valueOf(n.get(1)))) return true;
				} catch (Exception e) {
					// no certificate or no names: not verified
				}
				return false;
			}
		});
	}

	/** Trust managers that take any certificate (the server asks for none; the look at a running server's one). */
	private static final TrustManager[] ANY_CERTIFICATE = {new X509TrustManager() {
		public void checkClientTrusted(X509Certificate[] chain, String type) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String type) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}};

	/** The certificate that the server already listening on 127.0.0.1:443 shows. */
	private static Certificate certificateOfRunningServer() throws Exception {
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(null, ANY_CERTIFICATE, null);
		SSLSocket s = (SSLSocket) c.getSocketFactory().createSocket("127.0.0.1", 443);
		try {
			s.setSoTimeout(10000);
			s.startHandshake();
			return s.getSession().getPeerCertificates()[0];
		} finally {
			s.close();
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
		return out.toByteArray();
	}

	// ---- requests, answers, routing ----

	/** Computes the answer to a request. */
	interface Handler {
		Res handle(Req q) throws Exception;
	}

	/** A request: method, host (without port), path, query and form parameters, cookies. */
	static final class Req {
		final HttpExchange ex;
		final String method, host, path;
		final boolean secure;
		final byte[] body;
		/** What a route's '*' matched (the rest of the path), else "". */
		String rest = "";
		private final Map<String, List<String>> query, form;
		private final Map<String, String> cookies = new HashMap<String, String>();

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod();
			String h = ex.getRequestHeaders().getFirst("Host");
			host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
			path = ex.getRequestURI().getRawPath();
			secure = ex instanceof HttpsExchange;
			body = readAll(ex.getRequestBody());
			query = parse(ex.getRequestURI().getRawQuery());
			String type = header("Content-Type");
			form = parse(type != null && type.startsWith("application/x-www-form-urlencoded") ? new String(body, "UTF-8") : null);
			List<String> cs = ex.getRequestHeaders().get("Cookie");
			if (cs != null) for (String line : cs) for (String c : line.split(";")) {
				int i = c.indexOf('=');
				if (i > 0) cookies.put(c.substring(0, i).trim(), c.substring(i + 1).trim());
			}
		}

		String header(String name) {
			return ex.getRequestHeaders().getFirst(name);
		}

		String cookie(String name) {
			return cookies.get(name);
		}

		/** A query parameter, or null. */
		String query(String name) {
			return first(query.get(name));
		}

		/** A form (body) parameter, or null. */
		String form(String name) {
			return first(form.get(name));
		}

		/** A form parameter, else a query parameter, or null. */
		String param(String name) {
			return form.containsKey(name) ? form(name) : query(name);
		}

		/** All values of a parameter (form, then query). */
		List<String> params(String name) {
			List<String> l = new ArrayList<String>();
			if (form.containsKey(name)) l.addAll(form.get(name));
			if (query.containsKey(name)) l.addAll(query.get(name));
			return l;
		}

		private static String first(List<String> l) {
			return l == null ? null : l.get(0);
		}

		private static Map<String, List<String>> parse(String s) throws UnsupportedEncodingException {
			Map<String, List<String>> m = new LinkedHashMap<String, List<String>>();
			if (s == null || s.isEmpty()) return m;
			for (String pair : s.split("&")) {
				int i = pair.indexOf('=');
				String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
				String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8");
				if (!m.containsKey(k)) m.put(k, new ArrayList<String>());
				m.get(k).add(v);
			}
			return m;
		}
	}

	/** An answer: status, headers, body. */
	static final class Res {
		final int status;
		final List<String[]> headers = new ArrayList<String[]>();
		final byte[] body;

		Res(int status, String contentType, byte[] body) {
			this.status = status;
			this.body = body;
			if (contentType != null) header("Content-Type", contentType);
		}

		static Res text(int status, String contentType, String body) {
			try {
				return new Res(status, contentType + "; charset=utf-8", body.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}

		static Res html(String body) {
			return text(200, "text/html", body);
		}

		static Res json(String body) {
			return text(200, "application/json", body);
		}

		static Res xml(String body) {
			return text(200, "text/xml", body);
		}

		static Res redirect(String location) {
			return new Res(302, null, new byte[0]).header("Location", location);
		}

		static Res notFound(Req q) {
			return text(404, "text/plain", "not found: " + q.method + " " + q.host + q.path);
		}

		Res header(String name, String value) {
			headers.add(new String[] {name, value});
			return this;
		}

		/** Set-Cookie for all of .nicovideo.jp, kept maxAge seconds. */
		Res cookie(String name, String value, long maxAge) {
			return header("Set-Cookie", name + "=" + value + "; Max-Age=" + maxAge + "; Path=/; Domain=.nicovideo.jp");
		}
	}

	/** Routes: method, host and path → handler. A path ending in '*' matches every path it begins. */
	static final class Router {
		private final List<Object[]> routes = new ArrayList<Object[]>();

		Router add(String method, String host, String path, Handler h) {
			routes.add(new Object[] {method, host, path, h});
			return this;
		}

		Res handle(Req q) throws Exception {
			for (Object[] r : routes) {
				String path = (String) r[2];
				boolean prefix = path.endsWith("*");
				if (!r[0].equals(q.method) || !r[1].equals(q.host)) continue;
				if (prefix ? q.path.startsWith(path.substring(0, path.length() - 1)) : q.path.equals(path)) {
					if (prefix) q.rest = q.path.substring(path.length() - 1);
					return ((Handler) r[3]).handle(q);
				}
			}
			return Res.notFound(q);
		}
	}

	/** Runs every request through the router, one at a time on the data; each connection is closed after its answer. */
	private static final class Dispatcher implements HttpHandler {
		private final SiteData data;
		private final Router router;

		Dispatcher(SiteData data, Router router) {
			this.data = data;
			this.router = router;
		}

		public void handle(HttpExchange ex) throws IOException {
			Res res;
			try {
				Req q = new Req(ex);
				synchronized (data) {
					res = router.handle(q);
				}
			} catch (Exception e) {
				e.printStackTrace();
				res = Res.text(500, "text/plain", "site stand-in: " + e);
			}
			for (String[] h : res.headers) ex.getResponseHeaders().add(h[0], h[1]);
			if (ex.getResponseHeaders().getFirst("Connection") == null) ex.getResponseHeaders().set("Connection", "close");
			boolean head = ex.getRequestMethod().equals("HEAD");
			ex.sendResponseHeaders(res.status, head || res.body.length == 0 ? -1 : res.body.length);
			OutputStream out = ex.getResponseBody();
			if (!head) out.write(res.body);
			out.close();
		}
	}
}
