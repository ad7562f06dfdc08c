/*
 * Shows a list of LiveViewGroups as swipeable pages with a circle indicator. getInstance reuses
 * one static fragment and pushes new groups into it; newInstance also stores them in the
 * arguments, where onCreate reads them back. onActivityCreated wires the adapter, pager and
 * indicator and returns to the page recorded by onPageSelected. onResume hands the current groups
 * to the adapter and refreshes both views.
 */
package com.valvito.optima.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.viewpagerindicator.CirclePageIndicator;
import com.valvito.optima.R;
import com.valvito.optima.adapters.LiveViewGroupFragmentAdapter;
import com.valvito.optima.beans.LiveViewGroup;
import com.valvito.optima.util.Util;
import com.valvito.optima.util.libs.JazzyViewPager;

import java.util.ArrayList;

public class LiveViewGroupPagerFragment extends SherlockFragment implements
		ViewPager.OnPageChangeListener {
	
	/**
	 * Single instance shared by getInstance calls.
	 */
	private static LiveViewGroupPagerFragment sLiveViewGroupPagerFragment;
	private JazzyViewPager mPager;
	private CirclePageIndicator mIndicator;
	private ArrayList<LiveViewGroup> mLiveViewGroups;
	private LiveViewGroupFragmentAdapter mAdapter;
	/**
	 * Static, so the last selected page is kept across fragment instances and recreations; it
	 * starts at page 0.
	 */
	public static int sLastKnownPosition = 0;
	
	public static LiveViewGroupPagerFragment getInstance(ArrayList<LiveViewGroup> liveViewGroups) {
		if (sLiveViewGroupPagerFragment == null) {
			sLiveViewGroupPagerFragment = LiveViewGroupPagerFragment.newInstance(liveViewGroups);
		} else {
			// The groups go into both the field and the arguments, so a later onCreate that
			// re-reads the arguments sees the new list.
			if (sLiveViewGroupPagerFragment.getArguments() != null) {
				sLiveViewGroupPagerFragment.getArguments().putSerializable("mLiveViewGroups", liveViewGroups);
			}
			
			sLiveViewGroupPagerFragment.mLiveViewGroups = liveViewGroups;
		}
		
		return sLiveViewGroupPagerFragment;
	}

	public static LiveViewGroupPagerFragment newInstance(ArrayList<LiveViewGroup> liveViewGroups) {

		LiveViewGroupPagerFragment f = new LiveViewGroupPagerFragment();
		f.mLiveViewGroups = liveViewGroups;

		// Supply the groups as an argument.
		Bundle args = new Bundle();
		args.putSerializable("mLiveViewGroups", f.mLiveViewGroups);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);

		if ((getArguments() != null) && getArguments().containsKey("mLiveViewGroups")) {
			mLiveViewGroups = (ArrayList<LiveViewGroup>) getArguments().getSerializable("mLiveViewGroups");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating through this wrapper applies the StyledIndicators theme to the pager and
		// indicator.
		Context context = new ContextThemeWrapper(getActivity(), R.style.StyledIndicators);

		LayoutInflater localInflater = inflater.cloneInContext(context);
		View view = localInflater.inflate(R.layout.generic_circle_pager,
				container, false);
		
		mPager = (JazzyViewPager) view.findViewById(R.id.generic_jazzy_pager);
		mIndicator = (CirclePageIndicator) view.findViewById(R.id.generic_indicator);

		mPager.setTransitionEffect(JazzyViewPager.TransitionEffect.Accordion);

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		SherlockFragmentActivity sherlockActivity = getSherlockActivity();
		if (sherlockActivity != null) {	

			// The child fragment manager makes the page fragments belong to this fragment rather
			// than to the activity.
			mAdapter = new LiveViewGroupFragmentAdapter(getChildFragmentManager(), mLiveViewGroups, mPager);
			mPager.setAdapter(mAdapter);
			mIndicator.setViewPager(mPager);
			mIndicator.setOnPageChangeListener(this);
			mIndicator.setCurrentItem(sLastKnownPosition);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Arguments are created if missing, so the groups can always be stored for the next
		// onCreate.
		if (getArguments() == null) {
			setArguments(new Bundle());
		}

		getArguments().putSerializable("mLiveViewGroups", mLiveViewGroups);
	}

	
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		Util.d(this, "LiveViewCategories - currentPosition: " + position);
        sLastKnownPosition = position;
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the pages and indicator dots, picking up any list handed in through
		// getInstance since the adapter was built.
		mAdapter.setData(mLiveViewGroups);
		mAdapter.notifyDataSetChanged();
        mIndicator.notifyDataSetChanged();
	}

}
