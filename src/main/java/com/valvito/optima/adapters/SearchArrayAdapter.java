/*
 * Renders search results: each NeData row shows its name, its category text and the status icon
 * resource that NeData supplies, reusing a recycled row view when the list passes one in.
 * getValues returns the list given to the constructor.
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
import com.valvito.optima.beans.NeData;
import com.valvito.optima.util.Util;

import java.util.List;

public class SearchArrayAdapter extends ArrayAdapter<NeData> {
	  private final Context context;
	  private List<NeData> values;

	  public SearchArrayAdapter(Context context, List<NeData> values) {
	    super(context, R.layout.search_icons_list, values);
	    this.context = context;
	    this.values = values;
	  }
	  
	  public List<NeData> getValues(){
		  return values;
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Every field is set on each call, so a recycled row never keeps stale text or icon.
	    NeData neData = values.get(position);
	    if (convertView == null) {
	    	convertView = inflater.inflate(R.layout.search_icons_list, parent, false);
	    }
	    final TextView searchNeName = (TextView) convertView.findViewById(R.id.search_ne_name);
	    final TextView searchNeCategory = (TextView) convertView.findViewById(R.id.search_ne_category);
	    final ImageView statusIcon = (ImageView) convertView.findViewById(R.id.search_status_icon);
	    searchNeName.setText(neData.getName());
	    searchNeCategory.setText(neData.getCategory());
	    statusIcon.setImageResource(neData.getStatusIcon());

	    // Both text views are marked selected, which a TextView with a marquee ellipsis needs
	    // before it scrolls long text.
	    searchNeCategory.setSelected(true);
	    searchNeName.setSelected(true); 

	    Util.d(this, neData.toString());
	    return convertView;
	  }
}
