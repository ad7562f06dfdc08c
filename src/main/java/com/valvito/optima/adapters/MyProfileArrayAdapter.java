/*
 * Lists profile menu entries by label. Three exact labels get a description line and an icon, and
 * any other string shows only its label. getView reuses a recycled row, so each branch sets the
 * visibility of both the second line and the icon.
 */
package com.valvito.optima.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvito.optima.R;

import java.util.List;

public class MyProfileArrayAdapter extends ArrayAdapter<String> {
	private Context context;
	private List<String> values;

	public MyProfileArrayAdapter(Context context, List<String> values) {
		super(context, R.layout.my_profile_icons_list, values);
		this.context = context;
		this.values = values;
	}

	public List<String> getValues() {
		// This returns the adapter's own list reference rather than a copy.
		return values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		String value = values.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.my_profile_icons_list, parent,
					false);
		}
		TextView firstLine = (TextView) convertView
				.findViewById(R.id.generic_firstLine);
		TextView secondLine = (TextView) convertView
				.findViewById(R.id.generic_secondLine);
		ImageView icon = (ImageView) convertView
				.findViewById(R.id.generic_icon);
		ImageView rightIcon = (ImageView) convertView
				.findViewById(R.id.generic_right_icon);
		
		firstLine.setText(value);
		
		// Labels are matched exactly and case-sensitively, so "optima info" would fall to the
		// plain branch.
		if (value.equals("Optima Info")){
			secondLine.setText("Optima Server Info, Favorites Options, e.t.c.");
			secondLine.setVisibility(View.VISIBLE);
			icon.setImageResource(R.drawable.ic_action_globe_black);
			icon.setVisibility(View.VISIBLE);
		} else if (value.equals("NE Tree Preferences")){
			secondLine.setText("Severity Filter, List Sorting, e.t.c.");
			secondLine.setVisibility(View.VISIBLE);
			icon.setImageResource(R.drawable.ic_action_settings_black);
			icon.setVisibility(View.VISIBLE);
		} else if (value.equals("Event View Preferences")){
			secondLine.setText("Status Filter, Events Per Page, e.t.c.");
			secondLine.setVisibility(View.VISIBLE);
			icon.setImageResource(R.drawable.ic_action_list_2_black);
			icon.setVisibility(View.VISIBLE);
		} else {
			// Both views are hidden here so that a recycled row from a described entry does not
			// keep its text or icon.
			secondLine.setVisibility(View.GONE);
			icon.setVisibility(View.GONE);
		}
		// The right icon is hidden for every row.
		rightIcon.setVisibility(View.GONE);
		return convertView;
	}
}
