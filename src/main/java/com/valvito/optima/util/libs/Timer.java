package com.valvito.optima.util.libs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every interval, from one interval after start() until stop().
 */
public class Timer {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final int mInterval;
	private final Runnable mTask;
	private boolean mIsTicking;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			mTask.run();
			// The task may have stopped the timer.
			if (mIsTicking) {
				mHandler.postDelayed(this, mInterval);
			}
		}
	};

	public Timer(int intervalMs, Runnable task) {
		mInterval = intervalMs;
		mTask = task;
	}

	public void start() {
		if (!mIsTicking) {
			mIsTicking = true;
			mHandler.postDelayed(mTick, mInterval);
		}
	}

	public void stop() {
		mIsTicking = false;
		mHandler.removeCallbacks(mTick);
	}

	public boolean getIsTicking() {
		return mIsTicking;
	}
}
