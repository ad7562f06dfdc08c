/*
 * Builds the rows of the events list: each row shows an event's short description in bold, a
 * details line, and an icon drawn at runtime with the repeat count on a severity-colored
 * background. A row's checked look comes from the owning fragment's selected positions, and
 * tapping the icon goes to the fragment's OnEventClicked for that position. The template bitmap,
 * Paint and Rect are built once in the constructor and shared by every getView call. A touch on
 * any row redraws the whole list, so every checked look is read again from the fragment.
 */
package com.valvito.optima.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvito.optima.R;
import com.valvito.optima.beans.Event;
import com.valvito.optima.beans.EventsList;
import com.valvito.optima.fragments.EventsListFragment;
import com.valvito.optima.util.Constants;

import java.util.Date;

public class EventsListArrayAdapter extends ArrayAdapter<Event> {

	private final Context context;
	private EventsList values;
	private final EventsListFragment parentFragment;

	private Bitmap base;
	private Paint paint;
	private Rect bounds;

	public EventsList getValues() {
		return values;
	}

	public EventsListArrayAdapter(Context context, EventsList values,
			EventsListFragment _parent) {
		super(context, R.layout.events_list, values);
		this.context = context;
		this.values = values;
		this.parentFragment = _parent;
		// Decoded once here; each row draws on its own copy, so this template stays unchanged.
		base = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.event_repeat_count_background);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		// Centered alignment makes the x passed to drawText the middle of the text, so half the
		// bitmap width centers it.
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(context.getResources().getDimension(
				R.dimen.event_repeat_count_text_size));

		// getView runs only on the UI thread, so this one Rect can be reused to measure the
		// repeat-count text.
		bounds = new Rect();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Event event = values.get(position);
		EventsListFragment.OnEventClicked onEventClicked = parentFragment.new OnEventClicked(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.events_list, parent, false);
		}
        // A recycled row may still show another position's checked state, so the selector and its
        // state are set again on every call.
        convertView.setBackgroundResource(R.drawable.listview_background_selector);
		if (parentFragment.getSelectedItemsPosition().get(position))
			convertView.getBackground().setState(new int[]{android.R.attr.state_checked});
		else
            convertView.getBackground().setState(new int[]{-android.R.attr.state_checked});
		// A new listener per call holds the row's current position.
		convertView.setOnTouchListener(new OnSwipeTouchListener(position));

		TextView firstLine = (TextView) convertView
				.findViewById(R.id.event_description);
		TextView secondLine = (TextView) convertView
				.findViewById(R.id.event_details);
		ImageView eventIcon = (ImageView) convertView
				.findViewById(R.id.event_icon);

		String date = "Last Received: "
				+ new Date(event.getDate()).toString() + ", ";
		String eventClass = "Event Class: "
				+ event.getEventClass() + ", ";
		String source = "Source: "
				+ event.getSourceComponent() + ", ";
		String eventId = "Event ID: " + event.getPkID()
				+ ", ";
		String status = "Status: "
				+ event.getUserStatus();

		firstLine.setText(event.getShortDesc());
		firstLine.setTypeface(null, Typeface.BOLD);
		secondLine.setText(date + eventClass + source + eventId + status);

		// Icon shows the repeat count on a background colored by severity
		Bitmap b = base.copy(Bitmap.Config.ARGB_8888, true);
		String tempText = String.valueOf(event.getRepeatCount());
		paint.getTextBounds(tempText, 0, tempText.length(), bounds);
		float x = ((float) b.getWidth()) / 2;
		// bounds.top is negative for text above the baseline, so this puts the baseline where the
		// text is vertically centered: a 48-pixel-high bitmap and text with top -20 and height 20
		// gives y = (48 - 20) / 2 + 20 = 34.
		float y = ((((float) b.getHeight()) - bounds.height()) / 2)
				- bounds.top;

		int color = Constants.SEVERITY_COLORS.INFO;
		// Severity is matched ignoring case; any other value keeps the INFO color.
		if (event.getSeverity().equalsIgnoreCase("Critical"))
			color = Constants.SEVERITY_COLORS.CRITICAL;
		else if (event.getSeverity().equalsIgnoreCase("Major"))
			color = Constants.SEVERITY_COLORS.MAJOR;
		else if (event.getSeverity().equalsIgnoreCase("Minor"))
			color = Constants.SEVERITY_COLORS.MINOR;
		else if (event.getSeverity().equalsIgnoreCase("Warning"))
			color = Constants.SEVERITY_COLORS.WARNING;

		Canvas c = new Canvas(b);
		// The copy is filled with the severity color first, so the count text is drawn on top of
		// it.
		c.drawColor(color);
		c.drawText(tempText, x, y, paint);

		eventIcon.setImageBitmap(b);
		eventIcon.setOnClickListener(onEventClicked);
		return convertView;
	}

	public class OnSwipeTouchListener implements View.OnTouchListener {

		private int position;

		public OnSwipeTouchListener(int _position) {
			position = _position;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Log.println(Log.INFO, "Events", "Swipe Detected");
			notifyDataSetChanged();
			return false;
		}
		
		/**
		 * Sets the checked state of the given view's background from the fragment's selection at
		 * this listener's position; with no view or no fragment it only logs an error.
		 */
		public void updateView(View v) {
			if (v != null && parentFragment != null) {
				if (parentFragment.getSelectedItemsPosition().get(position))
					v.getBackground().setState(
							new int[] { android.R.attr.state_checked });
				else
					v.getBackground().setState(
							new int[] { -android.R.attr.state_checked });
			} else {
				Log.println(Log.ERROR, "Events", "Error parent or view is null");
			}
		}
	}
	
}
