// Stand-in for the modified smack library (org.jivesoftware.smack) the app was written against:
// accepts a packet when one of its filters does.
package org.jivesoftware.smack.filter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.Packet;

public class OrFilter implements PacketFilter {

	private List<PacketFilter> filters = new CopyOnWriteArrayList<PacketFilter>();

	public OrFilter() {
	}

	public void addFilter(PacketFilter filter) {
		filters.add(filter);
	}

	public boolean accept(Packet packet) {
		for (PacketFilter filter : filters) {
			if (filter.accept(packet)) {
				return true;
			}
		}
		return false;
	}
}
