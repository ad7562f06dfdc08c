/*
 * Lists reports with their title and an icon chosen by render type, after removing every
 * multi-site report. The constructor filters the list passed in place, so the caller's list loses
 * those reports too. getView reuses a recycled row and sets its background, text and icon each
 * time.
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
import com.valvito.optima.beans.Report;

import java.util.List;

public class ModuleArrayAdapter extends ArrayAdapter<Report> {
	private Context context;
	private List<Report> values;
	private int selectedPosition;
	
	public void setSelectedPosition(int position){
		this.selectedPosition = position;
	}

	public ModuleArrayAdapter(Context context, List<Report> values) {
		super(context, R.layout.report_icons_list, values);
		this.context = context;
		// The filtered list is the same object as the one passed to the superclass, since
		// filtering removes in place.
		this.values = filterForMultiSite(values);
	}

	private List<Report> filterForMultiSite(List<Report> values) {
		for (int i = 0; i < values.size(); i++){
			if (values.get(i).isMultiSite()){
				// i-- keeps the index on the element that shifted into the removed slot. For [A
				// multi, B multi, C], A is removed at 0, i becomes 0 again, B is removed at 0, and
				// C is kept.
				values.remove(i--);
			}
		}
		return values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Report value = values.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.report_icons_list, parent,
					false);
		}
		// The background is reset on each call, as a recycled row may arrive with another.
		convertView.setBackgroundResource(R.drawable.listview_background_selector);
		
		
		TextView reportNameView = (TextView) convertView
				.findViewById(R.id.report_name);
		ImageView reportIconView = (ImageView) convertView
				.findViewById(R.id.report_graph_icon);

		String reportName = value.getTitle();
		
		reportNameView.setText(reportName);
		reportIconView.setImageResource(this.selectIcon(value.getRenderType()));

		reportNameView.setSelected(true);

		return convertView;
	}
	
	/**
	 * Render types are compared case-sensitively: LINE or AREA give the green line chart, BAR or
	 * COLUMN the blue bar graph, and PIE the orange pie. Anything else, including "line", gets the
	 * black line chart.
	 */
	public int selectIcon(String renderType){
		if (renderType.equals("LINE") || renderType.equals("AREA")){
			return R.drawable.ic_action_line_chart_green;
		} else if (renderType.equals("BAR") || renderType.equals("COLUMN")){
			return R.drawable.ic_action_bargraph_blue;
		} else if (renderType.equals("PIE")){
			return R.drawable.ic_action_pie_chart_orange;
		}
		
		
		
		return R.drawable.ic_action_line_chart_black;
	}
}
