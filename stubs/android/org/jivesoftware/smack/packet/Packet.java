// Stand-in for the modified smack library (org.jivesoftware.smack) the app was written against:
// a stanza; toXML() gives its one-line wire form.
package org.jivesoftware.smack.packet;

public abstract class Packet {

	public abstract String toXML();
}
