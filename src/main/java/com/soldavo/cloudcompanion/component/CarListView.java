/*
 * Wraps a ListView whose adapter is built in setData from CarEntity items. Each row shows the
 * car's name and ip. The click listener installed by init picks the target screen by whether the
 * tapped entity has an id.
 */
package com.soldavo.cloudcompanion.component;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.soldavo.cloudcompanion.activity.ConnectCarActivity;
import com.soldavo.cloudcompanion.entity.CarEntity;

import java.util.ArrayList;

/**
 * The list of cars: name and ip per row. Tapping a car connects to it; tapping the "add car" row
 * (no id) opens the system Wi-Fi settings so the phone can join a car.
 */
public class CarListView extends ListView {

	public CarListView(Context context) {
		super(context);
		// Both constructors install the click handler, so a list inflated from XML behaves the
		// same as one built in code.
		init();
	}

	public CarListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Items are CarEntity because setData is the only place an adapter is set.
				CarEntity car = (CarEntity) parent.getItemAtPosition(position);
				Intent intent;
				// A null id marks the add-car row, built by the name-only CarEntity constructor.
				if (car.id != null) {
					intent = new Intent(getContext(), ConnectCarActivity.class);
					intent.putExtra("car", car);
				} else {
					intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				}
				// Started from the view's own context.
				getContext().startActivity(intent);
			}
		});
	}

	public void setData(ArrayList<CarEntity> data) {
		setAdapter(new ArrayAdapter<CarEntity>(getContext(), android.R.layout.simple_list_item_2,
				android.R.id.text1, data) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				CarEntity car = getItem(position);
				TextView ip = (TextView) row.findViewById(android.R.id.text2);
				((TextView) row.findViewById(android.R.id.text1)).setText(car.name);
				ip.setText(car.ip);
				// Set in both cases, because a recycled row may have hidden it for the add-car
				// item.
				ip.setVisibility(car.id != null ? View.VISIBLE : View.GONE);
				return row;
			}
		});
	}
}
