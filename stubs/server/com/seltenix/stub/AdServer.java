/*
 * Stand-in for the ad servers that the push ad and the publisher call (they can't be had here):
 * one small HTTP server on 127.0.0.1:8001. The code's host names reach it through stubs/hosts.
 * It holds a small list of pages, answers from it and from the request, and counts the displays
 * and clicks reported for each page.
 */
package com.seltenix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class AdServer implements AutoCloseable {

	public static final int PORT = 8001;

	/** The ids of the pages it serves. */
	public final List<String> pages = new CopyOnWriteArrayList<>(List.of("1001", "1002"));
	public final Map<String, Integer> displays = new ConcurrentHashMap<>();
	public final Map<String, Integer> clicks = new ConcurrentHashMap<>();

	/** The turn of each kind of request, push or publisher, in the list of pages. */
	private final Map<String, AtomicInteger> turns = new ConcurrentHashMap<>();
	private final HttpServer server;

	public AdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	public static String downloadUrl(String pageId) {
		return "http://download.publisher.example/" + pageId + ".apk";
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
		Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String name = path.substring(path.lastIndexOf('/') + 1);
		int status = 200;
		String body;
		if (path.equals("/adpush/replace")) {
			body = base + "/push";
		} else if (path.equals("/push/applied") || path.equals("/publish/request.rpy")) {
			String id = pick(path, form);
			if (path.startsWith("/push/")) {
				body = id == null ? "{\"result\":1}" : "{\"result\":0,\"loadurl\":\"" + base + "/push/page/" + id
					+ "\",\"linkurl\":\"" + base + "/link/" + id + "\",\"pageid\":\"" + id + "\"}";
			} else {
				body = "{\"tag\":[\"request\"],\"result\":" + (id == null ? "1}" : "0,\"pageid\":\"" + id
					+ "\",\"url\":\"" + downloadUrl(id) + "\"}");
			}
		} else if (exchange.getRequestMethod().equals("POST") && (path.startsWith("/push/") || path.startsWith("/publish/"))) {
			String tag = name.replace(".rpy", "");
			boolean known = has(form, "userid") && has(form, "appkey") && pages.contains(form.get("pageid"));
			if (known && !tag.equals("respone")) {
				(tag.equals("display") ? displays : clicks).merge(form.get("pageid"), 1, Integer::sum);
			}
			body = path.startsWith("/push/") ? "{\"result\":" + (known ? 0 : 1) + "}"
				: "{\"tag\":[\"" + tag + "\"],\"result\":" + (known ? 0 : 1) + "}";
		} else if ((path.startsWith("/push/page/") || path.startsWith("/apps/")) && pages.contains(name)) {
			String link = path.startsWith("/apps/") ? downloadUrl(name) : base + "/link/" + name;
			body = "<html><body><a href=\"" + link + "\">Page " + name + "</a></body></html>";
		} else {
			status = 404;
			body = "not found";
		}
		System.out.println("AdServer: " + exchange.getRequestMethod() + " " + base + path + " " + form + " -> " + status + " " + body);
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The next page in turn for a request that names both the user and the app, else null. */
	private String pick(String path, Map<String, String> form) {
		if (!has(form, "userid") || !has(form, "appkey") || pages.isEmpty()) {
			return null;
		}
		int turn = turns.computeIfAbsent(path, key -> new AtomicInteger()).getAndIncrement();
		return pages.get(turn % pages.size());
	}

	private static boolean has(Map<String, String> form, String key) {
		String value = form.get(key);
		return value != null && !value.isEmpty();
	}

	private static Map<String, String> form(String body) {
		Map<String, String> form = new TreeMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}
}
