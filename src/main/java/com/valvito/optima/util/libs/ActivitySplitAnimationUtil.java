package com.valvito.optima.util.libs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Opens an activity as if the old screen split in two: the top half slides up and the bottom half
 * slides down, uncovering the new screen.
 */
public class ActivitySplitAnimationUtil {
	private static Bitmap sPicture;
	private static ImageView sTop;
	private static ImageView sBottom;

	/**
	 * Takes a picture of the activity's screen and starts the intent without a transition.
	 */
	public static void startActivity(Activity activity, Intent intent) {
		View screen = activity.getWindow().getDecorView();
		sPicture = null;
		if (screen.getWidth() > 0 && screen.getHeight() > 1) {
			sPicture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(sPicture));
		}
		activity.startActivity(intent);
		activity.overridePendingTransition(0, 0);
	}

	/**
	 * Covers the new activity's screen with the two halves of the picture. Does nothing without a
	 * picture.
	 */
	public static void prepareAnimation(Activity activity) {
		if (sPicture == null) {
			return;
		}
		int half = sPicture.getHeight() / 2;
		ViewGroup screen = (ViewGroup) activity.getWindow().getDecorView();
		sTop = addHalf(screen, Bitmap.createBitmap(sPicture, 0, 0, sPicture.getWidth(), half), Gravity.TOP);
		sBottom = addHalf(screen, Bitmap.createBitmap(sPicture, 0, half, sPicture.getWidth(), sPicture.getHeight() - half), Gravity.BOTTOM);
		sPicture = null;
	}

	private static ImageView addHalf(ViewGroup screen, Bitmap half, int gravity) {
		ImageView view = new ImageView(screen.getContext());
		view.setImageBitmap(half);
		screen.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
		return view;
	}

	/**
	 * Slides the halves off the screen over the given time, then removes them.
	 */
	public static void animate(Activity activity, int duration) {
		if (sTop == null) {
			return;
		}
		slide(sTop, -sTop.getDrawable().getIntrinsicHeight(), duration);
		slide(sBottom, sBottom.getDrawable().getIntrinsicHeight(), duration);
		sTop = null;
		sBottom = null;
	}

	private static void slide(final ImageView view, int distance, int duration) {
		view.animate().translationY(distance).setDuration(duration).withEndAction(new Runnable() {
			@Override
			public void run() {
				((ViewGroup) view.getParent()).removeView(view);
			}
		});
	}
}
