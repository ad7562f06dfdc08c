// Stand-in for ActionBar-PullToRefresh's ActionBarSherlock extras attacher (not served); hands on to
// the served 0.5 library attacher.
package uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import java.util.WeakHashMap;

public class PullToRefreshAttacher extends uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher {

	private static final WeakHashMap<Activity, PullToRefreshAttacher> ATTACHERS = new WeakHashMap<Activity, PullToRefreshAttacher>();

	// 0.5 follows one view: each added view hands its touches on, and the touched one becomes it.
	private final WeakHashMap<View, OnRefreshListener> mViews = new WeakHashMap<View, OnRefreshListener>();
	private View mCurrentView;
	private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN && view != mCurrentView && !isRefreshing()) {
				mCurrentView = view;
				setRefreshableView(view, null, mViews.get(view), false);
			}
			return PullToRefreshAttacher.this.onTouch(view, event);
		}
	};

	private PullToRefreshAttacher(Activity activity) {
		super(activity);
	}

	public static PullToRefreshAttacher get(Activity activity) {
		PullToRefreshAttacher attacher = ATTACHERS.get(activity);
		if (attacher == null) {
			attacher = new PullToRefreshAttacher(activity);
			ATTACHERS.put(activity, attacher);
		}
		return attacher;
	}

	public void addRefreshableView(View view, OnRefreshListener refreshListener) {
		mViews.put(view, refreshListener);
		view.setOnTouchListener(mTouchListener);
	}
}
