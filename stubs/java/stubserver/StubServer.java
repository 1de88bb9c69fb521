// Stand-in for the app's HTTP API server and the outside servers it calls (Dianping, Google maps,
// the weather endpoint, the sign-in vendors' friend lists): a small in-memory replacement on
// 127.0.0.1:15097 (and :80, and :443 over https, for the URLs without a port), not the real service.
// The host names of the code reach it through -Djdk.net.hosts.file=stubs/hosts.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StubServer {
	public static final int PORT = 15097;
	private static HttpServer server, server80, server443;

	/**
	 * Starts the server once per class loader; later calls do nothing. Robolectric loads these classes
	 * anew for each kind of test set-up (graphics mode), and each loader has its own Store: a server
	 * that another loader started is stopped, so that the data that this loader's tests set up is served.
	 */
	public static synchronized void start() throws IOException {
		Object running = System.getProperties().get("stubserver.servers");
		if (server != null && running instanceof HttpServer[] && ((HttpServer[]) running)[0] == server) return;
		stop();
		synchronized (Store.class) { Store.reset(); }
		try {
			server = bind(PORT, 20);
		} catch (BindException e) {
			// another process (a build beside this one) runs the stand-in already: use that one
			if (((java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + PORT + "/terms").openConnection()).getResponseCode() != 200) throw e;
			System.err.println("stubserver: using the stand-in already running on port " + PORT);
			return;
		}
		try {
			server80 = bind(80, 4); // the Dianping and Google URLs carry no port
		} catch (IOException e) {
			System.err.println("stubserver: port 80 not available (" + e + "); outside servers only on " + PORT);
		}
		try {
			server443 = bind(443, 4); // the sign-in vendors' friend lists (https, no port)
		} catch (IOException e) {
			System.err.println("stubserver: port 443 not available (" + e + "); the vendors' friend lists only on " + PORT);
		}
		System.getProperties().put("stubserver.servers", new HttpServer[] { server, server80, server443 });
	}

	/** Stops the running server, whichever class loader started it. */
	public static synchronized void stop() {
		Object running = System.getProperties().remove("stubserver.servers");
		if (running instanceof HttpServer[])
			for (HttpServer s : (HttpServer[]) running) if (s != null) s.stop(0);
		server = server80 = server443 = null;
	}

	/** The data of the server (places of the Dianping stand-in, app releases) for tests and set-up. */
	public static Store store() {
		return Store.INSTANCE;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("API server stand-in on http://127.0.0.1:" + PORT + (server80 != null ? " and :80" : "") + ", files in " + Store.dir + "; Ctrl-C stops it");
		Thread.currentThread().join();
	}

	private static HttpServer bind(int port, int tries) throws IOException {
		for (int i = 1; ; i++) {
			try {
				HttpServer s = port == 443 ? HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50)
						: HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
				if (s instanceof HttpsServer) ((HttpsServer) s).setHttpsConfigurator(new HttpsConfigurator(tls()));
				s.createContext("/", StubServer::handle);
				s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stubserver"); t.setDaemon(true); return t; }));
				s.start();
				return s;
			} catch (BindException e) {
				if (i >= tries) throw e;
				try { Thread.sleep(250); } catch (InterruptedException x) { throw e; }
			}
		}
	}

	/** TLS with the certificate of stubs/vendors.p12 (made with keytool, for the vendors' host names), which tests trust. */
	private static SSLContext tls() throws IOException {
		char[] pass = "stubserver".toCharArray();
		try (InputStream in = new FileInputStream("stubs/vendors.p12")) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, pass);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, pass);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
			return tls;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** A refused request: status 200 answers {result: 1, message}, other statuses go out as they are. */
	static final class Fail extends RuntimeException {
		final int status;
		Fail(int status, String message) { super(message); this.status = status; }
	}

	/** A body that is not JSON: a stored file, a picture or a web page. */
	static final class Raw {
		final int status; final String type; final byte[] bytes;
		Raw(int status, String type, byte[] bytes) { this.status = status; this.type = type; this.bytes = bytes; }
	}

	/** One request: its path, query and form fields, file parts and the signed-in user (null for a guest). */
	static final class Req {
		String method, path, body, agent;
		final Map<String, List<String>> params = new HashMap<>();
		final Map<String, byte[]> files = new HashMap<>();
		Store.User viewer;

		String p(String k) { List<String> v = params.get(k); return v == null || v.isEmpty() ? null : v.get(0); }
		String p(String k, String def) { String v = p(k); return v == null ? def : v; }
		boolean has(String k) { return !p(k, "").isEmpty(); }
		double d(String k, double def) {
			try { return has(k) ? Double.parseDouble(p(k).trim()) : def; } catch (NumberFormatException e) { return def; }
		}
		int i(String k, int def) { return (int) d(k, def); }
		/** Values given as a list (k[] repeated) or comma-separated. */
		List<String> list(String k) {
			List<String> out = new ArrayList<>();
			for (String v : params.getOrDefault(k, List.of())) for (String s : v.split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
			return out;
		}
		Store.User user() {
			if (viewer == null) throw new Fail(401, "sign in first");
			return viewer;
		}
	}

	interface Handler { Object handle(Req r, Matcher m) throws Exception; }

	private static final List<Object[]> routes = new ArrayList<>();

	static void route(String method, String path, Handler h) { routes.add(new Object[] { method, Pattern.compile(path), h }); }

	static {
		Api.register();
		Outside.register();
	}

	private static void handle(HttpExchange ex) throws IOException {
		Object out = null;
		try {
			Req r = read(ex);
			synchronized (Store.class) {
				Object[] rt = null;
				Matcher m = null;
				for (Object[] x : routes) {
					m = ((Pattern) x[1]).matcher(r.path);
					if (m.matches() && (x[0].equals(r.method) || x[0].equals("*"))) { rt = x; break; }
				}
				if (rt == null) throw new Fail(404, "no route " + r.method + " " + r.path);
				out = ((Handler) rt[2]).handle(r, m);
			}
		} catch (Fail f) {
			JSONObject o = Store.obj("result", f.status == 200 ? 1 : f.status, "message", f.getMessage());
			out = f.status == 200 ? o : new Raw(f.status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
			if (f.status == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"vida\"");
		} catch (Exception e) {
			e.printStackTrace();
			out = new Raw(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		try (ex) {
			if (out == null) {
				ex.sendResponseHeaders(204, -1); // an empty page: nothing more
				return;
			}
			Raw raw = out instanceof Raw ? (Raw) out : new Raw(200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
			ex.getResponseHeaders().set("Content-Type", raw.type);
			ex.sendResponseHeaders(raw.status, raw.bytes.length == 0 ? -1 : raw.bytes.length);
			try (OutputStream os = ex.getResponseBody()) { os.write(raw.bytes); }
		}
	}

	private static Req read(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.method = ex.getRequestMethod();
		r.path = ex.getRequestURI().getRawPath();
		form(r, ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		r.body = new String(body, StandardCharsets.UTF_8);
		r.agent = ex.getRequestHeaders().getFirst("User-agent");
		if (type != null && type.toLowerCase().startsWith("multipart/")) multipart(r, body, ("--" + type.substring(type.indexOf("boundary=") + 9).trim()).getBytes(StandardCharsets.ISO_8859_1));
		else if (type == null || !type.contains("json")) form(r, r.body);
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("Basic ")) {
			try { // token:secret, in standard or URL-safe Base64
				String cred = new String(Base64.getMimeDecoder().decode(auth.substring(6).trim().replace('-', '+').replace('_', '/')), StandardCharsets.UTF_8);
				synchronized (Store.class) {
					for (Store.User u : Store.users.values()) if (cred.equals(u.token + ":" + u.secret)) r.viewer = u;
				}
			} catch (IllegalArgumentException e) { }
		}
		return r;
	}

	private static void form(Req r, String s) {
		if (s != null) for (String kv : s.split("&")) {
			int e = kv.indexOf('=');
			if (!kv.isEmpty()) r.params.computeIfAbsent(dec(e < 0 ? kv : kv.substring(0, e)), k -> new ArrayList<>()).add(e < 0 ? "" : dec(kv.substring(e + 1)));
		}
	}

	private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

	private static void multipart(Req r, byte[] b, byte[] delim) {
		for (int pos = find(b, delim, 0), next; pos >= 0 && pos + delim.length + 1 < b.length && b[pos + delim.length] != '-'; pos = next) {
			int head = find(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
			next = find(b, delim, pos + delim.length);
			if (head < 0 || next < 0) return;
			String h = new String(b, pos, head - pos, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(b, head + 4, Math.max(head + 4, next - 2));
			Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(h);
			if (!name.find()) continue;
			if (h.contains("filename=\"")) r.files.put(name.group(1), data);
			else r.params.computeIfAbsent(name.group(1), k -> new ArrayList<>()).add(new String(data, StandardCharsets.UTF_8));
		}
	}

	private static int find(byte[] b, byte[] pat, int from) {
		outer:
		for (int i = from; i <= b.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++) if (b[i + j] != pat[j]) continue outer;
			return i;
		}
		return -1;
	}
}
