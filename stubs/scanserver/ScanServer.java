/*
 * Stand-in for the scan server, which can't be had here. It listens on loopback only and answers
 * the two actions that SubmitServerTask posts as the URL-encoded form "act=...&auth=...&data=...":
 * act=1, a heartbeat, gets {"status":"OK","msg":...} with the message it was started with;
 * act=2 takes each scan of the JSON array of {"barc","time"} in data and answers
 * [{"barc":...,"state":"OK"}, ...], one entry per scan taken. Anything else gets status 400.
 * Start: ScanServer PORT [MESSAGE]
 */
package scanserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanServer {
	private final HttpServer server;
	private final String message;
	/** The data of each act=2 request whose scans were taken, in the order they came. */
	public final List<String> batches = Collections.synchronizedList(new ArrayList<String>());

	public ScanServer(int port, String message) throws IOException {
		this.message = message;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> form = new HashMap<>();
		for (String field : body.split("&")) {
			int eq = field.indexOf('=');
			if (eq > 0) form.put(field.substring(0, eq), URLDecoder.decode(field.substring(eq + 1), "UTF-8"));
		}
		int code = 200;
		String reply;
		try {
			String auth = form.get("auth");
			String data = form.getOrDefault("data", "");
			if ("1".equals(form.get("act"))) {
				JSONObject beat = new JSONObject(data);
				System.out.println("heartbeat auth=" + auth + " time=" + beat.optString("time")
						+ " version=" + beat.optString("version"));
				reply = new JSONObject().put("status", "OK").put("msg", message).toString();
			} else if ("2".equals(form.get("act"))) {
				JSONArray scans = new JSONArray(data);
				JSONArray taken = new JSONArray();
				for (int i = 0; i < scans.length(); i++) {
					JSONObject scan = scans.getJSONObject(i);
					String barc = scan.getString("barc");
					System.out.println("scan " + barc + " auth=" + auth + " time=" + scan.getString("time"));
					taken.put(new JSONObject().put("barc", barc).put("state", "OK"));
				}
				batches.add(data);
				reply = taken.toString();
			} else {
				code = 400;
				reply = "unknown act";
			}
		} catch (JSONException e) {
			code = 400;
			reply = "bad data: " + e.getMessage();
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	public static void main(String[] args) throws IOException {
		ScanServer server = new ScanServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "");
		System.out.println("scan server stand-in at " + server.getUrl());
	}
}
