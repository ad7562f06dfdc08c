// Stand-in for Google Maps v2's MapView: a plain view holding the stand-in GoogleMap, giving it its
// size, drawing its markers over a background of the map type's colour, and passing taps to it.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

public class MapView extends View {

	private static final int[] BACKGROUNDS = { 0xffffffff, 0xfff2efe9, 0xff25402e, 0xffdfe8c8, 0xff354a3a };

	private final GoogleMap mMap = new GoogleMap(this);
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mDensity;

	public MapView(Context context) {
		super(context);
		mDensity = context.getResources().getDisplayMetrics().density;
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(14 * mDensity);
	}

	public GoogleMap getMap() {
		return mMap;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mMap.onSizeChanged();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a finished tap reaches the map; no drag or pinch moves the camera as on the real
		// view.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			mMap.onTap(event.getX(), event.getY(), 24 * mDensity);
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A flat colour stands in for the real map tiles.
		canvas.drawColor(BACKGROUNDS[mMap.getMapType() % BACKGROUNDS.length]);
		Projection projection = mMap.getProjection();
		for (Marker marker : mMap.mMarkers) {
			Point p = projection.toScreenLocation(marker.getPosition());
			float top = p.y - 20 * mDensity;
			if (marker.getIcon() == null) {
				mPaint.setColor(0xffd03030);
				canvas.drawCircle(p.x, p.y - 10 * mDensity, 10 * mDensity, mPaint);
			} else {
				Bitmap icon = marker.getIcon().getBitmap(getResources());
				top = p.y - icon.getHeight();
				canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, top, null);
			}
			if (marker.isInfoWindowShown() && marker.getTitle() != null) {
				mPaint.setColor(0xff000000);
				canvas.drawText(marker.getTitle(), p.x, top - 4 * mDensity, mPaint);
			}
		}
	}
}
