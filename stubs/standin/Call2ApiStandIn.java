/*
 * Stand-in for the Call2 API SOAP service (the real one cannot be reached from here). It answers
 * Call2API(Client_ID, Client_Pass, MethodName, XMLParameters) for the twelve methods in Methods.java
 * from its own state: accounts, call-backs (no real call is placed), rates from rates.csv,
 * promotions from promotions.csv and an outbox of the e-mails sent to friends (GET /outbox).
 * Start: java -cp target/classes standin.Call2ApiStandIn [port]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class Call2ApiStandIn {
	private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	static class Account {
		String number, password, currency, affiliateCode, dtmf;
		double balance;
		final List<Call> calls = new ArrayList<Call>();
	}

	static class Call {
		String ref, aNumber, bNumber;
		long started;
		String[] rate;
		/** Set when the call is first reported: it is counted as lasting until then. */
		Long seconds;
		double cost;
	}

	private final Map<String, Account> byUsername = new HashMap<String, Account>();
	private final Map<String, Account> byNumber = new HashMap<String, Account>();
	/** Destination, prefix, rate per minute, country code. */
	private final List<String[]> rates = read("rates.csv");
	private final List<String[]> promotions = read("promotions.csv");
	public final List<String> outbox = new ArrayList<String>();
	private final HttpServer server;
	private int sequence;

	public Call2ApiStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				if ("GET".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().equals("/outbox")) {
					answer(exchange, "text/plain", String.join("\n\n", outbox));
				} else {
					answer(exchange, "text/xml; charset=utf-8", envelope(handle(exchange.getRequestBody().readAllBytes())));
				}
			} catch (Exception e) {
				answer(exchange, "text/plain", "Bad request: " + e);
			}
		});
		server.start();
	}

	/** The address to give DataRequest through the call2.soapAddress setting. */
	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/call2api.svc";
	}

	public void stop() {
		server.stop(0);
	}

	private static List<String[]> read(String name) {
		List<String[]> rows = new ArrayList<String[]>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(Call2ApiStandIn.class.getResourceAsStream(name), "UTF-8"))) {
			for (String line; (line = in.readLine()) != null;) {
				if (!line.startsWith("#") && line.length() > 0) {
					rows.add(line.split(";"));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return rows;
	}

	private static void answer(HttpExchange exchange, String type, String text) throws IOException {
		byte[] body = text.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String envelope(String result) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + SOAP_ENV + "\"><s:Body>"
				+ "<Call2APIResponse xmlns=\"http://tempuri.org/\"><Call2APIResult>" + escape(result)
				+ "</Call2APIResult></Call2APIResponse></s:Body></s:Envelope>";
	}

	static String escape(String value) {
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The child elements' texts by name; as the service reads its parameters in order, a repeated one is not read. */
	private static Map<String, String> children(Element parent) {
		Map<String, String> values = new HashMap<String, String>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				values.putIfAbsent(node.getLocalName() != null ? node.getLocalName() : node.getNodeName(), node.getTextContent());
			}
		}
		return values;
	}

	private static Element parse(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		return document.getDocumentElement();
	}

	private synchronized String handle(byte[] request) throws Exception {
		Element body = (Element) parse(request).getElementsByTagNameNS(SOAP_ENV, "Body").item(0);
		Element call = null;
		for (Node node = body.getFirstChild(); call == null && node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				call = (Element) node;
			}
		}
		Map<String, String> soap = children(call);
		String method = soap.get("MethodName");
		String parameters = soap.get("XMLParameters");
		Map<String, String> p = parameters == null || parameters.length() == 0 ? new HashMap<String, String>()
				: children(parse(parameters.getBytes("UTF-8")));
		try {
			return result(method, true, "", method(method, p));
		} catch (Refusal refusal) {
			return result(method, false, refusal.getMessage(), "");
		}
	}

	private static class Refusal extends Exception {
		Refusal(String message) {
			super(message);
		}
	}

	private static String result(String method, boolean success, String message, String data) {
		return "<MethodResult><Key>" + escape(method) + "</Key><Message>" + escape(message) + "</Message><Success>"
				+ success + "</Success><Data>" + data + "</Data></MethodResult>";
	}

	private static String element(String name, Object value) {
		return "<" + name + ">" + escape(String.valueOf(value)) + "</" + name + ">";
	}

	private Account account(Map<String, String> p) throws Refusal {
		Account account = byNumber.get(p.get("AccountNumber"));
		if (account == null) {
			throw new Refusal("Unknown account");
		}
		return account;
	}

	/** The rate row with the longest prefix that the number starts with. */
	private String[] rateOf(String number) {
		String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
		String[] best = null;
		for (String[] rate : rates) {
			if (digits.startsWith(rate[1]) && (best == null || rate[1].length() > best[1].length())) {
				best = rate;
			}
		}
		return best;
	}

	private static String money(double value) {
		return String.format(Locale.US, "%.2f", value);
	}

	/** Reports a call: the first report fixes its duration and cost and charges the account. */
	private void report(Account account, Call call) {
		if (call.seconds == null) {
			call.seconds = (System.currentTimeMillis() - call.started) / 1000;
			call.cost = Math.round(Double.parseDouble(call.rate[2]) * call.seconds / 60.0 * 100) / 100.0;
			account.balance -= call.cost;
		}
	}

	private String method(String method, Map<String, String> p) throws Refusal, ParseException {
		Account account;
		StringBuilder data = new StringBuilder();
		switch (method) {
		case "Login":
			account = byUsername.get(p.get("Username"));
			if (account == null || !account.password.equals(p.get("Password"))) {
				throw new Refusal("Incorrect username or password");
			}
			return element("AccountNumber", account.number) + element("Balance", money(account.balance))
					+ element("Currency", account.currency) + element("GMTOffset", "0")
					+ element("AffiliateCode", account.affiliateCode) + element("DTMFIdentifier", account.dtmf);
		case "CreateNewAccount":
			String username = p.get("Username");
			if (username == null || username.length() == 0 || byUsername.containsKey(username)) {
				throw new Refusal("The user name is already registered");
			}
			if (p.get("Password") == null || p.get("Password").length() < 6) {
				throw new Refusal("The password needs at least six characters");
			}
			account = new Account();
			sequence++;
			account.number = Integer.toString(100000 + sequence);
			account.password = p.get("Password");
			// new accounts open in GBP; the app sends UpdateSettings for any other currency
			account.currency = "GBP";
			account.affiliateCode = "AF" + account.number;
			account.dtmf = Integer.toString(500000 + sequence * 7);
			// new accounts open with a trial credit
			account.balance = 5.0;
			byUsername.put(username, account);
			byNumber.put(account.number, account);
			return element("AccountNumber", account.number) + element("Currency", account.currency)
					+ element("GMTOffset", "0") + element("AffiliateCode", account.affiliateCode);
		case "AccountBalance":
			return element("Balance", money(account(p).balance));
		case "UpdateSettings":
			account = account(p);
			String oldPassword = p.get("OldPassword");
			if (oldPassword != null && oldPassword.length() > 0 && !oldPassword.equals(account.password)) {
				throw new Refusal("The old password is wrong");
			}
			if (p.get("NewPassword") != null && p.get("NewPassword").length() > 0) {
				account.password = p.get("NewPassword");
			}
			if (p.get("Currency") != null && p.get("Currency").length() > 0) {
				account.currency = p.get("Currency");
			}
			return "";
		case "Rates":
			account(p);
			data.append("<NewDataSet>");
			for (String[] rate : rates) {
				data.append("<Table>").append(element("Destination", rate[0])).append(element("Rate", rate[2])).append("</Table>");
			}
			return data.append("</NewDataSet>").toString();
		case "Rate":
			account(p);
			String[] rate = rateOf(p.get("BNumber"));
			if (rate == null) {
				throw new Refusal("No rate for that destination");
			}
			return element("CountryCode", rate[3]) + element("CountryName", rate[0].split("-")[0])
					+ element("Rate", rate[2]) + element("Mobile", rate[0].contains("-Mobile"));
		case "CreateCallBack":
			account = account(p);
			if (!account.password.equals(p.get("Password"))) {
				throw new Refusal("Incorrect password");
			}
			Call call = new Call();
			call.rate = rateOf(p.get("BNumber"));
			if (call.rate == null) {
				throw new Refusal("No rate for that destination");
			}
			if (account.balance <= 0) {
				throw new Refusal("Not enough credit, please top up");
			}
			sequence++;
			call.ref = "CB" + (700000 + sequence);
			call.aNumber = p.get("ANumber");
			call.bNumber = p.get("BNumber");
			call.started = System.currentTimeMillis();
			account.calls.add(call);
			return element("CallRef", call.ref);
		case "LastCallCost":
			account = account(p);
			if (account.calls.isEmpty()) {
				throw new Refusal("No calls on this account");
			}
			Call last = account.calls.get(account.calls.size() - 1);
			report(account, last);
			return element("Cost", money(last.cost));
		case "CallRecords":
			account = account(p);
			SimpleDateFormat day = new SimpleDateFormat("yyyy-M-d");
			long from = p.get("DateFrom").length() == 0 ? 0 : day.parse(p.get("DateFrom")).getTime();
			long to = p.get("DateTo").length() == 0 ? Long.MAX_VALUE : day.parse(p.get("DateTo")).getTime() + 86400000L;
			int offset = Integer.parseInt(p.get("RecordOffset"));
			int count = Integer.parseInt(p.get("RecordCount"));
			SimpleDateFormat started = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			data.append("<NewDataSet>");
			int index = 0;
			for (int i = account.calls.size() - 1; i >= 0; i--) {
				Call c = account.calls.get(i);
				if (c.started >= from && c.started < to && index++ >= offset && index - offset <= count) {
					report(account, c);
					data.append("<Table>").append(element("CallStarted", started.format(c.started)))
							.append(element("ANumber", c.aNumber)).append(element("BNumber", c.bNumber))
							.append(element("Duration", c.seconds)).append(element("CallCost", money(c.cost)))
							.append(element("rating", 0)).append(element("tag", "")).append(element("call_reference", c.ref))
							.append("</Table>");
				}
			}
			return data.append("</NewDataSet>").toString();
		case "SendToFriend":
			account = account(p);
			if (p.get("EmailAddress") == null || !p.get("EmailAddress").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
				throw new Refusal("The e-mail address is not valid");
			}
			outbox.add("To: " + p.get("FriendsName") + " <" + p.get("EmailAddress") + ">\nFrom account: " + account.number
					+ "\n\n" + p.get("CustomMessage"));
			return "";
		case "Promotions":
			account(p);
			data.append("<NewDataSet>");
			for (String[] promotion : promotions) {
				data.append("<Promotions>").append(element("PartnerAccNo", promotion[0]))
						.append(element("PromotionName", promotion[1])).append(element("BannerURL", promotion[2]))
						.append(element("DetailsURL", promotion[3])).append(element("PFrom", promotion[4]))
						.append(element("PTo", promotion[5])).append("</Promotions>");
			}
			return data.append("</NewDataSet>").toString();
		case "MethodList":
			for (String name : new String[] { "Login", "CreateNewAccount", "CallRecords", "Rate", "Rates",
					"AccountBalance", "LastCallCost", "CreateCallBack", "SendToFriend", "UpdateSettings", "Promotions",
					"MethodList" }) {
				data.append(element("Method", name));
			}
			return data.toString();
		default:
			throw new Refusal("Unknown method " + method);
		}
	}

	public static void main(String[] args) throws IOException {
		Call2ApiStandIn api = new Call2ApiStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Call2 API stand-in at " + api.address());
	}
}
