/*
 * Static helpers for the app: dip-to-pixel conversion, random test coordinates around a fixed
 * center, view resizing, log wrappers, Base64 string round-trips of serialized objects, the
 * current time-zone offset, a serializable key/value pair and sort comparators. objectToString and
 * stringToObject are inverses, and KeyValue is Serializable so it can pass through them. The
 * view-resizing methods need a Util instance; every other method is static. The fields
 * MARKER_OPTIONS_2500, showTraffic and isLandscape are writable statics shared by every caller.
 */
package com.valvito.optima.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valvito.optima.beans.Event;
import com.valvito.optima.beans.NeData;
import com.valvito.optima.beans.Report;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.io.output.ByteArrayOutputStream;

public class Util {

	/**
	 * Center of the area that generateRandomCoordinates scatters points around.
	 */
	public static final double RandomLat = 41.85;
	public static final double RandomLng = -87.65;
	public static final Integer OFFSET = 268843456;
	public static final Float RADIUS = 8445659F;
	public static ArrayList<MarkerOptions> MARKER_OPTIONS_2500 = new ArrayList<MarkerOptions>();
	public static Boolean showTraffic = false;
	public static Boolean isLandscape = false;

	/**
	 * Converts an int in dips to an int in pxs.
	 * 
	 * @param res
	 *            Resources object (Get it from a context),
	 * @param dip
	 *            The int value to convert to pxs.
	 * @return An int value that is dip dips tall on the current device, in pxs.
	 */
	public static int dipToPx(Resources res, int dip) {
		// applyDimension multiplies by the display density, and the cast truncates: 10 dip at
		// density 1.5 is 15, and at 1.33 it is 13.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, res.getDisplayMetrics());
	}

	/**
	 * Each pass draws one offset pair and adds the two points mirrored about the center, so the
	 * list holds up to 5000 points within latitude 41.85 ± 16.825 and longitude -87.65 ± 15.83.
	 * For example, offsets 2.0 and 3.0 give (43.85, -84.65) and (39.85, -90.65). The contains
	 * checks scan the list, so the cost grows quadratically.
	 */
	public static List<LatLng> generateRandomCoordinates() {
		List<LatLng> latLngs = new ArrayList<LatLng>();
		for (int i = 0; i < 2500; i++) {

			double relativeLat = 16.825 * Math.random();
			double relativeLng = 7.915 * 2 * Math.random();
			LatLng latLng = new LatLng(RandomLat + relativeLat, RandomLng + relativeLng);

			LatLng latLng1 = new LatLng(RandomLat - relativeLat, RandomLng - relativeLng);

			// A pass is repeated only when both points already exist; if just one exists, the
			// other is added and the pass counts.
			if (latLngs.contains(latLng) && latLngs.contains(latLng1)) {
				i--;
			} else {
				if (!latLngs.contains(latLng)) {
					latLngs.add(latLng);
				}
				if (!latLngs.contains(latLng1)) {
					latLngs.add(latLng1);
				}
			}
		}
		return latLngs;
	}

	/**
	 * Edits the view's existing LayoutParams in place, so the view must already have them, or
	 * getLayoutParams returns null and the assignment throws.
	 */
	public void alterLayoutWidth(View view, float widthDp, Context context) {
		final ViewGroup.LayoutParams lp = view.getLayoutParams();

		float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp, context.getResources()
				.getDisplayMetrics());

		lp.width = (int) width;
		// Reassigning the params and requesting layout makes the view measure again with the new
		// width.
		view.setLayoutParams(lp);
		view.requestLayout();
	}

	public void alterLayoutHeight(View view, float heightDp, Context context) {
		final ViewGroup.LayoutParams lp = view.getLayoutParams();
		float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, context.getResources()
				.getDisplayMetrics());

		// Same sequence as alterLayoutWidth, applied to the height.
		lp.height = (int) height;
		view.setLayoutParams(lp);
		view.requestLayout();
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// ////////////////// Convenience wrappers for Log /////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	/**
	 * The tag is the class's simple name; anonymous classes give an empty tag, and a null object
	 * throws.
	 */
	public static void i(Object o, String msg) {
		Log.i(o.getClass().getSimpleName(), msg);
	}

	public static void w(Object o, String msg) {
		Log.w(o.getClass().getSimpleName(), msg);
	}

	public static void e(Object o, String msg) {
		Log.e(o.getClass().getSimpleName(), msg);
	}

	public static void d(Object o, String msg) {
		Log.d(o.getClass().getSimpleName(), msg);
	}

	/**
	 * Serializes the object with Java serialization, then Base64-encodes the bytes into text. It
	 * returns null after printing the stack trace on any IOException, including a
	 * NotSerializableException from a field.
	 */
	public static String objectToString(Serializable object) {
		String encodedObject = null;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			ObjectOutputStream out = new ObjectOutputStream(byteArrayOutputStream);
			out.writeObject(object);
			byte[] content = byteArrayOutputStream.toByteArray();
			byteArrayOutputStream.close();
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			// Another ByteArrayOutputStream is necessary to directly
			// encode the output into pure text formatted content.
			Base64OutputStream b64os = new Base64OutputStream(bs);
			b64os.write(content);
			// Closing the Base64 stream writes the final partial group with its padding, so bs is
			// read only after this close.
			b64os.close();
			bs.close();
			// Base64 output is ASCII, so decoding it with the default charset keeps the characters
			// unchanged.
			encodedObject = new String(bs.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return encodedObject;
	}

	/**
	 * Reverses objectToString by Base64-decoding, then deserializing. Any failure, including a
	 * null argument or a class that cannot be resolved, is printed and returns null, and callers
	 * must cast the result.
	 */
	public static Object stringToObject(String saveContent) {
		Object obj = null;
		try {
			InputStream is = new Base64InputStream(new ByteArrayInputStream(saveContent.getBytes()));
			ObjectInputStream inStream = new ObjectInputStream(is);
			obj = inStream.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * Offset from UTC in milliseconds at the current instant, with daylight saving included:
	 * UTC+5:30 gives 19800000, plus 3600000 while DST is active.
	 */
	public static int getCurrentTimezoneOffset() {
	    TimeZone tz = TimeZone.getDefault();
	    Calendar cal = GregorianCalendar.getInstance(tz);
	    int offsetInMillis = tz.getOffset(cal.getTimeInMillis());
	    return offsetInMillis;
	}
	
	/**
	 * Serializable only if both key and value are; otherwise objectToString fails and returns
	 * null. The fixed serialVersionUID lets stored strings still deserialize after recompiling, as
	 * long as the fields stay compatible.
	 */
	public static class KeyValue implements Serializable {
		
		private static final long serialVersionUID = 7630780673215869519L;
		private Object key;
		private Object value;
		
		public KeyValue(Object key, Object value) {
			this.key = key;
			this.value = value;
		}
		
		public Object getKey() {
			return key;
		}
		
		public void setKey(Object key) {
			this.key = key;
		}
		
		public Object getValue() {
			return value;
		}
		
		public void setValue(Object value) {
			this.value = value;
		}

		/**
		 * Null key or value hashes as 0, so KeyValue(null, null) hashes to 31 * 31 = 961; this
		 * agrees with equals, which also treats two nulls as equal.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((key == null) ? 0 : key.hashCode());
			result = prime * result + ((value == null) ? 0 : value.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Requires an exact class match, so a subclass instance never equals a plain KeyValue.
			if (getClass() != obj.getClass())
				return false;
			KeyValue other = (KeyValue) obj;
			if (key == null) {
				if (other.key != null)
					return false;
			} else if (!key.equals(other.key))
				return false;
			if (value == null) {
				if (other.value != null)
					return false;
			} else if (!value.equals(other.value))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "KeyValue [key=" + key + ", value=" + value + "]";
		}
	}

	public static final Comparator<NeData> NEDATA_COMPARATOR_HIGHEST_CRITICALITY = new Comparator<NeData>() {
		
		/**
		 * Order NeData objects by critical alarm count. If the critical
		 * alarm count is the same, move to the next most critical set
		 * of alarms 
		 */
		@Override
		public int compare(NeData os1, NeData os2) {
			// Ascending, so fewer critical alarms come first; ties fall through major, minor,
			// warning and info, and 0 means all five match. Critical 2 and major 0 sorts before
			// critical 2 and major 5.
			if (!os1.getAlarms().getCritical().equals(os2.getAlarms().getCritical())) {
				return os1.getAlarms().getCritical().compareTo(os2.getAlarms().getCritical());
			} else if (!os1.getAlarms().getMajor().equals(os2.getAlarms().getMajor())) {
				return os1.getAlarms().getMajor().compareTo(os2.getAlarms().getMajor());
			} else if (!os1.getAlarms().getMinor().equals(os2.getAlarms().getMinor())) {
				return os1.getAlarms().getMinor().compareTo(os2.getAlarms().getMinor());
			} else if (!os1.getAlarms().getWarning().equals(os2.getAlarms().getWarning())) {
				return os1.getAlarms().getWarning().compareTo(os2.getAlarms().getWarning());
			} else if (!os1.getAlarms().getInfo().equals(os2.getAlarms().getInfo())) {
				return os1.getAlarms().getInfo().compareTo(os2.getAlarms().getInfo());
			}
			return 0;
		}
	};
	
	public static final Comparator<NeData> NEDATA_COMPARATOR_ALPHABETICAL = new Comparator<NeData>() {
		
		@Override
		public int compare(NeData os1, NeData os2) {
			// Ascending by the natural ordering of getName(); a null name on the left throws.
			return os1.getName().compareTo(os2.getName());
		}
	};
	
	public static final Comparator<NeData> NEDATA_COMPARATOR_TOTAL_ALARMS = new Comparator<NeData>() {
		
		@Override
		public int compare(NeData os1, NeData os2) {
			// Subtraction gives the sign directly: totals 7 and 3 give 4, so the larger total
			// sorts later, as long as the difference fits in an int.
			return os1.getAlarms().totalAlarmsCount() - os2.getAlarms().totalAlarmsCount();
		}
	};
	
	public static final Comparator<Event> EVENT_COMPARATOR_LAST_RECEIVED = new Comparator<Event>() {
		
		@Override
		public int compare(Event os1, Event os2) {
			// Explicit comparisons rather than subtraction; smaller getDate values sort first.
			if (os1.getDate() > os2.getDate()) {
				return 1;
			} else if (os1.getDate() < os2.getDate()) {
				return -1;
			}
			return 0;
		}
	};
	
	public static final Comparator<Report> REPORT_COMPARATOR_ALPHABETICAL = new Comparator<Report>() {
		
		@Override
		public int compare(Report os1, Report os2) {
			// Ascending by the natural ordering of getTitle().
			return os1.getTitle().compareTo(os2.getTitle());
		}
	};
}
