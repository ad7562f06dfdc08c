// Stand-in for the AppMsg library (not served): shows the text on a coloured bar at the top of the
// activity's content for a few seconds.
package com.devspark.appmsg;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AppMsg {

	public static final Style STYLE_ALERT = new Style(0xffcc0000);
	public static final Style STYLE_CONFIRM = new Style(0xff669900);
	public static final Style STYLE_INFO = new Style(0xff0099cc);

	private static final int DURATION = 3000;

	private final Activity mActivity;
	private final TextView mView;

	private AppMsg(Activity activity, CharSequence text, Style style) {
		mActivity = activity;
		mView = new TextView(activity);
		mView.setText(text);
		mView.setTextColor(0xffffffff);
		mView.setBackgroundColor(style.mColor);
		int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
		mView.setPadding(pad, pad, pad, pad);
	}

	public static AppMsg makeText(Activity activity, CharSequence text, Style style) {
		return new AppMsg(activity, text, style);
	}

	/**
	 * Each call adds its bar straight away, so bars can overlap in this stub, unlike AppMsg, which
	 * queues messages and shows them one at a time.
	 */
	public void show() {
		final ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
		content.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		mView.postDelayed(new Runnable() {
			@Override
			public void run() {
				content.removeView(mView);
			}
		}, DURATION);
	}

	public static class Style {
		private final int mColor;

		private Style(int color) {
			mColor = color;
		}
	}
}
