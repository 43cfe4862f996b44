package com.ixrarel.Chat;

import java.io.Serializable;

/**
 * One chat message as the chat list shows it. from is "IN" or "OUT", type "text", "image" or "voice";
 * msg is the text or the image's or voice's file path; date the time in milliseconds; time the voice's length.
 */
public class Msg implements Serializable {

	/**
	 * Changing this value makes Msg objects serialized before the change fail to read back.
	 */
	private static final long serialVersionUID = 1L;

	public String orderid;
	public String userid;
	public String msg;
	public String date;
	public String from;
	public String type;
	public String time;

	public Msg(String userid, String msg, String date, String from, String type, String time) {
		this.userid = userid;
		this.msg = msg;
		this.date = date;
		this.from = from;
		this.type = type;
		this.time = time;
	}

	/**
	 * Only this form sets orderid; through the six-argument form orderid stays null.
	 */
	public Msg(String orderid, String userid, String msg, String date, String from, String type, String time) {
		this(userid, msg, date, from, type, time);
		this.orderid = orderid;
	}

	public String getOrderid() {
		return orderid;
	}

	public String getUserid() {
		return userid;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
