// Stand-in for Clusterkraf's ClusterPoint: the input points that share one marker.
package com.twotoasters.clusterkraf;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

public class ClusterPoint {

	private final Point mScreenPosition;
	private final ArrayList<InputPoint> mPoints = new ArrayList<InputPoint>();

	ClusterPoint(Point screenPosition) {
		mScreenPosition = screenPosition;
	}

	boolean isCloserThan(Point p, int pixels) {
		return Math.hypot(p.x - mScreenPosition.x, p.y - mScreenPosition.y) < pixels;
	}

	void add(InputPoint point) {
		mPoints.add(point);
	}

	public int size() {
		return mPoints.size();
	}

	public InputPoint getPointAtOffset(int index) {
		return mPoints.get(index);
	}

	/** The centre of its points. */
	public LatLng getMapPosition() {
		double latitude = 0;
		double longitude = 0;
		for (InputPoint point : mPoints) {
			latitude += point.getMapPosition().latitude;
			longitude += point.getMapPosition().longitude;
		}
		return new LatLng(latitude / mPoints.size(), longitude / mPoints.size());
	}

	LatLngBounds getBounds() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (InputPoint point : mPoints) {
			builder.include(point.getMapPosition());
		}
		return builder.build();
	}
}
