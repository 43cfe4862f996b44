/*
 * Stand-in for the app's chat server (port 5222): the washers' side of the dispatch. Tests and the
 * launcher play the washers with these calls; each one answers the order's user over the chat
 * server as the real dispatch would.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;

public class Washers {
	private final ServerState state;
	private final KuaijieServer server;

	Washers(ServerState state, KuaijieServer server) {
		this.state = state;
		this.server = server;
	}

	private Map<String, Object> order(String orderId) {
		Map<String, Object> o = state.order(orderId);
		if (o == null)
			throw new IllegalArgumentException("no order " + orderId);
		return o;
	}

	private Washer washer(String washerId) {
		Washer w = state.washers.get(washerId);
		if (w == null)
			throw new IllegalArgumentException("no washer " + washerId);
		return w;
	}

	/** Washer washerId takes the order: SERVICE_TAKEN; the user gets "taken" with the washer. */
	public void take(String orderId, String washerId) {
		JsonObject m = new JsonObject();
		String mobile;
		synchronized (state) {
			Map<String, Object> o = order(orderId);
			Washer w = washer(washerId);
			o.put("service_status", ServerState.SERVICE_TAKEN);
			o.put("take_time", ServerState.now());
			o.put("server_id", w.server_id);
			o.put("server_name", w.name);
			o.put("server_mobile", w.mobile);
			o.put("server_pcomment", String.valueOf(w.good));
			o.put("server_ncomment", String.valueOf(w.bad));
			mobile = (String) o.get("user_mobile");
			m.addProperty("action", "taken");
			m.addProperty("order_id", orderId);
			m.addProperty("server_id", w.server_id);
			m.addProperty("server_name", w.name);
			m.addProperty("server_mobile", w.mobile);
			m.addProperty("p_comment", String.valueOf(w.good));
			m.addProperty("n_comment", String.valueOf(w.bad));
		}
		server.chat.sendOrder(mobile, m);
	}

	/** The washer starts the wash: SERVICE_ING; the user gets "start". */
	public void start(String orderId) {
		status(orderId, ServerState.SERVICE_ING, "start");
	}

	/** The washer finishes the wash: SERVICE_FINISHED with finish_time; the user gets "finish". */
	public void finish(String orderId) {
		status(orderId, ServerState.SERVICE_FINISHED, "finish");
	}

	private void status(String orderId, String status, String action) {
		String mobile;
		synchronized (state) {
			Map<String, Object> o = order(orderId);
			o.put("service_status", status);
			if (status.equals(ServerState.SERVICE_FINISHED))
				o.put("finish_time", ServerState.now());
			mobile = (String) o.get("user_mobile");
		}
		JsonObject m = new JsonObject();
		m.addProperty("action", action);
		m.addProperty("order_id", orderId);
		server.chat.sendOrder(mobile, m);
	}

	/** A text chat message from the order's washer to its user. */
	public void say(String orderId, String text) {
		Stanza m = new Stanza();
		synchronized (state) {
			Map<String, Object> o = order(orderId);
			m.from_jid = server.chat.jid((String) o.get("server_mobile"));
			m.to = server.chat.jid((String) o.get("user_mobile"));
		}
		m.from_type = "server";
		m.from = server.chat.jid(ChatServer.SERVER_USER);
		m.action = "chat";
		m.category = "text";
		m.order_id = orderId;
		m.body = text;
		server.chat.deliver(m);
	}

	/** The chat messages sent to washer washerId so far, oldest first. */
	public List<Stanza> inbox(String washerId) {
		synchronized (state) {
			return new ArrayList<Stanza>(washer(washerId).inbox);
		}
	}
}
