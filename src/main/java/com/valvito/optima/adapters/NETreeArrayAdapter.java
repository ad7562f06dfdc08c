/*
 * Renders each NeData as a list row with a name, an alarm summary line, a severity-colored status
 * icon and a total-alarm badge, taking display switches and favorites from the shared Preferences
 * instance. getView fills the row, then hands icon choice to setIcon and badge color to
 * setBackground. Both pick the first of critical, major, minor or warning that is above zero, and
 * fall back to green. Tapping the icon calls onIconClick, which flips the icon's selected flag and
 * drawable and updates the favorites lists through addToFavorites or removeFromFavorites, which
 * keep the objects and their pkIDs at matching indexes.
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
import com.valvito.optima.beans.Alarms;
import com.valvito.optima.beans.NeData;
import com.valvito.optima.beans.Preferences;
import com.valvito.optima.util.Util;

import java.util.ArrayList;
import java.util.List;

public class NETreeArrayAdapter extends ArrayAdapter<NeData> {
	  private final Context context;
	  private List<NeData> values;
	  /**
	   * Fetched once in the constructor; favorites changed by icon taps are written into this
	   * shared object, and setIcon reads them back on the next getView.
	   */
	  private Preferences preferences;

	  public NETreeArrayAdapter(Context context, List<NeData> values) {
	    super(context, R.layout.ne_tree_icons_list, values);
	    this.context = context;
	    this.values = values;
	    preferences = Preferences.getInstance();
	  }
	  
	  public List<NeData> getValues(){
		  return values;
	  }

	  @Override
	  public View getView(final int position, View convertView, ViewGroup parent) {
	    final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // position and neData are final because the click listener created below captures them.
	    final NeData neData = values.get(position);
	    // A recycled row keeps its old icon listener, tag and selected state, so each branch below
	    // resets them rather than assuming a fresh view.
	    if (convertView == null) {
	    	convertView = inflater.inflate(R.layout.ne_tree_icons_list, parent, false);
	    }
	    final TextView firstLine = (TextView) convertView.findViewById(R.id.ne_tree_firstLine);
	    final TextView secondLine = (TextView) convertView.findViewById(R.id.ne_tree_secondLine);
	    final ImageView imageView = (ImageView) convertView.findViewById(R.id.ne_tree_icon);
	    final TextView alarmCountView = (TextView) convertView.findViewById(R.id.ne_tree_total_alarms);
	    firstLine.setText(neData.getName());
	    final Alarms alarms = neData.getAlarms();

	    // setIcon records the color in the icon's tag and favorite status in its selected flag;
	    // onIconClick relies on both.
	    setIcon(neData, imageView);
	    setBackground(neData, alarmCountView);
	    
	    // "WSystem" rows, compared ignoring case, show a region count instead of alarm counts, and
	    // their icon cannot toggle favorites.
	    if(!neData.getCategory().equalsIgnoreCase("WSystem")){
			StringBuilder sb = new StringBuilder();
			// Each enabled severity appends "Label: count, "; with none enabled the builder stays
			// empty.
			if (preferences.getNe_tree_IsCriticalEnabled() || preferences.getNe_tree_IsMajorEnabled() || preferences.getNe_tree_IsMinorEnabled() || preferences.getNe_tree_IsWarningEnabled() || preferences.getNe_tree_IsInfoEnabled()) {
				if (preferences.getNe_tree_IsCriticalEnabled()) {
					sb.append("Critical: " + alarms.getCritical() + ", ");
				}
				if (preferences.getNe_tree_IsMajorEnabled()) {
					sb.append("Major: " + alarms.getMajor() + ", ");
				}
				if (preferences.getNe_tree_IsMinorEnabled()) {
					sb.append("Minor: " + alarms.getMinor() + ", ");
				}
				if (preferences.getNe_tree_IsWarningEnabled()) {
					sb.append("Warning: " + alarms.getWarning() + ", ");
				}
				if (preferences.getNe_tree_IsInfoEnabled()) {
					sb.append("Info: " + alarms.getInfo() + ", ");
				}
			}
			String secondLineString = sb.toString();
			// Drops the trailing ", ", e.g. only Critical enabled with 3 alarms gives "Critical:
			// 3, " trimmed to "Critical: 3"; an empty builder has length 0 and stays "".
			if(secondLineString.length() > 2){
				secondLineString = secondLineString.substring(0, secondLineString.length() - 2);
			}
			secondLine.setText(secondLineString);
	    	
	    	imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onIconClick(v, position, neData);
				}
			});
	    }else{
	    	secondLine.setText("Regions: " + neData.getChildrenCount());
	    	// Clears any listener a recycled non-WSystem row still carries.
	    	imageView.setOnClickListener(null);
	    }
	    alarmCountView.setText(formatNumber(alarms.totalAlarmsCount()));

	    Util.d(this, neData.toString());
	    firstLine.setSelected(true);
	    secondLine.setSelected(true);
	    

	    // bringToFront raises the badge above its siblings in drawing order, and requestLayout
	    // asks for a layout pass after that reorder.
	    if(preferences.getNe_tree_IsTotalAlarmsEnabled()){
	    	alarmCountView.setVisibility(View.VISIBLE);
	    	alarmCountView.bringToFront();
	    	alarmCountView.requestLayout();
	    }else{
	    	alarmCountView.setVisibility(View.GONE);
	    }
	    return convertView;
	  }

	/**
	 * Same severity order as setIcon; info counts alone leave the badge green.
	 */
	private void setBackground(NeData neData, TextView alarmCountView) {
		Alarms alarms = neData.getAlarms();
    	if(alarms.getCritical() > 0){
    		alarmCountView.setBackgroundResource(R.drawable.cornered_shape_red);
    	}else if(alarms.getMajor() > 0){
    		alarmCountView.setBackgroundResource(R.drawable.cornered_shape_orange);
    	} else if(alarms.getMinor() > 0){
    		alarmCountView.setBackgroundResource(R.drawable.cornered_shape_yellow);
    	}else if(alarms.getWarning() > 0){
    		alarmCountView.setBackgroundResource(R.drawable.cornered_shape_cyan);
    	}
    	else{
    		alarmCountView.setBackgroundResource(R.drawable.cornered_shape_green);
    	}
	}

	/**
	 * Counts above 9999 show whole thousands with "k+": 12345 / 1000 = 12 gives "12k+", 150000
	 * gives 150, capped to "99k+"; 9999 and below, negatives included, print unchanged.
	 */
	public String formatNumber(int alarmCount) {
		String number;
		if(alarmCount > 9999){
			int thousands = alarmCount/1000;
			if(thousands > 0){
				if(thousands > 99){
					number = "99k+";
				}
				else{
					number = thousands + "k+";
				}
			}
			else{
				number = "10k";
			}
		}
		else{
			number = String.valueOf(alarmCount);
		}
		return number;
	}

	/**
	 * A row is a favorite when its pkID is in the favorites ID list; favorites get the "_favorite"
	 * drawable and selected true, others the plain drawable and selected false, and both record
	 * the color name in the tag.
	 */
	private void setIcon(NeData value, ImageView imageView) {
		Alarms alarms = value.getAlarms();
		if(preferences.getFavoritesId() != null && preferences.getFavoritesId().contains(value.getPkID())){
			if(alarms.getCritical() > 0){
		        imageView.setSelected(true);
		        imageView.setTag("red");
		        imageView.setImageResource(R.drawable.indicator_red_favorite);
		    }else if(alarms.getMajor() > 0){
		        imageView.setSelected(true);
		        imageView.setTag("orange");
		        imageView.setImageResource(R.drawable.indicator_orange_favorite);
		    }else if( alarms.getMinor() > 0){
		        imageView.setSelected(true);
		        imageView.setTag("yellow");
		        imageView.setImageResource(R.drawable.indicator_yellow_favorite);
    		}else if(alarms.getWarning() > 0){
    	        imageView.setSelected(true);
    	        imageView.setTag("cyan");
    	        imageView.setImageResource(R.drawable.indicator_cyan_favorite);
		    }else{
		    	imageView.setSelected(true);
		    	imageView.setTag("green");
		    	imageView.setImageResource(R.drawable.indicator_green_favorite);
		    }
		}else{
			if(alarms.getCritical() > 0){
		        imageView.setSelected(false);
		        imageView.setTag("red");
		        imageView.setImageResource(R.drawable.indicator_red);
		    }else if(alarms.getMajor() > 0){
		        imageView.setSelected(false);
		        imageView.setTag("orange");
		        imageView.setImageResource(R.drawable.indicator_orange);
		    }else if( alarms.getMinor() > 0){
		        imageView.setSelected(false);
		        imageView.setTag("yellow");
		        imageView.setImageResource(R.drawable.indicator_yellow);
    		}else if(alarms.getWarning() > 0){
    	        imageView.setSelected(false);
    	        imageView.setTag("cyan");
    	        imageView.setImageResource(R.drawable.indicator_cyan);
		    }else{
		    	imageView.setSelected(false);
		    	imageView.setTag("green");
		    	imageView.setImageResource(R.drawable.indicator_green);
		    }
		}
	}

	/**
	 * Works only from state the view holds: selected means currently a favorite, so it is cleared
	 * and the entry removed, otherwise set and added. The tag picks the plain or favorite drawable
	 * of the same color; a tag outside the five names changes nothing.
	 */
	protected void onIconClick(View v, int position, NeData neData) {
		if(v instanceof ImageView){
			ImageView imageView = (ImageView) v;
			if(imageView.isSelected()){
		        if(imageView.getTag().equals("red")){
		        	imageView.setSelected(false);
		        	imageView.setImageResource(R.drawable.indicator_red);
		        	removeFromFavorites(neData);
		        }else if(imageView.getTag().equals("orange")){
		        	imageView.setSelected(false);
		        	imageView.setImageResource(R.drawable.indicator_orange);
		        	removeFromFavorites(neData);
		        }else if(imageView.getTag().equals("yellow")){
		        	imageView.setSelected(false);
		        	imageView.setImageResource(R.drawable.indicator_yellow);
		        	removeFromFavorites(neData);
	    		}else if(imageView.getTag().equals("cyan")){
	    	        imageView.setSelected(false);
	    	        imageView.setImageResource(R.drawable.indicator_cyan);
	    	        removeFromFavorites(neData);
			    }else if(imageView.getTag().equals("green")){
			    	imageView.setSelected(false);
			    	imageView.setImageResource(R.drawable.indicator_green);
			    	removeFromFavorites(neData);
			    }
			}else{
		        if(imageView.getTag().equals("red")){
		        	imageView.setSelected(true);
		        	imageView.setImageResource(R.drawable.indicator_red_favorite);
		        	addToFavorites(neData);
		        }else if(imageView.getTag().equals("orange")){
		        	imageView.setSelected(true);
		        	imageView.setImageResource(R.drawable.indicator_orange_favorite);
		        	addToFavorites(neData);
		        }else if(imageView.getTag().equals("yellow")){
		        	imageView.setSelected(true);
		        	imageView.setImageResource(R.drawable.indicator_yellow_favorite);
		        	addToFavorites(neData);
	    		}else if(imageView.getTag().equals("cyan")){
	    	        imageView.setSelected(true);
	    	        imageView.setImageResource(R.drawable.indicator_cyan_favorite);
	    	        addToFavorites(neData);
			    }else if(imageView.getTag().equals("green")){
			    	imageView.setSelected(true);
			    	imageView.setImageResource(R.drawable.indicator_green_favorite);
			    	addToFavorites(neData);
			    }
			}
		}		
	}

	/**
	 * Creates both lists together when the ID list is missing, then appends object and pkID at the
	 * same index; an ID already present is not added twice.
	 */
	private void addToFavorites(NeData neData) {
		if(preferences.getFavoritesId() == null){
			preferences.setFavorites(new ArrayList<NeData>());
			preferences.setFavoritesId(new ArrayList<Integer>());
			preferences.getFavorites().add(neData);
			preferences.getFavoritesId().add(neData.getPkID());
		}
		else{
			if(!preferences.getFavoritesId().contains(neData.getPkID())){
				preferences.getFavorites().add(neData);
				preferences.getFavoritesId().add(neData.getPkID());
			}
		}
	}

	/**
	 * indexOf finds the pkID's position and remove(int) deletes by that position, not by value,
	 * from both lists so they stay aligned.
	 */
	private void removeFromFavorites(NeData neData) {
		if(preferences.getFavoritesId() != null && preferences.getFavoritesId().contains(neData.getPkID())){
			int index = preferences.getFavoritesId().indexOf(neData.getPkID());
			preferences.getFavorites().remove(index);
			preferences.getFavoritesId().remove(index);
		}
	}
}
