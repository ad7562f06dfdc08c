/*
 * Shows one list row per key, with the key on the first line and that key's value from the event
 * map on the second. Rows are reused when the list supplies one, and Long values are shown as
 * dates.
 */
package com.valvito.optima.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valvito.optima.R;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class EventDetailsMapAdapter extends ArrayAdapter<String>{

	private final Context mContext;
	private final List<String> mKeys;
	private final Map<String, Object> mEventMap;
	
	public EventDetailsMapAdapter(Context context, List<String> keys,  Map<String, Object> eventMap) {
		super(context, R.layout.event_details_list, keys);
		this.mContext = context;
		this.mKeys = keys;
		this.mEventMap = eventMap;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		String key = mKeys.get(position);
		View rowView = null;
		
		// A recycled row has the same layout, so only its two texts need to be reset below.
		if (convertView == null) {
			rowView = inflater.inflate(R.layout.event_details_list, parent, false);
		} else {
			rowView = convertView;
		}
		
		TextView firstLine = (TextView) rowView.findViewById(R.id.event_details_firstLine);
		TextView secondLine = (TextView) rowView.findViewById(R.id.event_details_secondLine);
		
		firstLine.setText(key);
		// A key missing from the map gives null, which String.valueOf shows as the text "null".
		Object value = mEventMap.get(key);
		// Long values are timestamps
		if (value instanceof Long) {
			secondLine.setText(new Date((Long) value).toString());
		} else {
			secondLine.setText(String.valueOf(value));
		}
		
		firstLine.setSelected(true);
		secondLine.setSelected(true);
		
		return rowView;
		
	}

}
