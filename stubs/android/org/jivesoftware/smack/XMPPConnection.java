// Stand-in for the modified smack library (org.jivesoftware.smack) the app was written against:
// a connection to the chat server with the members the app calls. It speaks one line of UTF-8 XML
// per stanza over TCP: <auth user=".." password=".."/> answered
// <success/> or <failure/>, then messages as Message.toXML() writes them. A daemon reader thread
// hands each incoming message to the listeners whose filter accepts it; messages that arrive while
// no listener is registered (the server delivers the stored ones right after <success/>, before the
// app has added its listener) are kept and handed to the next listener added.
package org.jivesoftware.smack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class XMPPConnection {

	private final String host;
	private final int port;
	private Socket socket;
	private Writer writer;
	private volatile boolean connected = false;
	private volatile boolean authenticated = false;
	private String authAnswer;
	private final Map<PacketListener, PacketFilter> listeners = new LinkedHashMap<PacketListener, PacketFilter>();
	private final List<Packet> unheard = new ArrayList<Packet>();

	public XMPPConnection(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public synchronized void connect() throws XMPPException {
		if (connected) {
			return;
		}
		try {
			socket = new Socket(host, port);
			writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			final Socket readSocket = socket;
			connected = true;
			authAnswer = null;
			Thread readerThread = new Thread(new Runnable() {
				public void run() {
					read(reader, readSocket);
				}
			}, "smack reader " + host + ":" + port);
			readerThread.setDaemon(true);
			readerThread.start();
		} catch (IOException e) {
			closeSocket();
			throw new XMPPException("cannot connect to " + host + ":" + port, e);
		}
	}

	public void login(String user, String password) throws XMPPException {
		synchronized (this) {
			if (!connected) {
				throw new XMPPException("Not connected to server.");
			}
			authAnswer = null;
			try {
				write("<auth user=\"" + Message.escape(user) + "\" password=\"" + Message.escape(password) + "\"/>");
			} catch (IOException e) {
				disconnect();
				throw new XMPPException("cannot send the login", e);
			}
			while (authAnswer == null && connected) {
				try {
					wait();
				} catch (InterruptedException e) {
					throw new XMPPException("login interrupted", e);
				}
			}
			if ("<success/>".equals(authAnswer)) {
				authenticated = true;
				return;
			}
		}
		throw new XMPPException("login failed for " + user);
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void sendPacket(Packet packet) {
		synchronized (this) {
			if (!connected) {
				throw new IllegalStateException("Not connected to server.");
			}
			try {
				write(packet.toXML());
				return;
			} catch (IOException e) {
				disconnect();
			}
		}
		throw new IllegalStateException("Not connected to server.");
	}

	public void addPacketListener(PacketListener listener, PacketFilter filter) {
		List<Packet> kept;
		synchronized (listeners) {
			listeners.put(listener, filter);
			kept = new ArrayList<Packet>(unheard);
			unheard.clear();
		}
		// Replaying the kept packets to a newly added listener is this stub's own behaviour; smack
		// hands a listener only the packets that arrive after it is registered.
		for (Packet packet : kept) {
			if (filter == null || filter.accept(packet)) {
				listener.processPacket(packet);
			}
		}
	}

	public void removePacketListener(PacketListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public synchronized void disconnect() {
		connected = false;
		authenticated = false;
		closeSocket();
		notifyAll();
	}

	private void write(String line) throws IOException {
		writer.write(line + "\n");
		writer.flush();
	}

	private void closeSocket() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
			socket = null;
		}
	}

	private void read(BufferedReader reader, Socket readSocket) {
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.equals("<success/>") || line.equals("<failure/>")) {
					synchronized (this) {
						authAnswer = line;
						notifyAll();
					}
				} else {
					try {
						Message message = Message.parse(line);
						if (message != null) {
							deliver(message);
						}
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (IOException e) {
		}
		synchronized (this) {
			if (socket == readSocket) {
				disconnect();
			}
		}
	}

	private void deliver(Packet packet) {
		Map<PacketListener, PacketFilter> current;
		synchronized (listeners) {
			if (listeners.isEmpty()) {
				unheard.add(packet);
				return;
			}
			current = new LinkedHashMap<PacketListener, PacketFilter>(listeners);
		}
		for (Map.Entry<PacketListener, PacketFilter> entry : current.entrySet()) {
			if (entry.getValue() == null || entry.getValue().accept(packet)) {
				entry.getKey().processPacket(packet);
			}
		}
	}
}
