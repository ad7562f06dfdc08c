/*
 * Shows a list of strings as one-line rows, using generic_icons_list with its second line and both
 * icons hidden.
 */
package com.valvito.optima.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valvito.optima.R;

import java.util.List;

public class ModArrayAdapter extends ArrayAdapter<String> {
	private Context context;
	private List<String> values;

	public ModArrayAdapter(Context context, List<String> values) {
		super(context, R.layout.generic_icons_list, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		String value = values.get(position);
		// A new row is inflated on every call and convertView is ignored, so no earlier row's
		// state can carry over.
		View rowView = inflater.inflate(R.layout.generic_icons_list, parent,
				false);
		TextView firstLine = (TextView) rowView
				.findViewById(R.id.generic_firstLine);
		View secondLine = rowView
				.findViewById(R.id.generic_secondLine);
		View icon = rowView
				.findViewById(R.id.generic_icon);
		View rightIcon = rowView
				.findViewById(R.id.generic_right_icon);
		
		// Only the first line is filled, so the secondary text and both icons are hidden.
		secondLine.setVisibility(View.GONE);
		icon.setVisibility(View.GONE);
		rightIcon.setVisibility(View.GONE);
		
		firstLine.setText(value);
		
		return rowView;
	}
	
}
