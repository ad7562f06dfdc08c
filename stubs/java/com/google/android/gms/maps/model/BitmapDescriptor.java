// Stand-in for Google Maps v2's BitmapDescriptor: a marker image, from a resource or a bitmap.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {

	private final int mResId;
	private Bitmap mBitmap;

	BitmapDescriptor(int resId, Bitmap bitmap) {
		mResId = resId;
		mBitmap = bitmap;
	}

	public Bitmap getBitmap(Resources res) {
		if (mBitmap == null) {
			mBitmap = BitmapFactory.decodeResource(res, mResId);
		}
		return mBitmap;
	}
}
