/*
 * Stand-in for the app's backend (HTTP, port 35000) and chat server (port 5222):
 * a washer (a "server" in the app's words) as the replacement keeps it in memory.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.List;

public class Washer {
	public String server_id;
	public String name;
	public String mobile;
	public double latitude;
	public double longitude;
	public int good;
	public int bad;
	/** chat messages sent to this washer's mobile */
	final transient List<Stanza> inbox = new ArrayList<Stanza>();
}
