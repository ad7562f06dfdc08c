/*
 * Builds the rows of a sliding navigation menu from a list of titles, giving each its icon and
 * marking the row whose position equals MainActivity's checked position. The context must be a
 * MainActivity, since getView casts it to read that position.
 */
package com.valvito.optima.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvito.optima.MainActivity;
import com.valvito.optima.R;

import java.util.List;

public class SlidingLayerListAdapter extends ArrayAdapter<String> {
	private final Context context;
	private List<String> values;

	public SlidingLayerListAdapter(Context context, List<String> values) {
		super(context, R.layout.sliding_icons_list, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		String value = values.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.sliding_icons_list, parent, false);
		}
		// Set on every call so the recycled row has the selector drawable whose state is set just
		// below.
		convertView.setBackgroundResource(R.drawable.sliding_listview_background_selector);
		final TextView iconTitle = (TextView) convertView.findViewById(R.id.sliding_list_title);
		// The negated attribute in the else branch marks state_checked as absent, so the selector
		// shows its unchecked look; text is black either way.
		if (((MainActivity) context).getCheckedPosition() == position) {
			convertView.getBackground().setState(new int[] { android.R.attr.state_checked });
			iconTitle.setTextColor(0xFF000000);
		} else {
			convertView.getBackground().setState(new int[] { -android.R.attr.state_checked });
			iconTitle.setTextColor(0xFF000000);
		}
		final ImageView imageView = (ImageView) convertView.findViewById(R.id.sliding_list_icon);
		iconTitle.setText(value);

		// Titles match ignoring case; a title other than these five sets no image.
		if (value.equalsIgnoreCase("SEARCH")) {
			imageView.setImageResource(R.drawable.search_icon_white);
		} else if (value.equalsIgnoreCase("NE TREE")) {
			imageView.setImageResource(R.drawable.ne_tree);
		} else if (value.equalsIgnoreCase("IP CAM")) {
			imageView.setImageResource(R.drawable.ne_groups);
		} else if (value.equalsIgnoreCase("FAVORITES")) {
			imageView.setImageResource(R.drawable.favorites);
		} else if (value.equalsIgnoreCase("MY PROFILE")) {
			imageView.setImageResource(R.drawable.my_profile);
		}

		return convertView;
	}
}
