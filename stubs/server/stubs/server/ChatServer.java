/*
 * Stand-in for the app's chat server (port 5222): one line of UTF-8 XML per stanza over TCP.
 * <auth user="U" password="P"/> is answered <success/> (U a registered user's or a washer's
 * mobile, P equal to U) or <failure/>; a chat message goes to its "to" JID's local part, now or at
 * that user's login, and to a washer's inbox; an order message to test_server is handled by the
 * state and answered to its sender from test_server.
 */
package stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class ChatServer {
	static final int PORT = 5222;
	static final String SERVER_USER = "test_server";

	private final ServerState state;
	private final String host;
	private ServerSocket serverSocket;
	private ExecutorService executor;
	private final Set<Session> sessions = new HashSet<Session>();
	private final Map<String, Session> online = new HashMap<String, Session>();
	private final Map<String, List<Stanza>> queued = new HashMap<String, List<Stanza>>();

	ChatServer(ServerState state, String host) {
		this.state = state;
		this.host = host;
	}

	void start() throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(host, PORT));
		executor = Executors.newCachedThreadPool();
		executor.execute(new Runnable() {
			public void run() {
				accept();
			}
		});
	}

	void stop() {
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException e) {
		}
		synchronized (this) {
			for (Session s : sessions)
				s.close();
			sessions.clear();
			online.clear();
		}
		if (executor != null) {
			executor.shutdownNow();
			try {
				executor.awaitTermination(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				final Session s = new Session(serverSocket.accept());
				synchronized (this) {
					sessions.add(s);
				}
				executor.execute(new Runnable() {
					public void run() {
						s.read();
					}
				});
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	String jid(String user) {
		return user + "@" + host;
	}

	private static String local(String jid) {
		int at = jid.indexOf('@');
		return at < 0 ? jid : jid.substring(0, at);
	}

	/** Sends a message to the local part of its "to" JID: a washer's inbox, the connected user, or the user's queue. */
	synchronized void deliver(Stanza m) {
		String user = local(m.to);
		Washer w;
		synchronized (state) {
			w = state.washerByMobile(user);
			if (w != null)
				w.inbox.add(m);
		}
		Session s = online.get(user);
		if (s != null) {
			s.send(m.toXML());
		} else if (w == null) {
			List<Stanza> q = queued.get(user);
			if (q == null)
				queued.put(user, q = new ArrayList<Stanza>());
			q.add(m);
		}
	}

	/** An order message from test_server to the user with this mobile. */
	void sendOrder(String mobile, JsonObject body) {
		Stanza m = new Stanza();
		m.from_type = "server";
		m.from_jid = jid(SERVER_USER);
		m.from = jid(SERVER_USER);
		m.to = jid(mobile);
		m.action = "order";
		m.body = ServerState.GSON.toJson(body);
		deliver(m);
	}

	private synchronized boolean login(Session s, String user, String password) {
		boolean known;
		synchronized (state) {
			known = user != null && (state.users.containsKey(user) || state.washerByMobile(user) != null);
		}
		if (!known || !user.equals(password)) {
			s.send("<failure/>");
			return false;
		}
		s.user = user;
		online.put(user, s);
		s.send("<success/>");
		List<Stanza> q = queued.remove(user);
		if (q != null)
			for (Stanza m : q)
				s.send(m.toXML());
		return true;
	}

	private synchronized void gone(Session s) {
		sessions.remove(s);
		if (s.user != null && online.get(s.user) == s)
			online.remove(s.user);
	}

	private void received(Session s, Element e) {
		if (e.getTagName().equals("auth")) {
			login(s, e.hasAttribute("user") ? e.getAttribute("user") : null, e.getAttribute("password"));
		} else if (e.getTagName().equals("message") && s.user != null) {
			Stanza m = Stanza.fromElement(e);
			if (m.to == null)
				return;
			if (local(m.to).equals(SERVER_USER)) {
				if ("order".equals(m.action) && m.body != null) {
					JsonObject answer = state.orderMessage(s.user, JsonParser.parseString(m.body).getAsJsonObject());
					if (answer != null)
						sendOrder(s.user, answer);
				}
			} else {
				deliver(m);
			}
		}
	}

	private class Session {
		final Socket socket;
		volatile String user;

		Session(Socket socket) {
			this.socket = socket;
		}

		void read() {
			try {
				DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null) {
					if (line.trim().isEmpty())
						continue;
					try {
						received(this, parser.parse(new InputSource(new StringReader(line))).getDocumentElement());
					} catch (Exception e) {
						System.err.println("chat server: cannot handle " + line.substring(0, Math.min(200, line.length())) + ": " + e);
					}
				}
			} catch (Exception e) {
				// connection closed
			} finally {
				gone(this);
				close();
			}
		}

		synchronized void send(String line) {
			try {
				OutputStream out = socket.getOutputStream();
				out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
