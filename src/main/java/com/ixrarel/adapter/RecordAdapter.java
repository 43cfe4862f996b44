/*
 * Binds a list of Record objects to rows of the record_item layout and reuses recycled rows. Each
 * row shows the server name, plate, address, a shortened time and a status text chosen from the
 * service and settle statuses.
 */
package com.ixrarel.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixrarel.R;
import com.ixrarel.util.TimeUtil;

import java.util.List;

/** The user's orders, each row (record_item) showing washer, plate, place, time and status. */
public class RecordAdapter extends BaseAdapter {

	/**
	 * Held by reference, so positions from getCount, getItem and getView all index this same list.
	 */
	private List<Record> records;
	private LayoutInflater inflater;

	/** The handler RecordActivity passes is not needed to show the rows. */
	public RecordAdapter(Context context, List<Record> records, Handler handler) {
		this.records = records;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids change whenever the list's order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row already has the layout, so it is inflated only when there is none to
		// reuse.
		if (view == null) {
			view = inflater.inflate(R.layout.record_item, parent, false);
		}
		Record record = records.get(position);
		((TextView) view.findViewById(R.id.record_seller)).setText(record.getServer_name());
		((TextView) view.findViewById(R.id.record_carnumber)).setText(record.getPnumber());
		((TextView) view.findViewById(R.id.record_place)).setText(record.getAddress());
		// service type 2 is an appointment, 1 a wash now
		String time = record.getService_type() == 2 ? record.getAppoint_time() : record.getOrder_time();
		((TextView) view.findViewById(R.id.record_time)).setText(TimeUtil.getShortTime(time));
		TextView status = (TextView) view.findViewById(R.id.record_status);
		String serviceStatus = record.getService_status();
		if ("SERVICE_WAIT".equals(serviceStatus)) {
			status.setText(R.string.wait_for_take);
		} else if ("SERVICE_TAKEN".equals(serviceStatus)) {
			status.setText(R.string.already_taken);
		} else if ("SERVICE_ING".equals(serviceStatus)) {
			status.setText(R.string.service_ing);
		} else if ("SERVICE_FINISHED".equals(serviceStatus)) {
			// A finished service counts as finished only once settled; for example
			// SERVICE_FINISHED with any other settle status shows the unpaid text.
			if ("SETTLE_FINISHED".equals(record.getSettle_status())) {
				status.setText(R.string.service_finish);
			} else {
				status.setText(R.string.unpaid);
			}
		} else {
			// An unknown service status is shown as the raw status text.
			status.setText(serviceStatus);
		}
		return view;
	}
}
