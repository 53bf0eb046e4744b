// Stands for the game's server: chat, who-where, rating, shop, FAQ, player card, awards, smiles,
// complaint/ignore/bookmark and push pages, and the chat WebSocket at wss://…:8047/mafia. It keeps
// rooms, players and messages in memory and answers as the JVM's HTTP proxy, so every http:// address
// the app names reaches it; a second listener, the HTTPS proxy, tunnels wss:// to TLS under a
// certificate of its own that the JVM is made to trust. The host part names the service, the path decides.
package com.privolin.mafia.host;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;

public class GameServer {

	/** A request as it reached the server: query and form parameters together. */
	public static class Request {
		public final String method, host, path;
		public final Map<String, String> params;

		Request(String method, HttpUrl url, Map<String, String> params) {
			this.method = method;
			this.host = url.host();
			this.path = url.encodedPath();
			this.params = params;
		}

		@Override
		public String toString() {
			return method + " " + host + path + " " + params;
		}
	}

	/** to: "0" public, "n" private to n, "-n" public to n. */
	public static class Message {
		public final long id, time;
		public final String room, from, to, text, data;
		public final boolean companionsOnly;

		Message(long id, long time, String room, String from, String to, String text, String data, boolean companionsOnly) {
			this.id = id;
			this.time = time;
			this.room = room;
			this.from = from;
			this.to = to;
			this.text = text;
			this.data = data;
			this.companionsOnly = companionsOnly;
		}
	}

	static class Player {
		final String id, nick;
		boolean friend, bookmark;
		String room;

		Player(String id, String nick, String room, boolean friend, boolean bookmark) {
			this.id = id;
			this.nick = nick;
			this.room = room;
			this.friend = friend;
			this.bookmark = bookmark;
		}
	}

	public static final String PRESENTER = "2";

	// MockWebServer logs every request at INFO; kept here so the setting outlives garbage collection
	private static final Logger LOG = Logger.getLogger(MockWebServer.class.getName());

	// One certificate a JVM: the app's HTTP client keeps the trust it found when it was made
	private static final HeldCertificate CERTIFICATE = new HeldCertificate.Builder()
			.addSubjectAlternativeName("chatsite.example").build();
	private static boolean trusted;

	private final MockWebServer server = new MockWebServer();
	private final MockWebServer tlsServer = new MockWebServer();
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, Player> players = new LinkedHashMap<>();
	private final Map<String, String[]> rooms = new LinkedHashMap<>();
	private final List<Message> messages = new ArrayList<>();
	private final Set<Long> deleted = new HashSet<>();
	private final List<Request> requests = new ArrayList<>();
	private final Map<WebSocket, String[]> sockets = new LinkedHashMap<>();
	private final List<String> frames = new ArrayList<>();
	private long lastId;
	private int cash = 1200;
	private boolean bad;
	private boolean acceptSessions = true;
	private final Map<String, String> setAnswers = new HashMap<>();

	public GameServer() {
		// id -> name, module, reg, alert
		rooms.put("43", new String[] {"Mafia club", "mafia", "false", "false"});
		rooms.put("44", new String[] {"Night city", "mafia", "true", "true"});
		rooms.put("45", new String[] {"Lobby", "chat", "false", "false"});
		addPlayer(new Player(PRESENTER, "Presenter", "43", false, false));
		addPlayer(new Player("101", "Anna", "43", false, false));
		addPlayer(new Player("102", "Boris", "43", true, false));
		addPlayer(new Player("103", "Vera", "43", false, true));
		addPlayer(new Player("104", "Gleb", "44", false, false));
		addPlayer(new Player("105", "Dina", "45", false, false));
		long now = System.currentTimeMillis() / 1000;
		add(now - 600, "43", PRESENTER, "0", "[B]Night falls.[/B] The city sleeps.", "{\"event\":\"night\"}", false);
		add(now - 540, "43", "102", "0", "Good evening, everyone!", "", false);
		add(now - 480, "43", "103", "-102", "hello, how are you?", "", false);
		add(now - 420, "43", PRESENTER, "0", "Day comes. Time to vote!", "{\"event\":\"day\"}", false);
		add(now - 360, "43", "102", "101", "psst, I am the detective", "", false);
		add(now - 300, "43", "103", "0", "Who is the mafia?", "", false);
		add(now - 240, "44", "104", "0", "Anyone here?", "", false);
	}

	private void addPlayer(Player player) {
		players.put(player.id, player);
	}

	/** Starts listening on 127.0.0.1 and makes it the JVM's HTTP and HTTPS proxy. */
	public void start() throws IOException {
		LOG.setLevel(Level.WARNING);
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				return serve(request);
			}
		});
		server.start(InetAddress.getByName("127.0.0.1"), 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		tlsServer.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build().sslSocketFactory(), true);
		tlsServer.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				return request.getMethod().equals("CONNECT") ? new MockResponse() : serve(request);
			}

			@Override
			public MockResponse peek() {
				// Every connection opens a tunnel, then speaks TLS
				return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
			}
		});
		tlsServer.start(InetAddress.getByName("127.0.0.1"), 0);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(tlsServer.getPort()));
		if (!trusted) trustCertificate();
	}

	/** Makes the JVM's default trust store one that holds the server's certificate, once for the certificate. */
	private static void trustCertificate() throws IOException {
		File file = File.createTempFile("game-server-trust", ".p12");
		file.deleteOnExit();
		try (OutputStream out = new FileOutputStream(file)) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(null, null);
			store.setCertificateEntry("game-server", CERTIFICATE.certificate());
			store.store(out, "trust".toCharArray());
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		System.setProperty("javax.net.ssl.trustStore", file.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "trust");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		trusted = true;
	}

	public void shutdown() throws IOException {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		synchronized (this) {
			for (WebSocket socket : sockets.keySet()) socket.close(1001, "shutdown");
			sockets.clear();
		}
		server.shutdown();
		tlsServer.shutdown();
	}

	/** The sign-in service opens a session for the player uid; its id is the token. */
	public synchronized String openSession(String uid) {
		String sid = UUID.randomUUID().toString().replace("-", "");
		if (acceptSessions) sessions.put(sid, uid);
		return sid;
	}

	/** Forgets every session, so the next request is answered with an auth code other than 0. */
	public synchronized void expireSessions() {
		sessions.clear();
	}

	/** When false, sessions opened from now on are unknown here too (sign-in keeps failing). */
	public synchronized void setAcceptSessions(boolean accept) {
		acceptSessions = accept;
	}

	/** What the page at path, e.g. "/whowhere.php", answers from now on in place of its own answer. */
	public synchronized void setAnswer(String path, String xml) {
		setAnswers.put(path, xml);
	}

	/** The player's role in the game, sent as &lt;game bad=".."&gt;. */
	public synchronized void setBad(boolean bad) {
		this.bad = bad;
	}

	public synchronized List<Request> requests() {
		return new ArrayList<>(requests);
	}

	/** The requests whose path is path, e.g. "/chat.php". */
	public synchronized List<Request> requests(String path) {
		List<Request> out = new ArrayList<>();
		for (Request request : requests) if (request.path.equals(path)) out.add(request);
		return out;
	}

	public synchronized List<Message> messages() {
		return new ArrayList<>(messages);
	}

	/** The text frames the app sent over the WebSocket. */
	public synchronized List<String> socketFrames() {
		return new ArrayList<>(frames);
	}

	public synchronized int socketCount() {
		return sockets.size();
	}

	public synchronized String nick(String uid) {
		return players.get(uid).nick;
	}

	public String avatar(String uid) {
		return "http://wap.chatsite.example/avatars/" + uid + ".png";
	}

	public synchronized int cash() {
		return cash;
	}

	/** A player writes to a room: kept for chat.php and sent over the WebSocket to that room. */
	public synchronized Message post(String room, String from, String to, String text, String data, boolean companionsOnly) {
		Message message = add(System.currentTimeMillis() / 1000, room, from, to, text, data, companionsOnly);
		for (Map.Entry<WebSocket, String[]> socket : sockets.entrySet()) {
			String[] who = socket.getValue();
			if (who[0] != null && room.equals(who[1]) && visible(message, who[0])) {
				socket.getKey().send(json(message));
			}
		}
		return message;
	}

	/** A moderator deletes message id: chat.php still lists it, marked deleted="true". */
	public synchronized void delete(long id) {
		deleted.add(id);
	}

	/** Sends a frame such as {"type":"reload"} or {"type":"system",...} to every socket. */
	public synchronized void sendToSockets(String frame) {
		for (WebSocket socket : sockets.keySet()) socket.send(frame);
	}

	private Message add(long time, String room, String from, String to, String text, String data, boolean companionsOnly) {
		Message message = new Message(++lastId, time, room, from, to, text, data, companionsOnly);
		messages.add(message);
		return message;
	}

	private boolean visible(Message message, String uid) {
		if (message.from.equals(uid)) return true;
		if (message.companionsOnly && !bad) return false;
		return Long.parseLong(message.to) <= 0 || message.to.equals(uid);
	}

	private String json(Message message) {
		try {
			JSONObject json = new JSONObject();
			json.put("type", "message");
			json.put("room", message.room);
			json.put("from", message.from);
			json.put("to", message.to);
			json.put("id", message.id);
			json.put("time", message.time);
			json.put("fromnick", nickOf(message.from));
			json.put("fromavtr", avatar(message.from));
			json.put("tonick", message.to.equals("0") ? "" : nickOf(message.to.replace("-", "")));
			json.put("text", message.text);
			json.put("data", message.data);
			return json.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private String nickOf(String uid) {
		Player player = players.get(uid);
		return player != null ? player.nick : "";
	}

	private MockResponse serve(RecordedRequest recorded) {
		String target = recorded.getRequestLine().split(" ")[1];
		HttpUrl url = HttpUrl.parse(target.startsWith("/") ? "http://" + recorded.getHeader("Host") + target : target);
		if (url == null) return new MockResponse().setResponseCode(400);
		Map<String, String> params = new LinkedHashMap<>();
		for (String name : url.queryParameterNames()) {
			if (!name.isEmpty()) params.put(name, url.queryParameter(name));
		}
		String contentType = recorded.getHeader("Content-Type");
		if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
			for (String pair : recorded.getBody().readUtf8().split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
			}
		}
		Request request = new Request(recorded.getMethod(), url, params);
		synchronized (this) {
			requests.add(request);
			if ("websocket".equalsIgnoreCase(recorded.getHeader("Upgrade"))) {
				// The chat socket carries the password: it is served over TLS only
				if (recorded.getHandshake() == null) return new MockResponse().setResponseCode(403);
				return new MockResponse().withWebSocketUpgrade(new Socket());
			}
			String path = request.path;
			if (path.equals("/utils/app-email-report.php")) return xml("<error code=\"0\">OK</error>");
			if (path.endsWith(".png") || path.endsWith(".gif")) return picture();
			if (!isPage(path)) return new MockResponse().setResponseCode(404);
			String uid = sessions.get(params.get("PHPSESSID"));
			if (uid == null) return answer("<auth code=\"1\"/>");
			if (setAnswers.containsKey(path)) return xml(setAnswers.get(path));
			switch (path) {
				case "/chat.php": return xml(chat(uid, params));
				case "/whowhere.php": return xml(whoWhere());
				case "/mafiastat.php": return xml(rating());
				case "/mafiashop.php": return xml(params.containsKey("buy") ? buy(params) : shop());
				case "/mfaq.php": return xml(faq(params.get("module")));
				case "/inside.php": return xml(inside(uid, params));
				case "/friends.php": return xml(mark(params.get("frid"), true, "Added to friends"));
				case "/search.php": return xml(mark(params.get("bookmark"), false, "Bookmarked"));
				case "/awards.php": return xml(awards());
				case "/smiles.php": return xml(smiles());
				default: return xml("<error code=\"0\">Done</error>");
			}
		}
	}

	// Avatars, shop items and smiles: a small square picture
	private static MockResponse picture() {
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = image.getGraphics();
		graphics.setColor(new Color(0x01a0a4));
		graphics.fillRect(0, 0, 32, 32);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", png);
		} catch (IOException e) {
			return new MockResponse().setResponseCode(500);
		}
		return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png.toByteArray()));
	}

	private static boolean isPage(String path) {
		switch (path) {
			case "/chat.php": case "/whowhere.php": case "/mafiastat.php": case "/mafiashop.php":
			case "/mfaq.php": case "/inside.php": case "/awards.php": case "/smiles.php":
			case "/fileanaction.php": case "/ignore.php": case "/search.php": case "/friends.php":
			case "/utils/app-push-registration.php":
				return true;
			default:
				return false;
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** An answer to a known session: auth code 0, then the page's elements. */
	private static MockResponse xml(String content) {
		return answer("<auth code=\"0\"/>" + content);
	}

	private static MockResponse answer(String elements) {
		return new MockResponse().setHeader("Content-Type", "text/xml; charset=utf-8")
				.setBody("<?xml version=\"1.0\" encoding=\"utf-8\"?><answer>" + elements + "</answer>");
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static long number(String s, long fallback) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException | NullPointerException e) {
			return fallback;
		}
	}

	private String chat(String uid, Map<String, String> p) {
		String room = p.containsKey("rm") ? p.get("rm") : "43";
		if (p.containsKey("moder")) return "<error code=\"0\">The moderator is called</error>";
		Player me = players.get(uid);
		if (me != null && rooms.containsKey(room)) me.room = room;
		String msg = p.get("msg");
		if (msg != null && !msg.isEmpty()) {
			String towho = p.get("towho");
			String to = towho == null || towho.isEmpty() || towho.equals("0") ? "0"
					: "1".equals(p.get("prvt")) ? towho : "-" + towho;
			post(room, uid, to, msg, "", "1".equals(p.get("badonly")));
		}
		long startId = number(p.get("startId"), 0), endId = number(p.get("endId"), -1);
		long limit = number(p.get("mLimit"), 30);
		List<Message> out = new ArrayList<>();
		for (int i = messages.size() - 1; i >= 0 && out.size() < limit; i--) {
			Message m = messages.get(i);
			if (m.room.equals(room) && visible(m, uid) && (endId >= 0 ? m.id < endId : m.id > startId)) out.add(m);
		}
		Set<String> ids = new LinkedHashSet<>();
		StringBuilder xml = new StringBuilder("<messages>");
		for (Message m : out) {
			ids.add(m.from);
			if (!m.to.equals("0")) ids.add(m.to.replace("-", ""));
			xml.append("<message id=\"").append(m.id).append("\" from=\"").append(m.from).append("\" to=\"")
					.append(m.to).append("\" time=\"").append(m.time).append("\" deleted=\"").append(deleted.contains(m.id)).append("\" data=\"")
					.append(esc(m.data)).append("\">").append(esc(m.text)).append("</message>");
		}
		xml.append("</messages><game bad=\"").append(bad).append("\">");
		for (Player player : players.values()) {
			if (room.equals(player.room) && !player.id.equals(PRESENTER)) xml.append("<gamer id=\"").append(player.id).append("\"/>");
		}
		xml.append("</game>");
		StringBuilder users = new StringBuilder("<users>");
		for (String id : ids) {
			users.append("<user id=\"").append(id).append("\" avatar=\"").append(avatar(id)).append("\">")
					.append(esc(nickOf(id))).append("</user>");
		}
		return users.append("</users>").append(xml).toString();
	}

	private String whoWhere() {
		StringBuilder xml = new StringBuilder("<rooms>");
		for (Map.Entry<String, String[]> room : rooms.entrySet()) {
			String[] r = room.getValue();
			xml.append("<room id=\"").append(room.getKey()).append("\" name=\"").append(esc(r[0])).append("\" module=\"")
					.append(r[1]).append("\" reg=\"").append(r[2]).append("\" alert=\"").append(r[3]).append("\">");
			for (Player player : players.values()) {
				if (room.getKey().equals(player.room)) {
					xml.append("<user id=\"").append(player.id).append("\" friend=\"").append(player.friend)
							.append("\" bookmark=\"").append(player.bookmark).append("\">").append(esc(player.nick)).append("</user>");
				}
			}
			xml.append("</room>");
		}
		return xml.append("</rooms>").toString();
	}

	private String rating() {
		return "<error code=\"0\"/><rating><user place=\"1\" nick=\"Boris\" rating=\"1620\"/><user place=\"2\" nick=\"Vera\" rating=\"1580\"/>"
				+ "<user place=\"3\" nick=\"Anna\" rating=\"1500\"/></rating><my cash=\"" + cash + "\"/>";
	}

	// mod id, name, selected; then items: id, name, price, insight, discount, description
	private static final String[][] SHOP = {
			{"1", "Classic", "true", "5", "Bulletproof vest", "100", "Protects once", "0", "Saves you from one night shot.",
					"6", "Alibi", "150", "Clears you", "10", "The presenter confirms where you were."},
			{"2", "Detective", "false", "7", "Magnifier", "200", "Sees more", "0", "Shows one role at night."}};

	private String shop() {
		StringBuilder xml = new StringBuilder("<mods>");
		for (String[] mod : SHOP) {
			xml.append("<mod id=\"").append(mod[0]).append("\" name=\"").append(mod[1]).append("\" selected=\"").append(mod[2]).append("\">");
			for (int i = 3; i < mod.length; i += 6) {
				xml.append("<item id=\"").append(mod[i]).append("\" name=\"").append(mod[i + 1])
						.append("\" image=\"http://wap.chat.mafiaportal.example/img/").append(mod[i]).append(".png\" price=\"")
						.append(mod[i + 2]).append("\" insight=\"").append(mod[i + 3]).append("\" discount=\"").append(mod[i + 4])
						.append("\">").append(mod[i + 5]).append("</item>");
			}
			xml.append("</mod>");
		}
		return xml.append("</mods>").toString();
	}

	private String buy(Map<String, String> p) {
		long count = number(p.get("quntt"), 0);
		for (String[] mod : SHOP) {
			for (int i = 3; i < mod.length; i += 6) {
				if (mod[i].equals(p.get("buy")) && count >= 1) {
					long total = Long.parseLong(mod[i + 2]) * count;
					if (total > cash) return "<error code=\"1\">Not enough cash</error>";
					cash -= total;
					return "<error code=\"0\">Bought: " + mod[i + 1] + " x " + count + "</error>";
				}
			}
		}
		return "<error code=\"2\">No such item</error>";
	}

	private static String faq(String module) {
		if (module == null) {
			return "<list><item type=\"text\" module=\"rules\">Rules of the game</item><item type=\"text\" module=\"roles\">Roles</item>"
					+ "<item type=\"link\" module=\"about\">About the club</item></list>";
		}
		return "<text>" + esc("<h3>" + module + "</h3><p>The town votes by day; the mafia acts by night.</p>") + "</text>";
	}

	// friends.php?frid= and search.php?bookmark= mark the player for whoever asks
	private String mark(String uid, boolean friend, String text) {
		Player player = uid != null ? players.get(uid) : null;
		if (player == null) return "<error code=\"0\">Done</error>";
		if (friend) player.friend = true;
		else player.bookmark = true;
		return "<error code=\"0\">" + text + "</error>";
	}

	// viewer: the signed-in player, whose own card offers no friend, bookmark or warning entry
	private String inside(String viewer, Map<String, String> p) {
		if (p.containsKey("vUser")) return "<error code=\"0\">Your vote is counted</error>";
		if (p.containsKey("uwarning")) return "<error code=\"0\">Warning sent</error>";
		String uid = p.get("uid");
		Player player = players.get(uid);
		if (player == null) return "<userinfo/>";
		return "<userinfo><nick>" + esc(player.nick) + "</nick><avatar>" + avatar(uid) + "</avatar><name>" + esc(player.nick)
				+ "</name><online>" + (player.room != null) + "</online><city>Springfield</city><chatposts>1234</chatposts>"
				+ "<birthday>631152000</birthday><sex>" + (uid.equals("101") || uid.equals("103") || uid.equals("105") ? 2 : 1)
				+ "</sex><regdate>1262304000</regdate><votes>12</votes><gifts>3</gifts><mafiarating>1500</mafiarating>"
				+ "<rank>Citizen</rank><winrate>48</winrate><awards>" + (uid.equals("105") ? "" : "<a>1</a><a>0</a><a>2</a>") + "</awards><links>"
				+ "<link name=\"Photo album\" url=\"http://m.portal.example/photos.php?uid=" + uid + "\"/>"
				+ (uid.equals(viewer) ? "" : (player.friend ? "" : "<link name=\"Add to friends\" alg=\"friend_add\"/>")
						+ (player.bookmark ? "" : "<link name=\"Bookmark\" alg=\"bookmark_add\"/>")
						+ "<link name=\"Warning\" alg=\"warn_message\"/>")
				+ "</links></userinfo>";
	}

	private static String awards() {
		return "<awards><award name=\"Sharp eye\"><level id=\"1\">true</level><level id=\"2\">false</level><level id=\"4\">false</level></award>"
				+ "<award name=\"Survivor\"><level id=\"1\">true</level><level id=\"2\">true</level><level id=\"4\">false</level></award></awards>";
	}

	private static String smiles() {
		return "<smiles><smile url=\"http://wap.chatgame.example/smiles/smile.gif\">:)</smile>"
				+ "<smile url=\"http://wap.chatgame.example/smiles/wink.gif\">;)</smile></smiles>";
	}

	/** One chat socket: {"type":"auth",...} names its player and room, change-room moves it. */
	private class Socket extends WebSocketListener {
		@Override
		public void onOpen(WebSocket webSocket, Response response) {
			synchronized (GameServer.this) {
				sockets.put(webSocket, new String[2]);
			}
		}

		@Override
		public void onMessage(WebSocket webSocket, String text) {
			synchronized (GameServer.this) {
				frames.add(text);
				String[] who = sockets.get(webSocket);
				try {
					JSONObject json = new JSONObject(text);
					String type = json.getString("type");
					if (type.equals("auth")) {
						String uid = sessions.get(json.optString("sid"));
						if (uid != null && uid.equals(json.optString("uid"))) {
							who[0] = uid;
							who[1] = json.optString("room");
						} else {
							webSocket.send("{\"type\":\"system\",\"text\":\"auth failed\"}");
						}
					} else if (type.equals("change-room")) {
						who[1] = json.optString("room");
					}
				} catch (JSONException | NullPointerException e) {
					webSocket.send("{\"type\":\"system\",\"text\":\"bad frame\"}");
				}
			}
		}

		@Override
		public void onClosing(WebSocket webSocket, int code, String reason) {
			webSocket.close(1000, null);
			onClosed(webSocket, code, reason);
		}

		@Override
		public void onClosed(WebSocket webSocket, int code, String reason) {
			synchronized (GameServer.this) {
				sockets.remove(webSocket);
			}
		}

		@Override
		public void onFailure(WebSocket webSocket, Throwable t, Response response) {
			onClosed(webSocket, 1006, null);
		}
	}
}
