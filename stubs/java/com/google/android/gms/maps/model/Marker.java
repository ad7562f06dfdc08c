// Stand-in for Google Maps v2's Marker: a marker on the stand-in GoogleMap's list of markers.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public final class Marker {

	private final List<Marker> mOwner;
	private final View mView;
	private final MarkerOptions mOptions;
	private boolean mInfoWindowShown;

	public Marker(List<Marker> owner, View view, MarkerOptions options) {
		mOwner = owner;
		mView = view;
		mOptions = options;
	}

	public LatLng getPosition() {
		return mOptions.getPosition();
	}

	public String getTitle() {
		return mOptions.getTitle();
	}

	public String getSnippet() {
		return mOptions.getSnippet();
	}

	public BitmapDescriptor getIcon() {
		return mOptions.getIcon();
	}

	public void remove() {
		mOwner.remove(this);
		mView.invalidate();
	}

	public void showInfoWindow() {
		// Other markers keep their info windows; the real map shows only one at a time.
		mInfoWindowShown = true;
		mView.invalidate();
	}

	public void hideInfoWindow() {
		mInfoWindowShown = false;
		mView.invalidate();
	}

	public boolean isInfoWindowShown() {
		return mInfoWindowShown;
	}
}
