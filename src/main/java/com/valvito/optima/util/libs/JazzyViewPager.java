package com.valvito.optima.util.libs;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

/**
 * A ViewPager that animates the two pages of a scroll. The adapter registers each page object
 * (a Fragment) under its position, so the pages' views can be found while scrolling.
 */
public class JazzyViewPager extends ViewPager {

	public enum TransitionEffect {
		Standard, CubeOut, Accordion
	}

	private TransitionEffect mEffect = TransitionEffect.Standard;
	private final HashMap<Integer, Object> mObjects = new HashMap<Integer, Object>();

	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTransitionEffect(TransitionEffect effect) {
		mEffect = effect;
	}

	public void setObjectForPosition(Object obj, int position) {
		mObjects.put(position, obj);
	}

	private View findViewFromPosition(int position) {
		Object obj = mObjects.get(position);
		return obj instanceof Fragment ? ((Fragment) obj).getView() : null;
	}

	/**
	 * offset runs from 0 (the left page fills the pager) to 1 (the right page does). CubeOut turns
	 * the pages like the outside of a cube around their shared edge; Accordion folds the left page
	 * against the left side while the right page unfolds from its left edge.
	 */
	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		super.onPageScrolled(position, offset, offsetPixels);
		if (mEffect == TransitionEffect.Standard) {
			return;
		}
		View left = findViewFromPosition(position);
		View right = findViewFromPosition(position + 1);
		if (left != null) {
			left.setPivotX(left.getWidth());
			left.setPivotY(left.getHeight() / 2);
			if (mEffect == TransitionEffect.CubeOut) {
				left.setRotationY(-90 * offset);
			} else {
				left.setScaleX(1 - offset);
			}
		}
		if (right != null) {
			right.setPivotX(0);
			right.setPivotY(right.getHeight() / 2);
			if (mEffect == TransitionEffect.CubeOut) {
				right.setRotationY(90 * (1 - offset));
			} else {
				right.setScaleX(offset);
			}
		}
	}
}
