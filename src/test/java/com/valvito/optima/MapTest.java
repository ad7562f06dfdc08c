/*
 * Robolectric tests of the map fragment opened from the East Region tree level. The first test
 * checks site markers with their alarm snippets and pin colours, the map type and traffic menu
 * items kept in the preferences, and the info window dialog with its directions intent and site
 * information. The second saves and parcels the state with that dialog open, then rebuilds the
 * activity to show the dialog still reaches the tree. The third test feeds sites directly and
 * checks which are merged into clusters and how each marker is coloured.
 */
package com.valvito.optima;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcel;
import android.view.MotionEvent;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.valvito.optima.beans.NeData;
import com.valvito.optima.beans.Preferences;
import com.valvito.optima.beans.Result;
import com.valvito.optima.fragments.GMapFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** A phone-sized screen, so that the map's 400-pixel cluster distance separates far sites. */
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MapTest extends OptimaTestCase {

	/**
	 * Waits until the map fragment shows exactly count markers, then returns its map so callers
	 * can look them up.
	 */
	private GoogleMap waitForMarkers(final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown() instanceof GMapFragment && ((GMapFragment) shown()).getMap().getMarkers().size() == count;
			}
		});
		return ((GMapFragment) shown()).getMap();
	}

	/**
	 * Returns the first marker with this title, or null; clusters have no title, so they never
	 * match.
	 */
	private Marker marker(GoogleMap map, String title) {
		for (Marker m : map.getMarkers()) {
			if (title.equals(m.getTitle())) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Projects the marker's position to screen pixels and taps 10 pixels above it with a down and
	 * up, then runs pending work.
	 */
	private void tap(Marker m) {
		MapView view = find(shown().getView(), MapView.class, null);
		Point p = view.getMap().getProjection().toScreenLocation(m.getPosition());
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y - 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y - 10, 0));
		idle();
	}

	/** Taps the site's marker, then its info window, and picks the dialog's row. */
	private void chooseInDialog(Marker m, int row) {
		tap(m);
		// The first tap only opens the info window; the second tap opens the site dialog.
		assertTrue(m.isInfoWindowShown());
		tap(m);
		ListView list = (ListView) dialog("MapInfoDialog").getDialog().findViewById(android.R.id.list);
		assertEquals(Arrays.asList("Get Directions", "Site Information"), texts(list));
		click(list, row);
	}

	private boolean markerColour(Marker m, int drawable) {
		// Marker icons are compared by colour with the given drawable, not by identity.
		return sameColour(m.getIcon().getBitmap(main.getResources()), drawable);
	}

	@Test
	public void mapShowsSitesAndOpensTheirDialog() throws Exception {
		openMain();
		tap("North Network", "East Region");
		chooseMenu(R.id.menu_link_to_map_view);
		GoogleMap map = waitForMarkers(2);
		assertEquals("East Region-Maps", main.getTitle().toString());
		Marker harbor = marker(map, "Harbor Site");
		Marker riverside = marker(map, "Riverside Site");
		assertEquals("NEs: 2, Alarms: 14", harbor.getSnippet());
		assertEquals("NEs: 1, Alarms: 1", riverside.getSnippet());
		assertTrue(markerColour(harbor, R.drawable.pin_red));
		assertTrue(markerColour(riverside, R.drawable.pin_yellow));
		// map type and traffic menu, kept in the preferences
		chooseMenu(R.id.menu_map_type_satellite);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, (int) Preferences.getInstance().getGoogleMapType());
		boolean traffic = map.isTrafficEnabled();
		chooseMenu(R.id.menu_traffic);
		assertEquals(!traffic, map.isTrafficEnabled());
		assertEquals(!traffic, Preferences.getInstance().getGoogle_IsTraffic());
		chooseInDialog(harbor, 0);
		Intent directions = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		// The directions intent is a geo URI querying the site's latitude, longitude and name.
		assertEquals("geo:0,0?q=42.3601, -71.0589 (Harbor Site)", directions.getData().toString());
		chooseInDialog(harbor, 1);
		waitForRow("HAR-Switch-1");
		// Site Information opens the site's own tree level, titled with the site.
		assertEquals("HAR-Router-1,HAR-Switch-1", names());
		assertEquals(4, list().getCount());
		assertEquals("Harbor Site", main.getTitle().toString());
	}

	@Test
	public void siteDialogReachesTheMapAfterRestore() throws Exception {
		openMain();
		tap("North Network", "East Region");
		chooseMenu(R.id.menu_link_to_map_view);
		Marker harbor = marker(waitForMarkers(2), "Harbor Site");
		tap(harbor);
		tap(harbor);
		// the app is stopped with the dialog open, its state parceled, and the process started again
		Bundle state = new Bundle();
		// Pausing, saving and stopping with the dialog open, then writing the bundle to a parcel
		// and reading it back, copies the state as a restarted process would receive it.
		controller.pause().saveInstanceState(state).stop();
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(state);
		parcel.setDataPosition(0);
		state = parcel.readBundle(getClass().getClassLoader());
		controller.destroy();
		// A new activity is set up from the restored bundle, so the dialog's row must work without
		// the old fragment.
		controller = Robolectric.buildActivity(MainActivity.class).setup(state);
		main = controller.get();
		idle();
		click((ListView) dialog("MapInfoDialog").getDialog().findViewById(android.R.id.list), 1);
		waitForRow("HAR-Switch-1");
		assertEquals("Harbor Site", main.getTitle().toString());
	}

	/**
	 * Builds a site whose marker title is "S" plus its id, with alarm counts as one
	 * comma-separated string.
	 */
	private static NeData site(int id, double lat, double lon, String alarms) {
		NeData ne = new NeData();
		ne.setPkID(id);
		ne.setName("S" + id);
		ne.setLatitude(lat);
		ne.setLongitude(lon);
		ne.setAlarms(alarms);
		return ne;
	}

	@Test
	public void clustersCloseSitesAndColoursByWorstAlarm() throws Exception {
		openMain();
		// eight places about 800 pixels apart once the map frames them; sites 1 degree apart share one
		ArrayList<NeData> sites = new ArrayList<NeData>(Arrays.asList(
				site(1, 30, -10, "1,5,5,5,5"), site(2, 10, -10, "0,1,5,5,5"), site(3, -10, -10, "0,0,1,5,5"),
				site(4, -30, -10, "0,0,0,1,5"), site(5, 30, 10, "0,0,0,0,5"),
				site(6, 10, 10, "0,0,0,1,0"), site(7, 10.5, 10.5, "0,0,1,0,0"),
				site(8, -10, 10, "0,0,0,0,3"), site(9, -10.5, 10.5, "0,0,0,0,1"), site(10, -9.5, 10, "0,0,0,1,0"),
				site(11, -30, 10, "0,0,0,0,0"), site(12, -30.5, 9.5, "0,0,0,0,0"), site(13, 0, 0, "9,0,0,0,0")));
		// The thirteenth site loses its latitude and gets no marker, so 8 markers remain: S1 to
		// S5, plus clusters of S6 and S7, S8 to S10, and S11 and S12.
		sites.get(12).setLatitude(null);
		Result result = new Result();
		result.setSuccess(true);
		result.setData(sites);
		show(new GMapFragment(), null, site(0, 0, 0, "0,0,0,0,0"), result);
		GoogleMap map = waitForMarkers(8);
		// A pin takes the colour of its first non-zero count: "0,0,1,5,5" is yellow, and S5's
		// "0,0,0,0,5" is green.
		int[] pins = { R.drawable.pin_red, R.drawable.pin_orange, R.drawable.pin_yellow, R.drawable.pin_cyan, R.drawable.pin_green };
		for (int i = 0; i < pins.length; i++) {
			Marker m = marker(map, "S" + (i + 1));
			assertTrue("S" + (i + 1), markerColour(m, pins[i]));
		}
		// a cluster has no title, and takes the worst of its sites' summed alarms
		int[] clusters = { R.drawable.indicator_yellow, R.drawable.indicator_cyan, R.drawable.indicator_green };
		double[] latitudes = { 10, -10, -30 };
		for (int i = 0; i < clusters.length; i++) {
			Marker m = null;
			for (Marker each : map.getMarkers()) {
				// An untitled marker within one degree of the expected latitude is taken as that
				// cluster.
				if (each.getTitle() == null && Math.abs(each.getPosition().latitude - latitudes[i]) < 1) {
					m = each;
				}
			}
			assertTrue("cluster at " + latitudes[i], markerColour(m, clusters[i]));
		}
	}
}
