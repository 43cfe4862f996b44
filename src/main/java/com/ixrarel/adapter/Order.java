/*
 * Carries an order between screens as a Serializable Intent extra. Most fields have only getters,
 * so this class reads them and never writes them. Type, time, place and car also have setters for
 * the order built before sending: OrderSetActivity sets type to "preview" or "now" and time as a
 * "yyyy-MM-dd kk:mm:ss" string.
 */
package com.ixrarel.adapter;

import java.io.Serializable;

/**
 * An order message from the chat server (field names are its JSON names), and the order
 * OrderSetActivity prepares (type, time, place and car).
 */
public class Order implements Serializable {

	/**
	 * Serialized Orders read back only while this value matches the one they were written with.
	 */
	private static final long serialVersionUID = 1L;

	private String action;
	private String order_id;
	private String description;
	private String actual_amount;
	private String virtual_amount;
	private String actual_balance;
	private String virtual_balance;
	private String server_id;
	private String server_name;
	private String server_mobile;
	private String p_comment;
	private String n_comment;
	private String type;
	private String time;
	private String order_adress;
	/**
	 * Longitude and latitude stay strings, taken as they are from the parts of the place string.
	 */
	private String order_longitude;
	private String order_latitude;
	private String car_number;

	public String getAction() {
		return action;
	}

	public String getOrder_id() {
		return order_id;
	}

	public String getDescription() {
		return description;
	}

	public String getActual_amount() {
		return actual_amount;
	}

	public String getVirtual_amount() {
		return virtual_amount;
	}

	public String getActual_balance() {
		return actual_balance;
	}

	public String getVirtual_balance() {
		return virtual_balance;
	}

	public String getServer_id() {
		return server_id;
	}

	public String getServer_name() {
		return server_name;
	}

	public String getServer_mobile() {
		return server_mobile;
	}

	public String getP_comment() {
		return p_comment;
	}

	public String getN_comment() {
		return n_comment;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getOrder_adress() {
		return order_adress;
	}

	public void setOrder_adress(String order_adress) {
		this.order_adress = order_adress;
	}

	public String getOrder_longitude() {
		return order_longitude;
	}

	public void setOrder_longitude(String order_longitude) {
		this.order_longitude = order_longitude;
	}

	public String getOrder_latitude() {
		return order_latitude;
	}

	public void setOrder_latitude(String order_latitude) {
		this.order_latitude = order_latitude;
	}

	public String getCar_number() {
		return car_number;
	}

	public void setCar_number(String car_number) {
		this.car_number = car_number;
	}
}
