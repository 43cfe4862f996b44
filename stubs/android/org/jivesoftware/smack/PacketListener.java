// Stand-in for the modified smack library (org.jivesoftware.smack) the app was written against:
// only the members the app calls.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;

public interface PacketListener {

	public void processPacket(Packet packet);
}
