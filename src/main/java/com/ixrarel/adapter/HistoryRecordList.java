package com.ixrarel.adapter;

import java.util.List;

/** The server's answer to "history": {code, message: {totalCount, data: [Record]}}. */
public class HistoryRecordList {

	private int code;
	private Page message;

	public int getCode() {
		return code;
	}

	public Page getMessage() {
		return message;
	}

	public static class Page {

		private int totalCount;
		private List<Record> data;

		public int getTotalCount() {
			return totalCount;
		}

		public List<Record> getData() {
			return data;
		}
	}
}
