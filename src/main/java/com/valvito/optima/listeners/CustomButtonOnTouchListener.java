/*
 * Tints a view's background while it is pressed, applying a MULTIPLY colour filter on down and
 * move, then a DARKEN filter with the same colour on up, cancel or outside. Returning false lets
 * the view's own touch and click handling still run.
 */
package com.valvito.optima.listeners;

import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;

public class CustomButtonOnTouchListener implements View.OnTouchListener {

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			v.getBackground().setColorFilter(0xFF415A68, PorterDuff.Mode.MULTIPLY);
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_UP:
			v.getBackground().setColorFilter(0xFF415A68, PorterDuff.Mode.DARKEN);
			break;
		}
		return false;
	}
}
