// Stand-in for Google Maps v2's CameraUpdate: a camera that fits bounds into the map's size less
// padding.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	private static final double MAX_ZOOM = 21;

	private final LatLngBounds mBounds;
	private final int mPadding;

	CameraUpdate(LatLngBounds bounds, int padding) {
		mBounds = bounds;
		mPadding = padding;
	}

	CameraPosition apply(int width, int height) {
		double x0 = Projection.x(mBounds.southwest.longitude);
		double x1 = Projection.x(mBounds.northeast.longitude);
		double y0 = Projection.y(mBounds.northeast.latitude);
		double y1 = Projection.y(mBounds.southwest.latitude);
		// A size of zero still yields a camera position here, whereas Google Maps throws when a
		// bounds update is used before the map is laid out.
		double zoom = Math.min(log2(Math.max(width - 2 * mPadding, 1) / (Projection.TILE * (x1 - x0))),
				log2(Math.max(height - 2 * mPadding, 1) / (Projection.TILE * (y1 - y0))));
		LatLng target = new LatLng(Projection.latitude((y0 + y1) / 2), (x0 + x1) / 2 * 360 - 180);
		return new CameraPosition(target, (float) Math.max(0, Math.min(MAX_ZOOM, zoom)));
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}
}
