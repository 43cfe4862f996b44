/*
 * Stand-in for the app's backend (HTTP, port 35000, /QuickTyre/...) and its chat server (port 5222),
 * sharing one in-memory state seeded from seed.json and the pages beside this class.
 * A test makes one, start("127.0.0.1"), and stop() at its end.
 */
package stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KuaijieServer {
	private final ServerState state = new ServerState();
	private final Washers washers = new Washers(state, this);
	private HttpBackend http;
	ChatServer chat;

	/** Binds the backend on host:35000 and the chat server on host:5222. */
	public void start(String host) throws IOException {
		http = new HttpBackend(state, host);
		chat = new ChatServer(state, host);
		try {
			http.start();
			chat.start();
		} catch (IOException e) {
			stop();
			throw e;
		}
	}

	/** Closes both ports, the connections and the threads. */
	public void stop() {
		if (http != null)
			http.stop();
		if (chat != null)
			chat.stop();
	}

	public Washers washers() {
		return washers;
	}

	/** Registers a user (as "register" does, without the SMS code): name = mobile, balances 0. */
	public User addUser(String mobile, String pwd) {
		return state.addUser(mobile, pwd);
	}

	/** The user with this mobile, or null; its fields may be read and set. */
	public User user(String mobile) {
		synchronized (state) {
			return state.users.get(mobile);
		}
	}

	/** The last SMS code issued to this mobile, or null. */
	public String lastCode(String mobile) {
		synchronized (state) {
			return state.codes.get(mobile);
		}
	}

	/** Copies of the orders, oldest first, with the JSON field names of Record. */
	public List<Map<String, Object>> orders() {
		synchronized (state) {
			List<Map<String, Object>> copy = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> o : state.orders)
				copy.add(new LinkedHashMap<String, Object>(o));
			return copy;
		}
	}

	/** The feedback received, oldest first: uid, title, content. */
	public List<Map<String, String>> feedback() {
		synchronized (state) {
			return new ArrayList<Map<String, String>>(state.feedback);
		}
	}
}
