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
import com.viewpagerindicator.TabPageIndicator;
import com.valvito.optima.R;
import com.valvito.optima.adapters.ModsFragmentAdapter;
import com.valvito.optima.util.libs.JazzyViewPager;
import com.valvito.optima.util.libs.OttoBus;

import java.util.ArrayList;

/**
 * Shows four placeholder module pages in a JazzyViewPager with a tab indicator on top.
 */
public class TestTabPagerFragment extends SherlockFragment implements ViewPager.OnPageChangeListener{

	private JazzyViewPager mPager;
	private ModsFragmentAdapter mAdapter;
	private TabPageIndicator mIndicator;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Create a context-bound inflater
		Context themedContext = new ContextThemeWrapper(getActivity(),
				R.style.CustomTabPageIndicator);
		// Cloning the inflater applies the CustomTabPageIndicator style to these views only,
		// leaving the activity theme unchanged.
		LayoutInflater customContextInflater = inflater.cloneInContext(themedContext);
		View view = customContextInflater.inflate(R.layout.test_title_pager, container, false);
		
		// Find the view pager and the tab indicator
		mPager = (JazzyViewPager) view.findViewById(R.id.test_tab_jazzy_pager);
		mIndicator = (TabPageIndicator) view.findViewById(R.id.test_tab_page_indicator);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		SherlockFragmentActivity activity = getSherlockActivity();
		if(activity != null) {
			//Set Dummy Data for fragments list
			ArrayList<String> mods = new ArrayList<String>();
			// Builds page titles "Modules-0" through "Modules-3".
			for(int i  = 0; i < 4; i++){
				mods.add("Modules-" + i);
			}
			
			// Set which transition effect to use
			mPager.setTransitionEffect(JazzyViewPager.TransitionEffect.CubeOut);
			
			// Fragment adapter with one page per module
			mAdapter = new ModsFragmentAdapter(activity.getSupportFragmentManager(), mods, mPager);
			
			// Set viewpagers adapter to the ModsFragmentAdapter
			mPager.setAdapter(mAdapter);
			
			// Setup the tab page indicator with the viewpager as its host
			mIndicator.setViewPager(mPager);
			
			// Listen for page changes
			mIndicator.setOnPageChangeListener(this);
			
		}
	}
	
	@Override
	public void onResume() {
		// Registered on resume and unregistered on pause, so bus events arrive only while resumed.
		// The two calls must stay paired.
		OttoBus.register(this);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		OttoBus.unregister(this);
	}
	
	/************************************************************
	* Event Listeners and Receivers
	*************************************************************/

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// Empty
	}


	@Override
	public void onPageSelected(int position) {
		// Empty		
	}


	@Override
	public void onPageScrollStateChanged(int state) {
		// Empty
	}
}
