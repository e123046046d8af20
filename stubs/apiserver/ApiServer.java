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
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the app's backend (which can't be had here): a small HTTP server on 127.0.0.1 that
 * answers the app's API calls from data held in memory (see Backend; nothing is written to disk).
 *
 * Wire format: any path and any method; the parameters are the query string merged with an
 * urlencoded or multipart form body (the query wins on a clash); the call is chosen by the "action" parameter.
 * Every reply is {"count":n,"data":[...]}; an error reply has its status code, an X-Error header
 * with a short reason and an empty data array.
 *
 * The app finds it through the system property inevent.api = baseUrl(), e.g.
 * "http://127.0.0.1:8080/api/". Run alone from the project root (where Backend finds the seed):
 * mvn -q compile exec:java -Dexec.mainClass=apiserver.ApiServer [-Dexec.args=port]
 */
public class ApiServer {

	private static final Charset UTF8 = Charset.forName("UTF-8");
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
	 * Query string, then the form body's fields for names the query does not have.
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

	/**
	 * Each part's name gets its content: text as UTF-8, a file part (one with a filename) byte for byte as ISO-8859-1.
	 */
	private static void decodeMultipart(byte[] body, String boundary, Map<String, String> into) {
		Charset latin1 = Charset.forName("ISO-8859-1");
		for (String part : new String(body, latin1).split(java.util.regex.Pattern.quote("--" + boundary.replace("\"", "")))) {
			int end = part.indexOf("\r\n\r\n");
			if (end < 0)
				continue;
			String headers = part.substring(0, end);
			String content = part.substring(end + 4, Math.max(end + 4, part.length() - 2));
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			if (name.find() && !into.containsKey(name.group(1)))
				into.put(name.group(1), headers.contains("filename=") ? content : new String(content.getBytes(latin1), UTF8));
		}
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
