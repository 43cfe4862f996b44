/*
 * Stand-in for the app's chat server (port 5222): one message stanza of its line protocol,
 * <message from_type=".." from_jid=".." from=".." to=".." action=".." category=".." order_id=".."><body>..</body></message>,
 * attributes with null values left out, attribute values and body XML-escaped.
 */
package stubs.server;

import static org.jivesoftware.smack.packet.Message.escape;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Stanza {
	public String from_type;
	public String from_jid;
	public String from;
	public String to;
	public String action;
	public String category;
	public String order_id;
	public String body;

	static Stanza fromElement(Element e) {
		Stanza s = new Stanza();
		s.from_type = attr(e, "from_type");
		s.from_jid = attr(e, "from_jid");
		s.from = attr(e, "from");
		s.to = attr(e, "to");
		s.action = attr(e, "action");
		s.category = attr(e, "category");
		s.order_id = attr(e, "order_id");
		NodeList bodies = e.getElementsByTagName("body");
		if (bodies.getLength() > 0)
			s.body = bodies.item(0).getTextContent();
		return s;
	}

	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	public String toXML() {
		StringBuilder sb = new StringBuilder("<message");
		put(sb, "from_type", from_type);
		put(sb, "from_jid", from_jid);
		put(sb, "from", from);
		put(sb, "to", to);
		put(sb, "action", action);
		put(sb, "category", category);
		put(sb, "order_id", order_id);
		sb.append('>');
		if (body != null)
			sb.append("<body>").append(escape(body)).append("</body>");
		return sb.append("</message>").toString();
	}

	private static void put(StringBuilder sb, String name, String value) {
		if (value != null)
			sb.append(' ').append(name).append("=\"").append(escape(value)).append('"');
	}
}
