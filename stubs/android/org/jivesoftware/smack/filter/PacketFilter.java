// Stand-in for the modified smack library (org.jivesoftware.smack) the app was written against:
// only the members the app calls.
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

public interface PacketFilter {

	public boolean accept(Packet packet);
}
