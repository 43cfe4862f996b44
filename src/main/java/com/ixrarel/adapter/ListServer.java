package com.ixrarel.adapter;

import java.util.List;

/** The server's answer to "getNearby": {code, message: [Server]}. */
public class ListServer {

	private int code;
	private List<Server> message;

	public int getCode() {
		return code;
	}

	public List<Server> getMessage() {
		return message;
	}
}
