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
 * Row adapter for app categories that also keeps the checked names in mSelectedCategories as a
 * comma-separated string.
 */
public class AppCategoriesArrayAdapter extends ArrayAdapter<AppCategory> {

	private final Context context;
	private List<AppCategory> values;
	private String mSelectedCategories = "";

	public AppCategoriesArrayAdapter(Context context, List<AppCategory> values, String selectedCategories) {
		super(context, R.layout.event_app_categories_icons_list, values);
		this.context = context;
		this.values = values;
		// selectedCategories becomes the starting selection; no selection yet (null) starts empty.
		this.mSelectedCategories = selectedCategories == null ? "" : selectedCategories;
	}

	public List<AppCategory> getValues() {
		return values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		final AppCategory appCategory = values.get(position);


		// A new row is inflated for every call, so no old listener carries over from a reused
		// view.
		View rowView = inflater.inflate(R.layout.event_app_categories_icons_list, parent, false);

		TextView appCategoryName = (TextView) rowView.findViewById(R.id.app_category_name);
		TextView appCategoryDescription = (TextView) rowView.findViewById(R.id.app_category_description);
		CheckBox checkbox = (CheckBox) rowView.findViewById(R.id.app_category_checkbox);
		

		appCategoryName.setText(appCategory.getName());
		appCategoryDescription.setText(appCategory.getDescription());
		
		// Selected state lets the text scroll as a marquee if the layout uses marquee ellipsizing.
		appCategoryName.setSelected(true);
		appCategoryDescription.setSelected(true);
	    // The checked state is set before the listener is attached, so restoring it does not edit
	    // mSelectedCategories.
	    if (("," + mSelectedCategories + ",").contains("," + appCategory.getName() + ",")) {
	    	checkbox.setChecked(true);
	    } else
	      checkbox.setChecked(false);

	    // Keeps mSelectedCategories as a comma-separated list of the checked category names
	    checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

	      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        if (isChecked) {
	        	if (mSelectedCategories != null) {
	        		if (mSelectedCategories.equals(""))
	        			mSelectedCategories += appCategory.getName();
	        		else
	        			mSelectedCategories += "," + appCategory.getName();
	        	}
	        } else {
	        	if (mSelectedCategories != null && !mSelectedCategories.equals("")) {
	        		if (mSelectedCategories.contains(appCategory.getName())) {
	        			// Only the whole name is removed: "b" from "a,b,c" leaves ",a,c,", and the
	        			// leading and trailing commas are stripped to give "a,c". A name that only
	        			// appears inside another, like "b" in "a,bc", leaves the string as it was.
	        			mSelectedCategories = ("," + mSelectedCategories + ",").replace("," + appCategory.getName() + ",", ",");
	        			if (mSelectedCategories.contains(",,"))
	        				mSelectedCategories = mSelectedCategories.replaceAll(",,", ",");
	        			if (mSelectedCategories.startsWith(","))
	        				mSelectedCategories = mSelectedCategories.substring(1);
	        			if (mSelectedCategories.endsWith(","))
	        				mSelectedCategories = mSelectedCategories.substring(0, mSelectedCategories.length() - 1);
	        		}
	        	}
	        }
	      }
	    });

	    Util.d(this, appCategory.toString());

		return rowView;
	}

	public String getSelectedCategories() {
		return mSelectedCategories;
	}

}
