package com.ixrarel.Chat;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Holds the one chat connection of the app, to ChatCommand.serverIP port 5222.
 */
public class XmppManage {

	private static final int SERVER_PORT = 5222;
	private static volatile XMPPConnection connection = null;

	/** Makes the connection when there is none; ChatService connects and logs in with it. */
	public static synchronized void openConnection() {
		if (connection == null) {
			connection = new XMPPConnection(ChatCommand.serverIP, SERVER_PORT);
		}
	}

	public static synchronized XMPPConnection getConnection() {
		if (connection == null) {
			openConnection();
		}
		return connection;
	}

	public static boolean isConnected() {
		// The volatile field is read once, so the null check and the call see the same connection
		// even if logout clears it meanwhile.
		XMPPConnection c = connection;
		return c != null && c.isConnected();
	}

	public static synchronized void logout() {
		if (connection != null) {
			connection.disconnect();
			// Clearing after disconnect makes the next getConnection build a fresh connection.
			connection = null;
		}
	}

	public boolean isAuthenticated() {
		XMPPConnection c = connection;
		return c != null && c.isAuthenticated();
	}
}
