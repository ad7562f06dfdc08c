package com.valvito.optima.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.valvito.optima.R;
import com.valvito.optima.beans.AppCategory;
import com.valvito.optima.util.Util;

import java.util.List;

/**
 * Row adapter for app categories that also keeps the checked names in mString as a comma-separated
 * string.
 */
public class AppCategoriesArrayAdapter extends ArrayAdapter<AppCategory> {

	private final Context context;
	private List<AppCategory> values;
	private String mString = "";

	public AppCategoriesArrayAdapter(Context context, List<AppCategory> values, String string) {
		super(context, R.layout.event_app_categories_icons_list, values);
		this.context = context;
		this.values = values;
		// string becomes the starting selection; no selection yet (null) starts empty.
		this.mString = string == null ? "" : string;
	}

	public List<AppCategory> getValues() {
		return values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		final AppCategory appCategory = values.get(position);


		View rowView = null;

		// A new row is inflated for every call, so no old listener carries over from a reused
		// view.
		rowView = inflater.inflate(R.layout.event_app_categories_icons_list, parent, false);

		TextView appCategoryName = (TextView) rowView.findViewById(R.id.app_category_name);
		TextView appCategoryDescription = (TextView) rowView.findViewById(R.id.app_category_description);
		CheckBox checkbox = (CheckBox) rowView.findViewById(R.id.app_category_checkbox);
		

		appCategoryName.setText(appCategory.getName());
		appCategoryDescription.setText(appCategory.getDescription());
		
		// Selected state lets the text scroll as a marquee if the layout uses marquee ellipsizing.
		appCategoryName.setSelected(true);
		appCategoryDescription.setSelected(true);
	    // The checked state is set before the listener is attached, so restoring it does not edit
	    // mString.
	    if (("," + mString + ",").contains("," + appCategory.getName() + ",")) {
	    	checkbox.setChecked(true);
	    } else
	      checkbox.setChecked(false);

	    // Keeps mString as a comma-separated list of the checked category names
	    checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

	      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        if (isChecked) {
	        	if (mString != null) {
	        		if (mString.equals(""))
	        			mString += appCategory.getName();
	        		else
	        			mString += "," + appCategory.getName();
	        	}
	        } else {
	        	if (mString != null && !mString.equals("")) {
	        		if (mString.contains(appCategory.getName())) {
	        			// Only the whole name is removed: "b" from "a,b,c" leaves ",a,c,", and the
	        			// leading and trailing commas are stripped to give "a,c". A name that only
	        			// appears inside another, like "b" in "a,bc", leaves the string as it was.
	        			mString = ("," + mString + ",").replace("," + appCategory.getName() + ",", ",");
	        			if (mString.contains(",,"))
	        				mString = mString.replaceAll(",,", ",");
	        			if (mString.startsWith(","))
	        				mString = mString.substring(1);
	        			if (mString.endsWith(","))
	        				mString = mString.substring(0, mString.length() - 1);
	        		}
	        	}
	        }
	      }
	    });

	    Util.d(this, appCategory.toString());

		return rowView;
	}

	public String getmString() {
		return mString;
	}

}
