// Stand-in for Google Maps v2's GoogleMap (a renderer and online service, not usable here): keeps the
// map state, camera and markers the app gives it; MapView shows them and passes taps.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	private final View mView;
	private final UiSettings mUiSettings = new UiSettings();
	final ArrayList<Marker> mMarkers = new ArrayList<Marker>();
	private int mMapType = MAP_TYPE_NORMAL;
	private boolean mTrafficEnabled;
	private boolean mIndoorEnabled;
	private boolean mMyLocationEnabled;
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
	private CameraUpdate mPendingUpdate;
	private OnCameraChangeListener mCameraListener;
	private OnInfoWindowClickListener mInfoWindowListener;
	private OnMarkerClickListener mMarkerListener;

	GoogleMap(View view) {
		mView = view;
	}

	public int getMapType() {
		return mMapType;
	}

	public void setMapType(int type) {
		mMapType = type;
		mView.invalidate();
	}

	public boolean isTrafficEnabled() {
		return mTrafficEnabled;
	}

	public void setTrafficEnabled(boolean enabled) {
		// Only stored; nothing draws a traffic layer, unlike the real map.
		mTrafficEnabled = enabled;
	}

	public void setIndoorEnabled(boolean enabled) {
		mIndoorEnabled = enabled;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(mMarkers, mView, options);
		mMarkers.add(marker);
		mView.invalidate();
		return marker;
	}

	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(mMarkers);
	}

	public Projection getProjection() {
		return new Projection(mCamera, mView.getWidth(), mView.getHeight());
	}

	/** Moves at once; an update that needs the view's size waits for its layout. */
	public void animateCamera(CameraUpdate update) {
		// Any update before layout is kept and run from onSizeChanged; the real map throws
		// IllegalStateException only for a bounds update sent before layout.
		if (mView.getWidth() == 0) {
			mPendingUpdate = update;
			return;
		}
		mCamera = update.apply(mView.getWidth(), mView.getHeight());
		mView.invalidate();
		if (mCameraListener != null) {
			mCameraListener.onCameraChange(mCamera);
		}
	}

	void onSizeChanged() {
		if (mPendingUpdate != null) {
			CameraUpdate update = mPendingUpdate;
			mPendingUpdate = null;
			animateCamera(update);
		}
	}

	/** A tap on a marker clicks its info window when shown, else the marker, which shows it. */
	void onTap(float x, float y, float radius) {
		Projection projection = getProjection();
		Marker hit = null;
		for (int i = mMarkers.size() - 1; i >= 0 && hit == null; i--) {
			Point p = projection.toScreenLocation(mMarkers.get(i).getPosition());
			if (Math.abs(x - p.x) <= radius && y >= p.y - 2 * radius && y <= p.y + radius) {
				hit = mMarkers.get(i);
			}
		}
		for (Marker marker : getMarkers()) {
			if (marker != hit) {
				marker.hideInfoWindow();
			}
		}
		if (hit == null) {
			return;
		}
		if (hit.isInfoWindowShown()) {
			if (mInfoWindowListener != null) {
				mInfoWindowListener.onInfoWindowClick(hit);
			}
		} else if (mMarkerListener == null || !mMarkerListener.onMarkerClick(hit)) {
			// Only the info window is shown; the real map's default marker click also moves the
			// camera to the marker.
			hit.showInfoWindow();
		}
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mCameraListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mInfoWindowListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerListener = listener;
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}
}
