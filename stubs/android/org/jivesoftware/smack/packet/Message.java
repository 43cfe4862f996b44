// Stand-in for the modified smack library (org.jivesoftware.smack) the app was written against:
// the message stanza with the members the app calls. Wire form, one line:
// <message from_type=".." from_jid=".." from=".." to=".." action=".." category=".." order_id=".."><body>..</body></message>
// attributes with null values left out, attribute values and body XML-escaped ('\n' as &#10;, '\r' as &#13;).
package org.jivesoftware.smack.packet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Message extends Packet {

	public enum From_Type {
		user, server
	}

	public enum Action {
		chat, order
	}

	public enum Category {
		text, image, voice
	}

	private static final Pattern ATTRIBUTE = Pattern.compile("([A-Za-z_]+)=\"([^\"]*)\"");

	private From_Type fromType;
	private String from_jid;
	private String from;
	private String to;
	private Action action;
	private Category category;
	private String order_id;
	private String body;

	/** from_jid: the real sender's JID; from: the routing JID; to: the destination. */
	public Message(From_Type fromType, String from_jid, String from, String to, Action action, Category category) {
		this.fromType = fromType;
		this.from_jid = from_jid;
		this.from = from;
		this.to = to;
		this.action = action;
		this.category = category;
	}

	public Message(From_Type fromType, String from_jid, String from, String to, Action action, Category category,
			String order_id) {
		this(fromType, from_jid, from, to, action, category);
		this.order_id = order_id;
	}

	public Message(String from, String to, Action action) {
		this.from = from;
		this.to = to;
		this.action = action;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public Action getAction() {
		return action;
	}

	public Category getCategory() {
		return category;
	}

	public String getOrder_id() {
		return order_id;
	}

	public String getFrom_jid() {
		return from_jid;
	}

	public String toXML() {
		StringBuilder sb = new StringBuilder("<message");
		attribute(sb, "from_type", fromType == null ? null : fromType.name());
		attribute(sb, "from_jid", from_jid);
		attribute(sb, "from", from);
		attribute(sb, "to", to);
		attribute(sb, "action", action == null ? null : action.name());
		attribute(sb, "category", category == null ? null : category.name());
		attribute(sb, "order_id", order_id);
		sb.append(">");
		if (body != null) {
			sb.append("<body>").append(escape(body)).append("</body>");
		}
		sb.append("</message>");
		return sb.toString();
	}

	/** The message a line of the wire holds, or null when the line is no message stanza. */
	public static Message parse(String line) {
		line = line.trim();
		if (!line.startsWith("<message")) {
			return null;
		}
		int end = line.indexOf('>');
		if (end < 0) {
			return null;
		}
		String open = line.substring(0, end);
		From_Type fromType = null;
		String from_jid = null, from = null, to = null, order_id = null;
		Action action = null;
		Category category = null;
		Matcher m = ATTRIBUTE.matcher(open);
		while (m.find()) {
			String name = m.group(1);
			String value = unescape(m.group(2));
			if (name.equals("from_type")) {
				fromType = From_Type.valueOf(value);
			} else if (name.equals("from_jid")) {
				from_jid = value;
			} else if (name.equals("from")) {
				from = value;
			} else if (name.equals("to")) {
				to = value;
			} else if (name.equals("action")) {
				action = Action.valueOf(value);
			} else if (name.equals("category")) {
				category = Category.valueOf(value);
			} else if (name.equals("order_id")) {
				order_id = value;
			}
		}
		Message message = new Message(fromType, from_jid, from, to, action, category, order_id);
		int bodyStart = line.indexOf("<body>", end);
		int bodyEnd = line.lastIndexOf("</body>");
		if (bodyStart >= 0 && bodyEnd > bodyStart) {
			message.setBody(unescape(line.substring(bodyStart + "<body>".length(), bodyEnd)));
		}
		return message;
	}

	private static void attribute(StringBuilder sb, String name, String value) {
		if (value != null) {
			sb.append(' ').append(name).append("=\"").append(escape(value)).append('"');
		}
	}

	/** The text XML-escaped for an attribute value or a body, kept on one line. */
	public static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			case '\n': sb.append("&#10;"); break;
			case '\r': sb.append("&#13;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String unescape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int semi = c == '&' ? s.indexOf(';', i) : -1;
			if (semi < 0) {
				sb.append(c);
				i++;
				continue;
			}
			String entity = s.substring(i + 1, semi);
			if (entity.equals("amp")) {
				sb.append('&');
			} else if (entity.equals("lt")) {
				sb.append('<');
			} else if (entity.equals("gt")) {
				sb.append('>');
			} else if (entity.equals("quot")) {
				sb.append('"');
			} else if (entity.equals("apos")) {
				sb.append('\'');
			} else if (entity.startsWith("#")) {
				sb.append((char) Integer.parseInt(entity.substring(1)));
			} else {
				sb.append(c);
				i++;
				continue;
			}
			i = semi + 1;
		}
		return sb.toString();
	}
}
