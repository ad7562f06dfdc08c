// Stand-in for Google Maps v2's Projection: Web Mercator at the camera's zoom, centred in the view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

	static final int TILE = 256;

	private final CameraPosition mCamera;
	private final int mWidth;
	private final int mHeight;

	Projection(CameraPosition camera, int width, int height) {
		mCamera = camera;
		mWidth = width;
		mHeight = height;
	}

	public Point toScreenLocation(LatLng location) {
		double scale = TILE * Math.pow(2, mCamera.zoom);
		return new Point((int) Math.round(mWidth / 2.0 + (x(location.longitude) - x(mCamera.target.longitude)) * scale),
				(int) Math.round(mHeight / 2.0 + (y(location.latitude) - y(mCamera.target.latitude)) * scale));
	}

	/** World x in 0..1 of a longitude. */
	static double x(double longitude) {
		return (longitude + 180) / 360;
	}

	/** World y in 0..1 (north at 0) of a latitude. */
	static double y(double latitude) {
		double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	static double latitude(double y) {
		return Math.toDegrees(Math.atan(Math.sinh((0.5 - y) * 2 * Math.PI)));
	}
}
