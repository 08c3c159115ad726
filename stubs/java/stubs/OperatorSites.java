/*
 * Stand-in for the operators' account sites that the balance methods' links name, and the host
 * of the optimizer server (see OptimizerServer). It is not those sites: it serves, on 127.0.0.1,
 * http on 80 and 8080 and https on 443 with its own certificate (sites.p12), and keeps its
 * accounts in accounts.tsv and one balance page shape per site in sites.tsv. stubs/hosts and the
 * certificate as trust store point the JVM's name lookups and TLS at it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import meltetra.crypto.Code;
import meltetra.crypto.Utl;

public final class OperatorSites implements HttpHandler {
	static final File DIR = new File("stubs");
	static final String LOGIN_PAGE = "<html><body><form name=\"login\" action=\"\" method=\"post\">\n"
			+ "<input type=\"hidden\" name=\"lt\" value=\"1\">\n"
			+ "<input type=\"text\" name=\"login\" value=\"\">\n"
			+ "<input type=\"password\" name=\"password\" value=\"\">\n"
			+ "</form></body></html>";
	static boolean started = false;

	/** site, hosts, coded password field:sequence field (or -), part of the request (or -), page */
	final List<String[]> pages = read("sites.tsv");
	/** site, login, password, balance */
	final List<String[]> accounts = read("accounts.tsv");
	/** session cookie value to its account */
	final Map<String, String[]> sessions = new ConcurrentHashMap<String, String[]>();

	/** Starts the servers once for this JVM. */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		OperatorSites sites = new OperatorSites();
		for (int port : new int[] { 80, 8080 }) {
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			serve(http, sites);
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(new File(DIR, "sites.p12")), "changeit".toCharArray());
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		serve(https, sites);
		started = true;
	}

	static void serve(HttpServer server, OperatorSites sites) {
		server.createContext("/", sites);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	static List<String[]> read(String name) {
		List<String[]> rows = new ArrayList<String[]>();
		try {
			for (String line : Files.readAllLines(new File(DIR, name).toPath(), StandardCharsets.UTF_8)) {
				if (line.length() > 0 && !line.startsWith("#")) {
					rows.add(line.split("\t"));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return rows;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		String uri = exchange.getRequestURI().toString();
		if (OptimizerServer.handle(exchange, exchange.getRequestURI().getPath())) {
			return;
		}
		List<String[]> params = new ArrayList<String[]>();
		parse(exchange.getRequestURI().getRawQuery(), params);
		parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);

		String[] page = null;
		for (String[] line : pages) {
			if (("," + line[1] + ",").contains("," + host + ",") && (line[3].equals("-") || uri.contains(line[3]))) {
				page = line;
				break;
			}
		}
		if (page == null) {
			reply(exchange, 404, "text/plain", "no such site".getBytes(StandardCharsets.UTF_8));
			return;
		}
		// The optimizer's actions name the site whose accounts they ask.
		String site = page[0].equals("optimizer") ? value(params, "site") : page[0];
		String session = null;
		String[] account = login(site, page[2], params);
		if (account != null) {
			session = UUID.randomUUID().toString().replace("-", "");
			sessions.put(session, account);
			exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
		} else {
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			if (cookie != null && cookie.matches(".*session=\\w+.*")) {
				session = cookie.replaceFirst(".*session=(\\w+).*", "$1");
				account = sessions.get(session);
			}
		}
		if (account == null || !account[0].equals(site)) {
			reply(exchange, 200, "text/html; charset=utf-8", LOGIN_PAGE.getBytes(StandardCharsets.UTF_8));
			return;
		}
		String balance = account[3];
		String[] parts = (balance + ".").split("\\.");
		String body = page[4].replace("{balance}", balance)
				.replace("{rub}", parts[0])
				.replace("{kop}", (parts.length > 1 ? parts[1] + "00" : "00").substring(0, 2))
				.replace("{crc}", session.substring(0, 16))
				.replace("{date}", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()));
		reply(exchange, 200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The account of the site whose login and password the request carries among its values. With
	 * a coded field ("pass:par"), that field must hold the password as meltetra.crypto.Code codes
	 * it with the sequence in the other field.
	 */
	String[] login(String site, String coded, List<String[]> params) {
		List<String> values = new ArrayList<String>();
		for (String[] p : params) {
			values.add(p[1]);
		}
		for (String[] account : accounts) {
			if (!account[0].equals(site) || !values.contains(account[1])) {
				continue;
			}
			if (coded.equals("-") ? values.contains(account[2]) : codedMatches(account[2], coded.split(":"), params)) {
				return account;
			}
		}
		return null;
	}

	static boolean codedMatches(String password, String[] fields, List<String[]> params) {
		String given = value(params, fields[0]);
		String sequence = value(params, fields[1]);
		return given != null && sequence != null
				&& given.equals(Code.Code(password.toCharArray(), Utl.ParseHexToChar(sequence)));
	}

	static String value(List<String[]> params, String name) {
		for (String[] p : params) {
			if (p[0].equals(name)) {
				return p[1];
			}
		}
		return null;
	}

	static void parse(String encoded, List<String[]> params) {
		if (encoded == null || encoded.length() == 0) {
			return;
		}
		for (String pair : encoded.split("&")) {
			int i = pair.indexOf('=');
			String name = i < 0 ? pair : pair.substring(0, i);
			String value = i < 0 ? "" : pair.substring(i + 1);
			params.add(new String[] { URLDecoder.decode(name, StandardCharsets.UTF_8),
					URLDecoder.decode(value, StandardCharsets.UTF_8) });
		}
	}

	static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
