/*
 * Binds a list of MapData places to rows that show each place's address. The list is held, not
 * copied, so changes to it appear after notifyDataSetChanged.
 */
package com.ixrarel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixrarel.R;

import java.util.List;

/** The places a search found, each row (location_item) showing the address. */
public class PoiSearchAdapter extends BaseAdapter {

	private List<MapData> places;
	private LayoutInflater inflater;

	public PoiSearchAdapter(Context context, List<MapData> places) {
		this.places = places;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return places.size();
	}

	@Override
	public Object getItem(int position) {
		return places.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row is reused and only its text is replaced.
		if (view == null) {
			view = inflater.inflate(R.layout.location_item, parent, false);
		}
		((TextView) view.findViewById(R.id.txtSearchPlace)).setText(places.get(position).getAdress());
		return view;
	}
}
