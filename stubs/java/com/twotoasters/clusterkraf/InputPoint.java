// Stand-in for Clusterkraf's InputPoint (Clusterkraf is not served): a position and the app's object.
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.LatLng;

public class InputPoint {

	private final LatLng mMapPosition;
	private final Object mTag;

	public InputPoint(LatLng mapPosition, Object tag) {
		mMapPosition = mapPosition;
		mTag = tag;
	}

	public LatLng getMapPosition() {
		return mMapPosition;
	}

	public Object getTag() {
		return mTag;
	}
}
