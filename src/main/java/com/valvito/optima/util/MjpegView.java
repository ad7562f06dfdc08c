package com.valvito.optima.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Plays the frames of an MJPEG stream. A thread reads each frame and draws it, through onDraw,
 * on the surface while the surface exists.
 */
public class MjpegView extends SurfaceView {
	private static final String TAG = "MjpegView";
	/**
	 * Display modes: the frame at its own size, or scaled to fit the view; both centred.
	 */
	public static final int DISPLAY_MODE_ORIGINAL = 1;
	public static final int DISPLAY_MODE_BEST_FIT = 4;

	private volatile PlaybackThread mThread;
	private volatile Bitmap mFrame;
	private volatile int mFps;
	private int mDisplayMode = DISPLAY_MODE_ORIGINAL;
	private boolean mShowFps;
	private final Paint mFpsPaint = new Paint();

	public MjpegView(Context context) {
		super(context);
		mFpsPaint.setColor(Color.WHITE);
		mFpsPaint.setTextSize(24);
	}

	/**
	 * Stops any playback and plays the given stream; null plays nothing.
	 */
	public void setSource(MjpegInputStream source) {
		stopPlayback();
		if (source != null) {
			PlaybackThread thread = new PlaybackThread(source);
			mThread = thread;
			thread.start();
		}
	}

	public void setDisplayMode(int displayMode) {
		mDisplayMode = displayMode;
	}

	public void showFps(boolean showFps) {
		mShowFps = showFps;
	}

	/**
	 * The thread ends after the frame it is reading, and closes its stream.
	 */
	public void stopPlayback() {
		mThread = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap frame = mFrame;
		if (frame == null) {
			return;
		}
		int width = frame.getWidth();
		int height = frame.getHeight();
		if (mDisplayMode == DISPLAY_MODE_BEST_FIT) {
			float scale = Math.min((float) canvas.getWidth() / width, (float) canvas.getHeight() / height);
			width = (int) (width * scale);
			height = (int) (height * scale);
		}
		int left = (canvas.getWidth() - width) / 2;
		int top = (canvas.getHeight() - height) / 2;
		canvas.drawColor(Color.BLACK);
		canvas.drawBitmap(frame, null, new Rect(left, top, left + width, top + height), null);
		if (mShowFps) {
			canvas.drawText(mFps + " fps", left + 10, top + 30, mFpsPaint);
		}
	}

	private class PlaybackThread extends Thread {
		private final MjpegInputStream mIn;

		PlaybackThread(MjpegInputStream in) {
			mIn = in;
		}

		@Override
		public void run() {
			long start = System.currentTimeMillis();
			int frames = 0;
			try {
				while (mThread == this) {
					mFrame = mIn.readMjpegFrame();
					frames++;
					long now = System.currentTimeMillis();
					if (now - start >= 1000) {
						mFps = (int) (frames * 1000 / (now - start));
						start = now;
						frames = 0;
					}
					SurfaceHolder holder = getHolder();
					Canvas canvas = holder.lockCanvas();
					if (canvas != null) {
						try {
							onDraw(canvas);
						} finally {
							holder.unlockCanvasAndPost(canvas);
						}
					}
				}
			} catch (IOException e) {
				Log.d(TAG, "Playback ended", e);
			} finally {
				try {
					mIn.close();
				} catch (IOException e) {
					Log.d(TAG, "Close failed", e);
				}
			}
		}
	}
}
