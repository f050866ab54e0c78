import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the online score service, which can't be had here. The game reaches it through the
 * JVM's proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the address in
 * ScoreSubmitter stays as it is. It keeps the uploaded scores in memory and answers as
 * ScoreSubmitter parses: a three-digit result code (0 for success), a space, then the message.
 *
 * Start: java stubs/ScoreServer.java PORT
 */
public final class ScoreServer {

	/** One uploaded score. */
	private static final class Entry {
		final String name;
		final int score;
		final String text;

		Entry(String name, int score, String text) {
			this.name = name;
			this.score = score;
			this.text = text;
		}
	}

	/** The lists, by mode, best score first. */
	private static final Map<Integer, List<Entry>> lists = new HashMap<Integer, List<Entry>>();

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", ScoreServer::handle);
		server.start();
		System.out.println("score service stand-in on port " + args[0]);
	}

	private static void handle(HttpExchange exchange) throws java.io.IOException {
		String answer;
		try {
			answer = "000 " + answer(form(exchange.getRequestBody()));
		} catch (Exception e) {
			answer = "001 CANNOT SERVE " + e.getMessage();
		}
		byte[] body = answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Serves a list or an upload request; throws for anything else. */
	private static synchronized String answer(Map<String, String> form) {
		String req = form.get("req");
		List<Entry> list = lists.computeIfAbsent(Integer.valueOf(form.get("mode")), k -> new ArrayList<Entry>());
		if ("list".equals(req)) {
			int last = Math.min(Integer.parseInt(form.get("last")), list.size());
			StringBuilder text = new StringBuilder();
			for (int i = Integer.parseInt(form.get("first")); i < last; i++) {
				text.append(list.get(i).text).append(';').append(list.get(i).name).append(';');
			}
			return text.toString();
		}
		if ("upload".equals(req)) {
			Entry entry = new Entry(form.get("name"), Integer.parseInt(form.get("score")), form.get("text"));
			int at = 0;
			while (at < list.size() && list.get(at).score >= entry.score) {
				at++;
			}
			list.add(at, entry);
			return "SCORE SAVED";
		}
		throw new IllegalArgumentException("REQUEST " + req);
	}

	private static Map<String, String> form(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : bytes.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}
}
