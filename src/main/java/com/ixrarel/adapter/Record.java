/*
 * Holds one order record with its place, money, times, server, status and comment fields, all set
 * and read through plain accessors with no checks or conversion. Times and statuses stay as the
 * server's strings, coordinates are primitives and the money fields are boxed. Being Serializable,
 * a Record can go whole into an Intent or Bundle.
 */
package com.ixrarel.adapter;

import java.io.Serializable;

/**
 * One wash order as the server's history lists it (field names are its JSON names);
 * screens pass it on in a Bundle.
 */
public class Record implements Serializable {

	/**
	 * Serialized Records read back only while this value matches the one they were written with.
	 */
	private static final long serialVersionUID = 1L;

	private String service_id;
	/**
	 * An int, unlike the string status fields; what each value means is set by the server.
	 */
	private int service_type;
	/**
	 * Time fields are strings kept as the server wrote them; nothing here parses them.
	 */
	private String order_time;
	private String appoint_time;
	private String address;
	/**
	 * Primitive doubles, so an absent coordinate reads as 0.0 rather than null.
	 */
	private double longitude;
	private double latitude;
	private String pnumber;
	/**
	 * Boxed Double, so a missing amount stays null, and code that unboxes it then gets a
	 * NullPointerException.
	 */
	private Double fee;
	private Double actual_amount;
	private Double virtual_amount;
	private String take_time;
	private String finish_time;
	private String pay_time;
	private String server_id;
	private String server_name;
	private String server_mobile;
	private String server_pcomment;
	private String server_ncomment;
	private String service_status;
	private String settle_status;
	private String comment_type;
	private String user_mobile;
	private String user_id;

	public String getService_id() {
		return service_id;
	}

	public void setService_id(String service_id) {
		this.service_id = service_id;
	}

	public int getService_type() {
		return service_type;
	}

	public void setService_type(int service_type) {
		this.service_type = service_type;
	}

	public String getOrder_time() {
		return order_time;
	}

	public void setOrder_time(String order_time) {
		this.order_time = order_time;
	}

	public String getAppoint_time() {
		return appoint_time;
	}

	public void setAppoint_time(String appoint_time) {
		this.appoint_time = appoint_time;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public String getPnumber() {
		return pnumber;
	}

	public void setPnumber(String pnumber) {
		this.pnumber = pnumber;
	}

	public Double getFee() {
		return fee;
	}

	public void setFee(Double fee) {
		this.fee = fee;
	}

	public Double getActual_amount() {
		return actual_amount;
	}

	public void setActual_amount(Double actual_amount) {
		this.actual_amount = actual_amount;
	}

	public Double getVirtual_amount() {
		return virtual_amount;
	}

	public void setVirtual_amount(Double virtual_amount) {
		this.virtual_amount = virtual_amount;
	}

	public String getTake_time() {
		return take_time;
	}

	public void setTake_time(String take_time) {
		this.take_time = take_time;
	}

	public String getFinish_time() {
		return finish_time;
	}

	public void setFinish_time(String finish_time) {
		this.finish_time = finish_time;
	}

	public String getPay_time() {
		return pay_time;
	}

	public void setPay_time(String pay_time) {
		this.pay_time = pay_time;
	}

	public String getServer_id() {
		return server_id;
	}

	public void setServer_id(String server_id) {
		this.server_id = server_id;
	}

	public String getServer_name() {
		return server_name;
	}

	public void setServer_name(String server_name) {
		this.server_name = server_name;
	}

	public String getServer_mobile() {
		return server_mobile;
	}

	public void setServer_mobile(String server_mobile) {
		this.server_mobile = server_mobile;
	}

	public String getServer_pcomment() {
		return server_pcomment;
	}

	public void setServer_pcomment(String server_pcomment) {
		this.server_pcomment = server_pcomment;
	}

	public void setServer_ncomment(String server_ncomment) {
		this.server_ncomment = server_ncomment;
	}

	public String getService_status() {
		return service_status;
	}

	public void setService_status(String service_status) {
		this.service_status = service_status;
	}

	public String getSettle_status() {
		return settle_status;
	}

	public void setSettle_status(String settle_status) {
		this.settle_status = settle_status;
	}

	public String getComment_type() {
		return comment_type;
	}

	public void setComment_type(String comment_type) {
		this.comment_type = comment_type;
	}

	public String getUser_mobile() {
		return user_mobile;
	}

	public String getUser_id() {
		return user_id;
	}
}
