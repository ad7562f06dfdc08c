/*
 * Robolectric unit tests of the Util helpers. They cover serialising objects to Base64-alphabet
 * text and back, and the NeData, Event and Report comparators. They also cover random map
 * coordinates, dip-to-pixel sizing, the default zone's UTC offset, and how PlotPoint1 reads an
 * hour into its y value.
 */
package com.valvito.optima.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.nordavo.chartview.AbstractSeries;
import com.valvito.optima.beans.Event;
import com.valvito.optima.beans.NeData;
import com.valvito.optima.beans.Report;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void objectToStringRoundTrip() {
		ArrayList<NeData> list = new ArrayList<NeData>(Arrays.asList(ne("HAR-Router-1", "2,0,1,0,5")));
		String text = Util.objectToString(new Util.KeyValue("favorites", list));
		// The text holds only Base64 characters and line breaks, so it can be kept as a plain
		// string.
		assertTrue(text.matches("[A-Za-z0-9+/=\\r\\n]+"));
		Util.KeyValue back = (Util.KeyValue) Util.stringToObject(text);
		assertEquals("favorites", back.getKey());
		NeData ne = ((List<NeData>) back.getValue()).get(0);
		assertEquals("HAR-Router-1", ne.getName());
		assertEquals(5, ne.getAlarms().getInfo().intValue());
		// A bare Object is not Serializable, so writing fails and returns null instead of
		// throwing. Reading text that is not a serialised object, or reading null, also gives
		// null.
		assertNull(Util.objectToString(new Util.KeyValue("k", new Object())));
		assertNull(Util.stringToObject("not an object"));
		assertNull(Util.stringToObject(null));
	}

	@Test
	public void comparatorsOrderAscending() {
		// Every comparator sorts ascending. Alphabetical is case-sensitive, so "C" leads.
		// Criticality puts the fewest critical first: C 0, d 1, then a and b at 200, split by
		// their majors 1 and 3. Total alarms gives d 1, C 9, a 201, b 203.
		List<NeData> nes = Arrays.asList(ne("b", "200,3,0,0,0"), ne("a", "200,1,0,0,0"), ne("d", "1,0,0,0,0"), ne("C", "0,0,0,0,9"));
		assertEquals("[C, a, b, d]", names(nes, Util.NEDATA_COMPARATOR_ALPHABETICAL));
		assertEquals("[C, d, a, b]", names(nes, Util.NEDATA_COMPARATOR_HIGHEST_CRITICALITY));
		assertEquals("[d, C, a, b]", names(nes, Util.NEDATA_COMPARATOR_TOTAL_ALARMS));
		List<Event> events = new ArrayList<Event>();
		// Events sort by date ascending, oldest first.
		for (long date : new long[] { 3000L, 1000L, 2000L }) {
			Event e = new Event();
			e.setDate(date);
			events.add(e);
		}
		Collections.sort(events, Util.EVENT_COMPARATOR_LAST_RECEIVED);
		assertEquals(1000L, events.get(0).getDate());
		assertEquals(3000L, events.get(2).getDate());
		List<Report> reports = new ArrayList<Report>();
		for (String title : new String[] { "Traffic", "CPU", "availability" }) {
			Report r = new Report();
			r.setTitle(title);
			reports.add(r);
		}
		// Titles compare case-sensitively, so "CPU" and "Traffic" come before the lowercase
		// "availability".
		Collections.sort(reports, Util.REPORT_COMPARATOR_ALPHABETICAL);
		assertEquals("availability", reports.get(2).getTitle());
		assertEquals("CPU", reports.get(0).getTitle());
	}

	@Test
	public void randomCoordinatesStayAroundTheCentre() {
		List<LatLng> points = Util.generateRandomCoordinates();
		assertTrue(points.size() >= 2500 && points.size() <= 5000);
		for (LatLng p : points) {
			assertTrue(p.toString(), Math.abs(p.latitude - Util.RandomLat) <= 16.825 && Math.abs(p.longitude - Util.RandomLng) <= 15.83);
		}
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void sizesInDipBecomeWholePixels() {
		// hdpi has a density of 1.5. So 3 dip is 4.5 px and must come out as 4, 3.5 dip is 5.25
		// and comes out as 5, and 10 dip is exactly 15.
		assertEquals(4, Util.dipToPx(RuntimeEnvironment.getApplication().getResources(), 3));
		View view = new View(RuntimeEnvironment.getApplication());
		view.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
		new Util().alterLayoutWidth(view, 3.5f, RuntimeEnvironment.getApplication());
		new Util().alterLayoutHeight(view, 10, RuntimeEnvironment.getApplication());
		assertEquals(5, view.getLayoutParams().width);
		assertEquals(15, view.getLayoutParams().height);
	}

	@Test
	public void timezoneOffsetOfTheDefaultZone() {
		TimeZone saved = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
			// Offsets are in milliseconds: +5:30 is 19800000 and -5:00 is -18000000. The saved
			// default is restored in finally so that other tests keep their zone.
			assertEquals(19800000, Util.getCurrentTimezoneOffset());
			TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
			assertEquals(-18000000, Util.getCurrentTimezoneOffset());
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void plotPointTakesTheHourAsY() throws Exception {
		// The point is built from x 3 and the time "14:30". The chart library's private mX and mY
		// are read by reflection, and y holds only the hour, 14.
		PlotPoint1 point = new PlotPoint1(3, "14:30");
		Field x = AbstractSeries.AbstractPoint.class.getDeclaredField("mX");
		Field y = AbstractSeries.AbstractPoint.class.getDeclaredField("mY");
		x.setAccessible(true);
		y.setAccessible(true);
		assertEquals(3.0, x.getDouble(point), 0);
		assertEquals(14.0, y.getDouble(point), 0);
	}

	/**
	 * Builds an NeData from a name and a comma-separated alarm_counts string in critical-to-info
	 * order.
	 */
	private static NeData ne(String name, String alarms) {
		NeData ne = new NeData();
		ne.setName(name);
		ne.setAlarms(alarms);
		return ne;
	}

	/**
	 * Sorts a copy so that each comparator starts from the same input order, and returns the names
	 * as a bracketed list.
	 */
	private static String names(List<NeData> nes, Comparator<NeData> order) {
		List<String> names = new ArrayList<String>();
		List<NeData> sorted = new ArrayList<NeData>(nes);
		Collections.sort(sorted, order);
		for (NeData ne : sorted) {
			names.add(ne.getName());
		}
		return names.toString();
	}
}
