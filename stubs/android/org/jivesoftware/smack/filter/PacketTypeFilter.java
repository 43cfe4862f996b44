// Stand-in for the modified smack library (org.jivesoftware.smack) the app was written against:
// accepts the packets of one class.
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

public class PacketTypeFilter implements PacketFilter {

	private Class<?> packetType;

	public PacketTypeFilter(Class<?> packetType) {
		this.packetType = packetType;
	}

	public boolean accept(Packet packet) {
		return packetType.isInstance(packet);
	}
}
