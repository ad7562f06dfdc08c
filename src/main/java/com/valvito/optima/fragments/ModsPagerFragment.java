/*
 * Shows three pages labelled "Modules-0" to "Modules-2" in a JazzyViewPager with the CubeOut
 * transition, under a title indicator with a triangle footer. onCreateView only finds the views.
 * onActivityCreated builds the labels and the adapter, binds the indicator and routes page changes
 * to this fragment, whose page callbacks do nothing. The fragment is registered on OttoBus while
 * resumed.
 */
package com.valvito.optima.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;
import com.valvito.optima.R;
import com.valvito.optima.adapters.ModsFragmentAdapter;
import com.valvito.optima.util.libs.JazzyViewPager;
import com.valvito.optima.util.libs.OttoBus;

import java.util.ArrayList;

public class ModsPagerFragment extends SherlockFragment implements ViewPager.OnPageChangeListener {
	
	/**
	 * Reference to ViewPager within this fragment's view hierarchy
	 */
	private JazzyViewPager mPager;
	
	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the modules.
	 */
	private ModsFragmentAdapter mAdapter;
	
	/**
	 * Reference to mIndicator within this fragment's view hierarchy
	 */
	private PageIndicator mIndicator;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.generic_title_pager, container, false);
		
		mPager = (JazzyViewPager) view.findViewById(R.id.generic_jazzy_pager);
		// The layout must put a TitlePageIndicator at this id, because onActivityCreated casts to
		// it.
		mIndicator = (PageIndicator) view.findViewById(R.id.generic_indicator);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		SherlockFragmentActivity activity = getSherlockActivity();
		
		if (activity != null) {

			ArrayList<String> modules = new ArrayList<String>();
			for(int i = 0; i < 3; i++) {
				modules.add("Modules-" + i);
			}
			
			mPager.setTransitionEffect(JazzyViewPager.TransitionEffect.CubeOut);
			// Uses the activity's fragment manager rather than a child one, so the page fragments
			// belong to the activity.
			mAdapter = new ModsFragmentAdapter(activity.getSupportFragmentManager(), modules, mPager);
			
			mPager.setAdapter(mAdapter);
			// Bound after setAdapter because ViewPagerIndicator requires the pager to already have
			// an adapter.
			mIndicator.setViewPager(mPager);
			((TitlePageIndicator) mIndicator).setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Triangle);
			// The listener goes on the indicator because the indicator takes over the pager's
			// listener and forwards the events.
			mIndicator.setOnPageChangeListener(this);
		}
	}
	
	@Override
    public void onResume() {
		OttoBus.register(this);
    	
    	super.onResume();
    }
    
	@Override
    public void onPause() {
		super.onPause();

		OttoBus.unregister(this);
    }

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int arg0) {
		
	}

}
