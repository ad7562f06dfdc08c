/*
 * Shows network elements on a Google map as clustered pins, coloured by alarm severity. On
 * activity creation, a missing map brings up an error dialog; otherwise initializeGoogleMap reads
 * the Result and parent NeData from the arguments, shows a cancelable progress dialog, applies the
 * stored map preferences and starts AddMarkersTask. The task fetches map data from the server only
 * when no Result is held, then builds points from entries that have coordinates, hands them to
 * Clusterkraf and fits the camera. ClusterkrafSettings picks each marker's icon and opens
 * MapInfoDialogFragment for single sites, whose choice returns through selectedOption.
 */
package com.valvito.optima.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockMapFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.devspark.appmsg.AppMsg;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.Clusterkraf;
import com.twotoasters.clusterkraf.InputPoint;
import com.twotoasters.clusterkraf.MarkerOptionsChooser;
import com.twotoasters.clusterkraf.OnInfoWindowClickDownstreamListener;
import com.twotoasters.clusterkraf.OnMarkerClickDownstreamListener;
import com.twotoasters.clusterkraf.Options;
import com.valvito.optima.R;
import com.valvito.optima.beans.Alarms;
import com.valvito.optima.beans.NeData;
import com.valvito.optima.beans.Preferences;
import com.valvito.optima.beans.Result;
import com.valvito.optima.connection.OptimaServer;
import com.valvito.optima.connection.OptimaServerImpl;
import com.valvito.optima.dialogs.AlertDialogFragment;
import com.valvito.optima.dialogs.MapInfoDialogFragment;
import com.valvito.optima.util.Constants;
import com.valvito.optima.util.Util;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;

public class GMapFragment extends SherlockMapFragment implements MapInfoDialogFragment.MapInfoDialogListener,
		DialogInterface.OnCancelListener, Serializable {
	private static final long serialVersionUID = 2395952046349601032L;
	private ProgressDialog mProgress;
	private Result mResult;
	private NeData mParentNeData;
	private AddMarkersTask addMarkersTask;

	/**
	 * Scratch objects reused by every cluster icon drawn in choose: base holds the last decoded
	 * indicator, paint draws the white centred count, and bounds receives the measured text box.
	 */
	private Bitmap base;
	private Paint paint;
	private Rect bounds;

	/**
	 * Margin kept around the box enclosing all points when the camera is fitted to them.
	 */
	private static final int PADDING = 25;// Measured in pixels

	private GoogleMap gMap;
	private Preferences preferences;

	private Clusterkraf mClusterkraf;

	public GMapFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = Preferences.getInstance();
		// A retained instance keeps mResult, mClusterkraf and addMarkersTask across configuration
		// changes, and onCreate is not run again for it, so paint and bounds are built once.
		setRetainInstance(true);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		// The text size comes from a dimension resource, so it follows the screen density.
		paint.setTextSize(getSherlockActivity().getResources().getDimension(R.dimen.map_cluster_count_text_size));

		bounds = new Rect();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(true);
		// getMap can return null when Google Play services is unavailable; onActivityCreated
		// checks for that case.
		gMap = getMap();
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Util.d(this, "OnActivityCreated");

		// Any earlier fragment tagged "dialog" is removed so only one error dialog shows, and the
		// transaction goes on the back stack so Back dismisses it.
		if (gMap == null) {
			FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
			Fragment prev = getFragmentManager().findFragmentByTag("dialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);

			// Create and show the dialog.
			AlertDialogFragment newFragment = AlertDialogFragment.newInstance(
					"Cannot connect to Google Play Services. Please make sure you are connected to internet and try again.",
					"Google Play Services", false, true);
			newFragment.show(ft, "dialog");
		} else {
			initializeGoogleMap();
		}
	}

	public void initializeGoogleMap() {
		// mResult may be absent, which makes AddMarkersTask fetch from the server; mParentNeData
		// must be present, since its name and pkID are read below.
		mResult = (Result) getArguments().getSerializable("mResult");
		mParentNeData = (NeData) getArguments().getSerializable("mParentNeData");

		if (getSherlockActivity() != null) {
			mProgress = new ProgressDialog(getSherlockActivity());
			mProgress.setTitle(null);
			mProgress.setCancelable(true);
			mProgress.setIndeterminate(true);
			mProgress.setOnCancelListener(this);
			mProgress.setMessage("Loading");
			mProgress.show();
			getSherlockActivity().setTitle(String.valueOf(mParentNeData.getName()) + "-Maps");
		}

		gMap.setIndoorEnabled(true);
		gMap.setMyLocationEnabled(true);
		// Map type and traffic come from the Preferences singleton, so choices made from the menu
		// carry over to the next map.
		gMap.setMapType(preferences.getGoogleMapType());
		gMap.setTrafficEnabled(preferences.getGoogle_IsTraffic());
		gMap.getUiSettings().setAllGesturesEnabled(true);
		// A running task is cancelled before a new one starts, so only one task writes mResult and
		// the clusters; onCancelled compares against this field.
		if (addMarkersTask != null) {
			addMarkersTask.cancel(true);
			addMarkersTask = null;
		}
		addMarkersTask = new AddMarkersTask();
		addMarkersTask.execute();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.map, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here report true; every other item is passed to the superclass.
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_map_type_normal:
			setGoogleMapType(GoogleMap.MAP_TYPE_NORMAL, item);
			break;
		case R.id.menu_map_type_satellite:
			setGoogleMapType(GoogleMap.MAP_TYPE_SATELLITE, item);
			break;
		case R.id.menu_map_type_terrain:
			setGoogleMapType(GoogleMap.MAP_TYPE_TERRAIN, item);
			break;
		case R.id.menu_map_type_hybrid:
			setGoogleMapType(GoogleMap.MAP_TYPE_HYBRID, item);
			break;
		case R.id.menu_traffic:
			// The toggled value is stored first and then read back, so the map and the preference
			// always agree.
			preferences.setGoogle_IsTraffic(!preferences.getGoogle_IsTraffic());
			gMap.setTrafficEnabled(preferences.getGoogle_IsTraffic());
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Marks the chosen menu item checked, stores the type and applies it to the map.
	 */
	public void setGoogleMapType(int map_type, MenuItem item) {
		item.setChecked(true);
		preferences.setGoogleMapType(map_type);
		gMap.setMapType(map_type);
	}

	private void initClusterkraf(ArrayList<InputPoint> inputPoints) {
		ClusterkrafSettings clusterkrafSettings = new ClusterkrafSettings();
		Options options = new Options();
		// Markers closer than 400 pixels on screen are joined into one cluster.
		options.setPixelDistanceToJoinCluster(400);
		options.setZoomToBoundsAnimationDuration(1000);
		// One ClusterkrafSettings object serves both as the icon chooser and as the info window
		// click handler.
		options.setMarkerOptionsChooser(clusterkrafSettings);
		options.setOnInfoWindowClickDownstreamListener(clusterkrafSettings);
		// Clearing the old instance removes its markers before the new one draws, so a reload does
		// not leave duplicates.
		if (mClusterkraf != null) {
			AppMsg.makeText(getSherlockActivity(), "ClusterKraf not null", AppMsg.STYLE_ALERT);
			mClusterkraf.clear();

		}
		mClusterkraf = new Clusterkraf(gMap, options, inputPoints);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// State goes back into the arguments rather than outState, so on recreation
		// initializeGoogleMap gets the fetched Result and the task skips the server call.
		getArguments().putSerializable("mResult", mResult);
		getArguments().putSerializable("mParentNeData", mParentNeData);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Util.d(this, "onResume");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The dialog belongs to the activity that goes with this view; a rotation makes a new one.
		if ((mProgress != null) && mProgress.isShowing()) {
			mProgress.dismiss();
		}
	}

	/**
	 * Lets the inner ClusterkrafSettings hand the fragment itself to MapInfoDialogFragment as the
	 * listener.
	 */
	public GMapFragment getCurrentInstance() {
		return this;
	}

	@Override
	public void selectedOption(String selectedOption, NeData neData) {

		// The first option opens an external map app with a geo URI, e.g. latitude 41.1, longitude
		// 20.2 and name "Site A" give "geo:0,0?q=41.1, 20.2 (Site A)"; spaces in the name are left
		// unencoded. The second option opens NETreeFragment with this element as its parent,
		// tagged by its pkID; any other option does nothing.
		if (selectedOption.equals(Constants.MAP_INFO_DIALOG_LIST_ITEMS[0])) {
			String uri = "geo:0,0?q=" + neData.getLatitude() + ", " + neData.getLongitude() + " (" + Uri.encode(neData.getName(), " ")
					+ ")";
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			startActivity(intent);
		} else if (selectedOption.equals(Constants.MAP_INFO_DIALOG_LIST_ITEMS[1])) {
			Fragment newFragment = new NETreeFragment();
			Bundle bundle = new Bundle();
			bundle.putSerializable("mParentNeData", neData);
			newFragment.setArguments(bundle);
			replaceFragment(newFragment, String.valueOf(neData.getPkID()));
		}

	}

	public void replaceFragment(Fragment newFragment, String tag) {

		FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();

		// Replace whatever is in the fragment_container view with this
		// fragment,
		// and add the transaction to the back stack so the user can navigate
		// back
		ft.replace(R.id.fragment_container, newFragment, tag);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(tag);

		// Commit the transaction
		ft.commit();
	}

	/**
	 * Loads the sites off the main thread. The server object is created in onPreExecute, on the
	 * main thread, and only when an activity is attached; without it doInBackground fetches
	 * nothing.
	 */
	private class AddMarkersTask extends AsyncTask<Void, Void, ArrayList<InputPoint>> {

		private OptimaServer optimaServer;

		@Override
		protected void onPreExecute() {
			if (gMap == null) {
				Log.println(Log.ERROR, "AddMarkersTask", "onPreExecute - gMap is null");
			}
			if (mClusterkraf != null) {
				mClusterkraf.clear();
			}
			if (getSherlockActivity() != null) {
				optimaServer = new OptimaServerImpl(getSherlockActivity());
			}
		}

		@Override
		protected ArrayList<InputPoint> doInBackground(Void... params) {
			// Fetch errors are only logged and leave mResult null, which ends in the "No Sites"
			// message; finally closes the connection whether the fetch succeeded or not.
			if (!isCancelled() && (mResult == null)) {
				try {
					if (optimaServer != null) {
						mResult = optimaServer.getMapData(String.valueOf(mParentNeData.getPkID()));
					}
				} catch (IllegalStateException e) {
					Util.e(this, "GetMapData IllegalStateException!");
					e.printStackTrace();
				} catch (IOException e) {
					Util.e(this, "GetMapData IOException!");
					e.printStackTrace();
				} catch (JSONException e) {
					Util.e(this, "GetMapData JSONException!");
					e.printStackTrace();
				} finally {
					closeOptimaServerConnection();
				}
			}

			if (!isCancelled() && (mResult != null)) {
				// Entries without latitude or longitude are skipped, e.g. 5 entries with 2 lacking
				// coordinates give 3 points; each point carries its NeData as the tag.
				ArrayList<NeData> neDataList = (ArrayList<NeData>) mResult.getData();
				ArrayList<InputPoint> inputPoints = new ArrayList<InputPoint>(neDataList.size());
				for (NeData neData : neDataList) {
					if ((neData.getLatitude() != null) && (neData.getLongitude() != null)) {
						inputPoints.add(new InputPoint(new LatLng(neData.getLatitude(), neData.getLongitude()),
								neData));
					}
				}
				return inputPoints;
			}

			// Null when the task was cancelled or no Result could be obtained.
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<InputPoint> inputPoints) {
			if (!isCancelled()) {
				if (getSherlockActivity() != null) {

					// An empty list is handled the same as null.
					if ((inputPoints != null) && (inputPoints.size() > 0)) {
						initClusterkraf(inputPoints);
						// The bounds enclose every point, and the camera animates to them with
						// PADDING pixels of margin.
						LatLngBounds.Builder builder = new LatLngBounds.Builder();
						for (InputPoint ip : inputPoints) {
							builder.include(ip.getMapPosition());
						}
						CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), PADDING);
						gMap.animateCamera(cu);
						AppMsg.makeText(getSherlockActivity(), "Added Sites for " + mParentNeData.getName(),
								AppMsg.STYLE_INFO).show();
					} else {
						if (getSherlockActivity() != null) {
							AppMsg.makeText(getSherlockActivity(), "No Sites(geo-data) To Display", AppMsg.STYLE_ALERT)
									.show();
						}
					}
					if ((mProgress != null) && mProgress.isShowing()) {
						mProgress.dismiss();
					}
				} else {
					Log.println(Log.ERROR, "AddMarkersTask", "onPostExecute - getActivity() is null");
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Closes the server connection, so a fetch that is under way when the task is
			// cancelled does not leave it open.
			closeOptimaServerConnection();

			// A task replaced by a newer one leaves mProgress, which is the newer task's dialog.
			if ((mProgress != null) && mProgress.isShowing() && (addMarkersTask == this)) {
				mProgress.dismiss();
			}
		}

		/**
		 * Guarded so the connection is closed only once, since both the finally block and
		 * onCancelled call this.
		 */
		public void closeOptimaServerConnection() {
			if (optimaServer != null && !optimaServer.isConnectionClosed()) {
				optimaServer.closeConnection();
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
		// Cancelling the loading dialog leaves the map by popping the back stack.
		getSherlockActivity().getSupportFragmentManager().popBackStack();
	}

	private class ClusterkrafSettings extends MarkerOptionsChooser implements OnInfoWindowClickDownstreamListener,
			OnMarkerClickDownstreamListener {
		@Override
		public boolean onMarkerClick(Marker marker, ClusterPoint clusterPoint) {
			return false;
		}

		@Override
		public boolean onInfoWindowClick(Marker marker, ClusterPoint clusterPoint) {
			// Only single-site markers open the info dialog; returning true consumes clicks on
			// cluster markers as well.
			if (clusterPoint.size() == 1) {
				MapInfoDialogFragment dialogFragment = MapInfoDialogFragment.newInstance(getCurrentInstance(),
						(NeData) clusterPoint.getPointAtOffset(0).getTag());
				dialogFragment.show(getFragmentManager(), "MapInfoDialog");
				marker.hideInfoWindow();
			}

			return true;
		}

		@Override
		public void choose(MarkerOptions markerOptions, ClusterPoint clusterPoint) {

			// A single site gets its name as title and a snippet such as "NEs: 3, Alarms: 7". The
			// pin shows the most severe alarm level present, from critical red through orange,
			// yellow and cyan down to green when there are no alarms.
			if (clusterPoint.size() == 1) {
				NeData neData = (NeData) clusterPoint.getPointAtOffset(0).getTag();
				markerOptions.title(neData.getName());
				String snippet = "NEs: " + neData.getChildrenCount() + ", Alarms: "
						+ neData.getAlarms().totalAlarmsCount();
				markerOptions.snippet(snippet);

				int drawable = R.drawable.indicator_green;

				Alarms alarms = neData.getAlarms();

				if (alarms.getCritical() > 0) {
					drawable = R.drawable.pin_red;
				} else if (alarms.getMajor() > 0) {
					drawable = R.drawable.pin_orange;
				} else if (alarms.getMinor() > 0) {
					drawable = R.drawable.pin_yellow;
				} else if (alarms.getWarning() > 0) {
					drawable = R.drawable.pin_cyan;
				} else {// no active alarms
					drawable = R.drawable.pin_green;
				}

				markerOptions.icon(BitmapDescriptorFactory.fromResource(drawable));
			} else {
				int drawable = R.drawable.indicator_green;

				// aggregate number of active alarms
				int critical = 0;
				int major = 0;
				int minor = 0;
				int warning = 0;
				// Severities are summed over all points in the cluster; e.g. one site with 2 minor
				// alarms and another with 1 major alarm give major 1 and an orange indicator.
				for (int i = 0; i < clusterPoint.size(); i++) {
					InputPoint inputPoint = clusterPoint.getPointAtOffset(i);
					NeData pointData = (NeData) inputPoint.getTag();
					Alarms alarms = pointData.getAlarms();
					critical += alarms.getCritical();
					major += alarms.getMajor();
					minor += alarms.getMinor();
					warning += alarms.getWarning();
				}

				if (critical > 0) {
					drawable = R.drawable.indicator_red;
				} else if (major > 0) {
					drawable = R.drawable.indicator_orange;
				} else if (minor > 0) {
					drawable = R.drawable.indicator_yellow;
				} else if (warning > 0) {
					drawable = R.drawable.indicator_cyan;
				} else {
					drawable = R.drawable.indicator_green;
				}

				// With no activity attached, no icon is set, and the marker keeps the map's
				// default.
				if (getSherlockActivity() != null) {
					base = BitmapFactory.decodeResource(getSherlockActivity().getResources(), drawable);

					// Decoded resources are immutable, so a mutable ARGB_8888 copy is needed
					// before a Canvas can draw the count onto it.
					Bitmap bitmap = base.copy(Bitmap.Config.ARGB_8888, true);
					String text = String.valueOf(clusterPoint.size());

					paint.getTextBounds(text, 0, text.length(), bounds);
					float x = bitmap.getWidth() / 2.0f;
					// bounds.top is negative, the height above the baseline, so subtracting it
					// centres the text vertically; e.g. height 60, text height 20 and top -18 give
					// y = 20 + 18 = 38. x is the middle because the paint aligns text centrally.
					float y = ((bitmap.getHeight() - bounds.height()) / 2.0f) - bounds.top;

					Canvas canvas = new Canvas(bitmap);
					canvas.drawText(text, x, y, paint);
					markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
				}
			}
		}
	}

}
