/*
 * A small stand-in for the app's server, written for this project so that runs and tests have a
 * server on this machine. It is not the real server. It serves the three requests the app makes:
 *   php/services/l_h_ed.php?params=...  an event (ServerQueryTask, the main screen's ServerReporter):
 *                                       recorded, answered "OK";
 *   php/services/p_f_ed.php?params=...  a report (ReportSender): recorded; a "Parked" report (type)
 *                                       is answered Parked_<active>_<frequency>_<distance> and a
 *                                       keep-alive (task keepAlive) KeepAlive_<a>_<b>_<c>_<d>_<e>, both
 *                                       from the settings file (read at each request), others "OK";
 *   php/services/d_p.php?params=...     the parking history of a user: a count, then the "Parked"
 *                                       reports recorded for that user, "&"-separated, each
 *                                       "lat,lon,Parked,clientTime" (microdegrees).
 * The params value is the app's ParamEncoder encoding (URL-safe Base64 of the UTF-8 query,
 * without padding); it is decoded here on its own.
 * Standalone: java appserver.AppServer [port] [settings file], default 8080 and
 * stubs/appserver/server.properties; each recorded request is printed.
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class AppServer {
	private static final String PATH = "/php/services/";

	private final HttpServer server;
	private final File settings;
	private final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private boolean verbose;

	private AppServer(HttpServer server, File settings) {
		this.server = server;
		this.settings = settings;
	}

	public static AppServer start(int port, File settings) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		final AppServer app = new AppServer(http, settings);
		http.createContext(PATH, exchange -> app.handle(exchange));
		http.start();
		return app;
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public List<Map<String, String>> events() {
		synchronized (events) {
			return new ArrayList<Map<String, String>>(events);
		}
	}

	public List<Map<String, String>> reports() {
		synchronized (reports) {
			return new ArrayList<Map<String, String>>(reports);
		}
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(PATH.length());
		Map<String, String> params = decode(exchange.getRequestURI().getRawQuery());
		String reply;
		int status = 200;
		if (name.equals("l_h_ed.php")) {
			record("event", events, params);
			reply = "OK";
		} else if (name.equals("p_f_ed.php")) {
			record("report", reports, params);
			try {
				reply = replyTo(params);
			} catch (IOException e) {
				System.err.println("app server: settings " + settings + ": " + e);
				reply = "OK";
			}
		} else if (name.equals("d_p.php")) {
			reply = history(params.get("user"));
		} else {
			status = 404;
			reply = "";
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private void record(String kind, List<Map<String, String>> list, Map<String, String> params) {
		list.add(params);
		if (verbose)
			System.out.println(kind + " " + params);
	}

	/** The params value of the query, decoded: URL-safe Base64 of "k1=v1&k2=v2...". */
	static Map<String, String> decode(String rawQuery) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (rawQuery == null)
			return result;
		String value = null;
		for (String part : rawQuery.split("&")) {
			if (part.startsWith("params="))
				value = part.substring("params=".length());
		}
		if (value == null)
			return result;
		String query;
		try {
			query = new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			result.put("undecodable", value);
			return result;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				result.put(pair.substring(0, eq), pair.substring(eq + 1));
			else if (pair.length() > 0)
				result.put(pair, "");
		}
		return result;
	}

	private String replyTo(Map<String, String> params) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(settings)) {
			p.load(in);
		}
		String[] keys;
		String reply;
		if ("Parked".equals(params.get("type"))) {
			reply = "Parked";
			keys = new String[] {"parked.active", "parked.frequency", "parked.distance"};
		} else if ("keepAlive".equals(params.get("task"))) {
			reply = "KeepAlive";
			keys = new String[] {"keepalive.reportInterval", "keepalive.chargerReportInterval",
					"keepalive.reportPeriod", "keepalive.reportSampleTime", "keepalive.reportMinInterval"};
		} else {
			return "OK";
		}
		for (String key : keys) {
			String v = p.getProperty(key);
			if (v == null)
				return "OK";
			reply += "_" + v.trim();
		}
		return reply;
	}

	private String history(String user) {
		List<String> tuples = new ArrayList<String>();
		for (Map<String, String> r : reports()) {
			if ("Parked".equals(r.get("type")) && r.get("user") != null && r.get("user").equals(user)) {
				String t = r.get("lat") + "," + r.get("long") + ",Parked";
				if (r.get("clientTime") != null)
					t += "," + r.get("clientTime");
				tuples.add(t);
			}
		}
		StringBuilder sb = new StringBuilder(String.valueOf(tuples.size()));
		for (String t : tuples)
			sb.append('&').append(t);
		return sb.toString();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File settings = new File(args.length > 1 ? args[1] : "stubs/appserver/server.properties");
		AppServer app = start(port, settings);
		app.verbose = true;
		System.out.println("app server at " + app.baseUrl() + " settings " + settings.getPath());
	}
}
