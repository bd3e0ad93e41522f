/*
 * Stand-in for Twitter's OAuth and status service and for Facebook's login dialog and feed, which
 * are sign-in services that cannot be reached from here. Twitter: request token, authenticate
 * (redirects to the callback with a verifier), access token and statuses/update.json, at the
 * addresses twitter4j reads from its system properties (see twitterProperties). Facebook:
 * /dialog/oauth (redirects to the callback with a token) and /me/feed, at the facebook.dialogURL
 * and facebook.graphURL settings. Posts are kept in the lists tweets and feed; as on Twitter, a
 * status already posted is refused as a duplicate.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Runs one loopback HTTP server on a free port whose single handler plays both sign-in flows: a
 * request token must pass through authenticate before access_token accepts its verifier, and posts
 * need a token given out earlier. Unlike Twitter and Facebook, no OAuth signature, consumer key,
 * app id or user consent is checked, only the token strings are compared, and the dialog hands a
 * token to any redirect_uri.
 */
public class OAuthStandIns {
	private final HttpServer server;
	/** Request token to callback, request token to verifier, and the access tokens given out. */
	private final Map<String, String> callbacks = new HashMap<String, String>();
	private final Map<String, String> verifiers = new HashMap<String, String>();
	private final List<String> accessTokens = new ArrayList<String>();
	public final List<String> tweets = new ArrayList<String>();
	public final List<String> feed = new ArrayList<String>();

	public OAuthStandIns() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (RuntimeException e) {
				reply(exchange, 500, e.toString());
			}
		});
		server.start();
	}

	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Points twitter4j and FacebookShare at this server. */
	public void install() {
		System.setProperty("twitter4j.restBaseURL", base() + "/1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", base() + "/oauth/request_token");
		System.setProperty("twitter4j.oauth.accessTokenURL", base() + "/oauth/access_token");
		System.setProperty("twitter4j.oauth.authenticationURL", base() + "/oauth/authenticate");
		System.setProperty("facebook.dialogURL", base());
		System.setProperty("facebook.graphURL", base());
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> form(String text) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : text.split("[&,]\\s*")) {
			String[] kv = pair.trim().split("=", 2);
			if (kv.length == 2) {
				values.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1].replace("\"", ""), "UTF-8"));
			}
		}
		return values;
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, String> params = form(query == null ? "" : query);
		params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")));
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null) {
			params.putAll(form(authorization.replaceFirst("^OAuth ", "")));
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		switch (path) {
		case "/oauth/request_token":
			callbacks.put(token, params.get("oauth_callback"));
			reply(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=s" + token + "&oauth_callback_confirmed=true");
			break;
		case "/oauth/authenticate":
			String callback = callbacks.get(params.get("oauth_token"));
			if (callback == null) {
				reply(exchange, 401, "Unknown request token");
				break;
			}
			verifiers.put(params.get("oauth_token"), token);
			redirect(exchange, callback + "?oauth_token=" + params.get("oauth_token") + "&oauth_verifier=" + token);
			break;
		case "/oauth/access_token":
			String verifier = verifiers.remove(params.get("oauth_token"));
			if (verifier == null || !verifier.equals(params.get("oauth_verifier"))) {
				reply(exchange, 401, "Invalid verifier");
				break;
			}
			accessTokens.add(token);
			reply(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=s" + token + "&user_id=1&screen_name=caller");
			break;
		case "/1.1/statuses/update.json":
			if (!accessTokens.contains(params.get("oauth_token"))) {
				reply(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
				break;
			}
			if (tweets.contains(params.get("status"))) {
				reply(exchange, 403, "{\"errors\":[{\"code\":187,\"message\":\"Status is a duplicate.\"}]}");
				break;
			}
			tweets.add(params.get("status"));
			// Every accepted status gets the same fixed created_at and the text "posted" rather
			// than the status sent, unlike Twitter, which echoes the posted text and its real
			// time.
			String date = "Wed Dec 16 00:00:00 +0000 2026";
			reply(exchange, 200, "{\"created_at\":\"" + date + "\",\"id\":" + tweets.size() + ",\"id_str\":\"" + tweets.size()
					+ "\",\"text\":\"posted\",\"user\":{\"id\":1,\"name\":\"caller\",\"screen_name\":\"caller\",\"created_at\":\""
					+ date + "\"}}");
			break;
		case "/dialog/oauth":
			accessTokens.add(token);
			redirect(exchange, params.get("redirect_uri") + "#access_token=" + token + "&expires_in=3600");
			break;
		case "/me/feed":
			if (!accessTokens.contains(params.get("access_token"))) {
				reply(exchange, 400, "{\"error\":{\"message\":\"Invalid OAuth access token.\"}}");
				break;
			}
			feed.add(params.get("message"));
			reply(exchange, 200, "{\"id\":\"1_" + feed.size() + "\"}");
			break;
		default:
			reply(exchange, 404, "Not found");
		}
	}
}
