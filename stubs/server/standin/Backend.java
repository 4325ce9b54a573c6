/*
 * Stand-in for the app's backend server, which cannot be had here. A small HTTPS server on this
 * machine that does the work of the calls the app makes in memory, from the data files beside it.
 * The app reaches it through the setting yifangdong.server. The first
 * path segment (/app, /yifangdong, /service, /api) is ignored, as all the app's hosts are this one.
 * Its certificate is the JVM's key store (javax.net.ssl.keyStore), for the name localhost.
 * Run alone: java standin.Backend [port]; the tests start it in-process.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class Backend {

	final ObjectMapper json = new ObjectMapper();
	final HttpServer server;
	final File dataDir;
	public final Files files = new Files();
	public final Accounts accounts = new Accounts(files);
	public final Houses houses;

	/** The version the update check offers; a test or the operator sets it. */
	public int versionCode = 1;
	public int versionForce = 0;
	public String versionText = "";
	/** The file served as the app's apk. */
	public File apk = new File("target/resources.ap_");

	public Backend(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		houses = new Houses(new File(dataDir, "houses.json"), accounts, files);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		try {
			https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		server = https;
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "https://localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 30013;
		Backend backend = new Backend(port, new File(args.length > 1 ? args[1] : "stubs/server"));
		System.out.println("backend stand-in at " + backend.url());
	}

	/** One request: the call's path without its first segment, its parameters and its body. */
	static class Call {
		final HttpExchange exchange;
		final String path;
		final Map<String, String> params = new HashMap<>();
		final byte[] body;

		Call(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			String p = exchange.getRequestURI().getPath();
			int slash = p.indexOf('/', 1);
			path = slash < 0 ? "" : p.substring(slash + 1);
			body = readAll(exchange.getRequestBody());
			parseForm(exchange.getRequestURI().getRawQuery());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded"))
				parseForm(new String(body, StandardCharsets.UTF_8));
		}

		private void parseForm(String form) throws IOException {
			if (form == null || form.isEmpty())
				return;
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}

		String param(String name) {
			return params.get(name);
		}

		int intParam(String name) {
			String v = params.get(name);
			return v == null || v.isEmpty() ? 0 : Integer.parseInt(v);
		}

		/** The JSON body as maps and lists. */
		@SuppressWarnings("unchecked")
		Map<String, Object> json() throws IOException {
			return new ObjectMapper().readValue(body, Map.class);
		}

		String cookie(String name) {
			String header = exchange.getRequestHeaders().getFirst("Cookie");
			if (header != null)
				for (String c : header.split(";\\s*"))
					if (c.startsWith(name + "="))
						return c.substring(name.length() + 1);
			return null;
		}

		void setCookie(String name, String value) {
			exchange.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/");
		}

		/** The parts of a multipart/form-data body, by field name; text fields also go to params. */
		Map<String, byte[]> parts() {
			Map<String, byte[]> parts = new HashMap<>();
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type == null || !type.startsWith("multipart/form-data"))
				return parts;
			byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", ""))
					.getBytes(StandardCharsets.ISO_8859_1);
			int at = indexOf(body, boundary, 0);
			while (at >= 0) {
				int headStart = at + boundary.length + 2;
				int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
				int next = indexOf(body, boundary, headStart);
				if (headEnd < 0 || next < 0)
					break;
				String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
				int n = head.indexOf("name=\"") + 6;
				String name = head.substring(n, head.indexOf('"', n));
				byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
				parts.put(name, content);
				if (!head.contains("filename="))
					params.put(name, new String(content, StandardCharsets.UTF_8));
				at = next;
			}
			return parts;
		}

		String host() {
			return exchange.getRequestHeaders().getFirst("Host");
		}
	}

	static int indexOf(byte[] data, byte[] what, int from) {
		outer: for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	void handle(HttpExchange exchange) throws IOException {
		try {
			Call call = new Call(exchange);
			Object reply = answer(call);
			if (reply == null) {
				send(exchange, 404, "text/plain", ("no such call: " + call.path).getBytes(StandardCharsets.UTF_8));
			} else if (call.path.endsWith(".html")) {
				send(exchange, 200, "text/html;charset=UTF-8", (byte[]) reply);
			} else if (reply instanceof byte[]) {
				send(exchange, 200, "application/octet-stream", (byte[]) reply);
			} else {
				byte[] text = reply instanceof String ? ((String) reply).getBytes(StandardCharsets.UTF_8)
						: json.writeValueAsBytes(reply);
				send(exchange, 200, "application/json;charset=UTF-8", text);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The reply to a call: a bean (sent as JSON), a JSON text, bytes, or null when there is no such call. */
	Object answer(Call call) throws IOException {
		switch (call.path) {
		case "services/util/utilsvr/getgroups":
			return new String(java.nio.file.Files.readAllBytes(new File(dataDir, "groups.json").toPath()), StandardCharsets.UTF_8);
		case "services/auth/authsvr/update":
			return update(call);
		case "download/app.apk":
			return java.nio.file.Files.readAllBytes(apk.toPath());
		case "policy.html":
			return java.nio.file.Files.readAllBytes(new File(dataDir, call.path).toPath());
		default:
			Object reply = files.answer(call);
			if (reply == null)
				reply = houses.answer(call);
			return reply != null ? reply : accounts.answer(call);
		}
	}

	static Map<String, Object> result(boolean ok) {
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("action", 0);
		result.put("result", ok);
		return map("mResult", result);
	}

	static Map<String, Object> fault(String code, String message) {
		Map<String, Object> fault = new LinkedHashMap<>();
		fault.put("Code", code);
		fault.put("ErrorMsg", message);
		return map("Fault", fault);
	}

	/** The time now, as the app's dates are written. */
	static String now() {
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
	}

	static Map<String, Object> map(String key, Object value) {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put(key, value);
		return map;
	}

	/** The version check: HttpUtils' envelope, whose data is the AppVersion, with the apk's URL here. */
	private Object update(Call call) {
		Map<String, Object> version = new LinkedHashMap<>();
		version.put("code", versionCode);
		version.put("isforce", versionForce);
		version.put("text", versionText);
		version.put("length", apk.length());
		Map<String, Object> file = new LinkedHashMap<>();
		file.put("url", "https://" + call.host() + "/app/download/app.apk");
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("version", version);
		data.put("file", file);
		Map<String, Object> envelope = new LinkedHashMap<>();
		envelope.put("code", 0);
		envelope.put("text", "");
		envelope.put("data", data);
		return envelope;
	}
}
