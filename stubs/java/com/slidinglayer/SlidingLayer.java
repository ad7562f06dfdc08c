// Stand-in for the SlidingLayer library (not served): a drawer that starts closed (hidden), slides in
// from the left and out again, telling its listener.
package com.slidinglayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SlidingLayer extends FrameLayout {

	private boolean mOpened;
	private OnInteractListener mListener;

	/**
	 * Here only FrameLayout reads attrs, so the layer's own XML attributes, such as its shadow or
	 * the side it sticks to, have no effect, unlike in the library.
	 */
	public SlidingLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(INVISIBLE);
	}

	public void setOnInteractListener(OnInteractListener listener) {
		mListener = listener;
	}

	public boolean isOpened() {
		return mOpened;
	}

	public void openLayer(boolean smoothAnim) {
		if (!mOpened) {
			mOpened = true;
			if (mListener != null) {
				mListener.onOpen();
			}
			setVisibility(VISIBLE);
			slide(smoothAnim, 0);
		}
	}

	public void closeLayer(boolean smoothAnim) {
		if (mOpened) {
			mOpened = false;
			if (mListener != null) {
				mListener.onClose();
			}
			slide(smoothAnim, -getWidth());
		}
	}

	private void slide(boolean smoothAnim, float toX) {
		Runnable end = new Runnable() {
			@Override
			public void run() {
				if (!mOpened) {
					setVisibility(INVISIBLE);
				}
				if (mListener != null) {
					if (mOpened) {
						mListener.onOpened();
					} else {
						mListener.onClosed();
					}
				}
			}
		};
		animate().cancel();
		if (smoothAnim && getWidth() > 0) {
			if (mOpened && getTranslationX() == 0) {
				setTranslationX(-getWidth());
			}
			animate().translationX(toX).withEndAction(end);
		} else {
			setTranslationX(toX);
			end.run();
		}
	}

	public interface OnInteractListener {
		void onOpen();

		void onClose();

		void onOpened();

		void onClosed();
	}
}
