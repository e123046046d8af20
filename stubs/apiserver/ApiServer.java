package apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the app's backend (which can't be had here): a small HTTP server on 127.0.0.1 that
 * answers the app's API calls from data held in memory (see Backend; nothing is written to disk).
 *
 * Wire format: any path and any method; the parameters are the query string merged with an
 * urlencoded or multipart form body (the query wins on a clash); the call is chosen by the "action" parameter.
 * Files that file.create stored are served back at their URL, under /files/.
 * Every reply is {"count":n,"data":[...]}; an error reply has its status code, an X-Error header
 * with a short reason and an empty data array.
 *
 * The app finds it through the system property inevent.api = baseUrl(), e.g.
 * "http://127.0.0.1:8080/api/". Run alone from the project root (where Backend finds the seed):
 * mvn -q compile exec:java -Dexec.mainClass=apiserver.ApiServer [-Dexec.args=port]
 */
public class ApiServer {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Charset ISO = Charset.forName("ISO-8859-1");
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final HttpServer server;
	private final Backend backend;

	private ApiServer(HttpServer server, Backend backend) {
		this.server = server;
		this.backend = backend;
	}

	/**
	 * Starts a server with freshly seeded data; port 0 takes any free port.
	 */
	public static ApiServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		final ApiServer api = new ApiServer(server, Backend.load());
		api.backend.origin = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				api.answer(exchange);
			}
		});
		server.start();
		return api;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/**
	 * The value for the system property inevent.api.
	 */
	public String baseUrl() {
		return "http://127.0.0.1:" + port() + "/api/";
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * A copy of one table's rows (e.g. "devices"), for checking what the server holds.
	 */
	public JsonArray rows(String table) {
		return backend.rows(table);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		ApiServer api = start(port);
		System.out.println(api.baseUrl());
	}

	private void answer(HttpExchange exchange) throws IOException {
		if (exchange.getRequestURI().getPath().startsWith("/files/")) {
			serveFile(exchange);
			return;
		}
		int status = 200;
		String error = null;
		JsonArray data;
		try {
			data = backend.handle(params(exchange));
		} catch (Backend.Failure f) {
			status = f.status;
			error = f.getMessage();
			data = new JsonArray();
		} catch (RuntimeException e) {
			status = 500;
			error = e.getClass().getSimpleName() + ": " + e.getMessage();
			data = new JsonArray();
		}

		JsonObject body = new JsonObject();
		body.addProperty("count", data.size());
		body.add("data", data);
		byte[] bytes = GSON.toJson(body).getBytes(UTF8);

		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		if (error != null)
			exchange.getResponseHeaders().set("X-Error", error.replaceAll("[\\r\\n]+", " "));
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/**
	 * A file that file.create stored (or the seed holds), or 404.
	 */
	private void serveFile(HttpExchange exchange) throws IOException {
		JsonObject file = backend.file(exchange.getRequestURI().getPath());
		byte[] bytes = file == null ? new byte[0] : Base64.getDecoder().decode(file.get("data").getAsString());
		if (file != null)
			exchange.getResponseHeaders().set("Content-Type", file.get("type").getAsString());
		exchange.sendResponseHeaders(file == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/**
	 * Query string, then the form body's fields for names the query does not have. A multipart body's
	 * fields count as form fields; a file part's bytes are handed on as ISO-8859-1 text under its name.
	 */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		decodeForm(exchange.getRequestURI().getRawQuery(), params);

		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded"))
			decodeForm(new String(readAll(exchange.getRequestBody()), UTF8), params);
		else if (type != null && type.toLowerCase().startsWith("multipart/form-data") && type.contains("boundary="))
			decodeMultipart(readAll(exchange.getRequestBody()), type.substring(type.indexOf("boundary=") + 9), params);
		return params;
	}

	private static void decodeForm(String form, Map<String, String> into) throws UnsupportedEncodingException {
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			if (!into.containsKey(key))
				into.put(key, value);
		}
	}

	private static void decodeMultipart(byte[] body, String boundary, Map<String, String> into) {
		String text = new String(body, ISO);
		String delimiter = "--" + boundary.split(";")[0].replace("\"", "").trim();
		for (String part : text.split(Pattern.quote(delimiter))) {
			int end = part.indexOf("\r\n\r\n");
			if (end < 0)
				continue;
			String headers = part.substring(0, end);
			String content = part.substring(end + 4);
			if (content.endsWith("\r\n"))
				content = content.substring(0, content.length() - 2);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			if (!name.find() || into.containsKey(name.group(1)))
				continue;
			into.put(name.group(1), headers.contains("filename=") ? content : new String(content.getBytes(ISO), UTF8));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}
}
