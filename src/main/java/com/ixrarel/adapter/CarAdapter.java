package com.ixrarel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixrarel.R;

import java.util.ArrayList;

/**
 * The user's plates; each row (item_car) holds the plate and the delete and cancel
 * buttons that CarSetActivity shows on a row when it is clicked.
 */
public class CarAdapter extends BaseAdapter {

	private ArrayList<String> cars;
	private LayoutInflater inflater;

	public CarAdapter(ArrayList<String> cars, Context context) {
		// The list is kept by reference, not copied; changes to it show after
		// notifyDataSetChanged.
		this.cars = cars;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return cars.size();
	}

	@Override
	public Object getItem(int position) {
		return cars.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so a plate's id changes when a plate before it is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// A new row is inflated only when no recycled one is given; the plate is set on every
			// call.
			view = inflater.inflate(R.layout.item_car, parent, false);
		}
		((TextView) view.findViewById(R.id.car_plate)).setText(cars.get(position));
		// a reused row must not keep the buttons shown for another plate
		view.findViewById(R.id.delete).setVisibility(View.GONE);
		view.findViewById(R.id.cancel).setVisibility(View.GONE);
		return view;
	}
}
