/*
 * Renders LiveViewItem rows in a list. Each row shows the item's label, an icon and a second line.
 * The icon is picked from the item's render type, render option, label and color. The second line
 * is either the item's own text or a severity word derived from its color. getView reuses a
 * recycled row when given one, so it resets icon visibility and the status text's size and color
 * on every call. setData swaps the list that getView, getCount and getItem all read.
 */
package com.valvito.optima.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvito.optima.R;
import com.valvito.optima.beans.LiveViewItem;
import com.valvito.optima.util.Util;

import java.util.List;

public class LiveViewItemArrayAdapter extends ArrayAdapter<LiveViewItem> {
	private Context context;
	/**
	 * The rows come from this list, which setData replaces by reference.
	 */
	private List<LiveViewItem> values;

	public LiveViewItemArrayAdapter(Context context, List<LiveViewItem> values) {
		super(context, R.layout.generic_icons_list, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The inflater is fetched on every call but is only used when no recycled row is passed
		// in.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LiveViewItem value = values.get(position);
		// A recycled row still carries the previous item's settings, so every property changed
		// below must be set on every path.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.liveview_icons_list,
					parent, false);
		}
		TextView labelView = (TextView) convertView
				.findViewById(R.id.liveview_firstLine);
		TextView statusView = (TextView) convertView
				.findViewById(R.id.liveview_secondLine);
		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.liveview_icon);

		String label = value.getLabel();

		labelView.setText(label);
		
		// A result of 0 means selectIcon found no match, and the image is then hidden.
		int res = this.selectIcon(value);
		
		if (res != 0){
			imageView.setImageResource(res);
			// a recycled row may have had its icon hidden
			imageView.setVisibility(View.VISIBLE);
		} else {
			imageView.setVisibility(View.GONE);
		}

		Util.d(this, "Item: " + value.toString());

		labelView.setSelected(true);

		// A null or empty text falls to the severity line. For example, color "RED" with no text
		// shows "Severity: Critical" in the smaller, faded style.
		if (value.getText() != null && !value.getText().equals("")) {
			statusView.setText(value.getText());
			statusView.setSelected(true);
			// Size and color are set in both branches because a recycled row keeps whatever the
			// previous item set.
			statusView.setTextSize(15);
			statusView.setTextColor(Color.parseColor("#000000"));
		} else {
			statusView.setText("Severity: " + getStatus(value));
			// #66000000 is black with alpha 0x66 (102 of 255), a faded form of the black used in
			// the other branch.
			statusView.setTextColor(Color.parseColor("#66000000"));
			statusView.setTextSize(12);
		}

		return convertView;
	}
	
	/**
	 * Matches renderType first and case-sensitively, then the label or renderOption, then the
	 * color ignoring case. An unknown or null renderType, or a color outside the seven handled
	 * names, ends at a return of 0. Example: "OUTLINE", option "Battery", color "Red" gives
	 * ic_action_flash_red, while the same item with color "purple" gives 0.
	 */
	private int selectIcon(LiveViewItem item){
		int result = 0; //default 0, no icon
		// The black info icon is used for an item without a color under TEXT and under the
		// fallback branches of LIGHT and OUTLINE.
		int defaultIcon = R.drawable.ic_action_info_black;
		
		String label = item.getLabel();
		String renderType = item.getRenderType();
		String color = item.getColor();
		String renderOption = item.getRenderOption();
		
		// A null color or option becomes "n/a", so the equalsIgnoreCase calls below cannot throw
		// and a missing value matches like the literal "n/a".
		if (color == null){ color = "n/a"; }
		if (renderOption == null){ renderOption = "n/a"; }
		
		if (renderType != null){
			if (renderType.equals("TEXT")){
				// Cyan shares the blue icon in each ladder except LIGHT's fallback, where blue
				// instead shares cyan's indicator pad.
				if (color.equalsIgnoreCase("n/a")){ return defaultIcon; }
				else if (color.equalsIgnoreCase("blue")){ return R.drawable.ic_action_info_blue; }
				else if (color.equalsIgnoreCase("green")){ return R.drawable.ic_action_info_green; }
				else if (color.equalsIgnoreCase("cyan")){ return R.drawable.ic_action_info_blue; }
				else if (color.equalsIgnoreCase("yellow")){ return R.drawable.ic_action_info_yellow; }
				else if (color.equalsIgnoreCase("red")){ return R.drawable.ic_action_info_red; }
				else if (color.equalsIgnoreCase("orange")){ return R.drawable.ic_action_info_orange; }		
				
			} else if (renderType.equals("LIGHT")){
				// Only these three casings of "Door" match, and the door test runs before the
				// temperature test, so a label holding both words gets the exit icon. The label is
				// read without a null check, so a LIGHT item needs a non-null label.
				if (label.contains("Door") || label.contains("DOOR") || label.contains("door")){
					if (color.equalsIgnoreCase("n/a")){ return R.drawable.ic_action_exit_black; }
					else if (color.equalsIgnoreCase("blue")){ return R.drawable.ic_action_exit_blue; }
					else if (color.equalsIgnoreCase("green")){ return R.drawable.ic_action_exit_green; }
					else if (color.equalsIgnoreCase("cyan")){ return R.drawable.ic_action_exit_blue; }
					else if (color.equalsIgnoreCase("yellow")){ return R.drawable.ic_action_exit_yellow; }
					else if (color.equalsIgnoreCase("red")){ return R.drawable.ic_action_exit_red; }
					else if (color.equalsIgnoreCase("orange")){ return R.drawable.ic_action_exit_orange; }		
				} else if (label.contains("Temp") || label.contains("TEMP") || label.contains("temp") || label.contains("Temperature") || label.contains("TEMPERATURE") || label.contains("temperature")){
					if (color.equalsIgnoreCase("n/a")){ return R.drawable.ic_action_temperature_black; }
					else if (color.equalsIgnoreCase("blue")){ return R.drawable.ic_action_temperature_blue; }
					else if (color.equalsIgnoreCase("green")){ return R.drawable.ic_action_temperature_green; }
					else if (color.equalsIgnoreCase("cyan")){ return R.drawable.ic_action_temperature_blue; }
					else if (color.equalsIgnoreCase("yellow")){ return R.drawable.ic_action_temperature_yellow; }
					else if (color.equalsIgnoreCase("red")){ return R.drawable.ic_action_temperature_red; }
					else if (color.equalsIgnoreCase("orange")){ return R.drawable.ic_action_temperature_orange; }		
				} else {
					if (color.equalsIgnoreCase("n/a")){ return defaultIcon; }
					else if (color.equalsIgnoreCase("blue")){ return R.drawable.indicator_cyan_pad; }
					else if (color.equalsIgnoreCase("green")){ return R.drawable.indicator_green_pad; }
					else if (color.equalsIgnoreCase("cyan")){ return R.drawable.indicator_cyan_pad; }
					else if (color.equalsIgnoreCase("yellow")){ return R.drawable.indicator_yellow_pad; }
					else if (color.equalsIgnoreCase("red")){ return R.drawable.indicator_red_pad; }
					else if (color.equalsIgnoreCase("orange")){ return R.drawable.indicator_orange_pad; }	
				}
			} else if (renderType.equals("OUTLINE")){
				// Here the render option, matched ignoring case, picks the icon family, and any
				// other option falls to the info icons.
				if (renderOption.equalsIgnoreCase("thermometer")){
					if (color.equalsIgnoreCase("n/a")){ return R.drawable.ic_action_temperature_black; }
					else if (color.equalsIgnoreCase("blue")){ return R.drawable.ic_action_temperature_blue; }
					else if (color.equalsIgnoreCase("green")){ return R.drawable.ic_action_temperature_green; }
					else if (color.equalsIgnoreCase("cyan")){ return R.drawable.ic_action_temperature_blue; }
					else if (color.equalsIgnoreCase("yellow")){ return R.drawable.ic_action_temperature_yellow; }
					else if (color.equalsIgnoreCase("red")){ return R.drawable.ic_action_temperature_red; }
					else if (color.equalsIgnoreCase("orange")){ return R.drawable.ic_action_temperature_orange; }		
				} else if (renderOption.equalsIgnoreCase("rectangle")){
					if (color.equalsIgnoreCase("n/a")){ return R.drawable.ic_action_blob_black; }
					else if (color.equalsIgnoreCase("blue")){ return R.drawable.ic_action_blob_blue; }
					else if (color.equalsIgnoreCase("green")){ return R.drawable.ic_action_blob_green; }
					else if (color.equalsIgnoreCase("cyan")){ return R.drawable.ic_action_blob_blue; }
					else if (color.equalsIgnoreCase("yellow")){ return R.drawable.ic_action_blob_yellow; }
					else if (color.equalsIgnoreCase("red")){ return R.drawable.ic_action_blob_red; }
					else if (color.equalsIgnoreCase("orange")){ return R.drawable.ic_action_blob_orange; }
				} else if (renderOption.equalsIgnoreCase("battery")){
					if (color.equalsIgnoreCase("n/a")){ return R.drawable.ic_action_flash_black; }
					else if (color.equalsIgnoreCase("blue")){ return R.drawable.ic_action_flash_blue; }
					else if (color.equalsIgnoreCase("green")){ return R.drawable.ic_action_flash_green; }
					else if (color.equalsIgnoreCase("cyan")){ return R.drawable.ic_action_flash_blue; }
					else if (color.equalsIgnoreCase("yellow")){ return R.drawable.ic_action_flash_yellow; }
					else if (color.equalsIgnoreCase("red")){ return R.drawable.ic_action_flash_red; }
					else if (color.equalsIgnoreCase("orange")){ return R.drawable.ic_action_flash_orange; }
				} else {
					if (color.equalsIgnoreCase("n/a")){ return defaultIcon; }
					else if (color.equalsIgnoreCase("blue")){ return R.drawable.ic_action_info_blue; }
					else if (color.equalsIgnoreCase("green")){ return R.drawable.ic_action_info_green; }
					else if (color.equalsIgnoreCase("cyan")){ return R.drawable.ic_action_info_blue; }
					else if (color.equalsIgnoreCase("yellow")){ return R.drawable.ic_action_info_yellow; }
					else if (color.equalsIgnoreCase("red")){ return R.drawable.ic_action_info_red; }
					else if (color.equalsIgnoreCase("orange")){ return R.drawable.ic_action_info_orange; }	
				}
				
			} else if (renderType.equals("CAM")){
				// Camera items ignore color and get the red video icon.
				return R.drawable.ic_action_video_red;
			} else {
				// Any other render type gets no icon.
				return result;
			}
		}
		
		// This is reached when renderType is null or the color matched no branch of its ladder.
		return result;
	}
	
	/**
	 * Maps color, ignoring case, to the severity word for the second line. A null color, "n/a" or
	 * an unlisted color yields lowercase "unknown", while blue yields capitalized "Unknown".
	 */
	private String getStatus(LiveViewItem item){
		String color = item.getColor();

		if (color == null){ color = "n/a"; }
		
		if (color.equalsIgnoreCase("n/a")){ return "unknown"; }
		else if (color.equalsIgnoreCase("blue")){ return "Unknown"; }
		else if (color.equalsIgnoreCase("green")){ return "Information"; }
		else if (color.equalsIgnoreCase("cyan")){ return "Warning"; }
		else if (color.equalsIgnoreCase("yellow")){ return "Minor"; }
		else if (color.equalsIgnoreCase("red")){ return "Critical"; }
		else if (color.equalsIgnoreCase("orange")){ return "Major"; }
		
		return "unknown";
	}
	
	/**
	 * Only this adapter's own list reference is swapped; getCount and getItem read it. The list
	 * handed to the superclass constructor is not replaced here.
	 */
	public void setData(List<LiveViewItem> lvItems){
		this.values = lvItems;
		// This notify makes the list redraw from the new list.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return values.size();
	}

	@Override
	public LiveViewItem getItem(int position) {
		return values.get(position);
	}

}
