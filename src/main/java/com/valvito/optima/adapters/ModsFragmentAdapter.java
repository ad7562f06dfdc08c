/*
 * Pages a JazzyViewPager with one ModFragment per name, each titled by that name.
 * initializeModules builds all fragments up front into mModules, which getItem indexes. They are
 * rebuilt on setData and on every notifyDataSetChanged, and POSITION_NONE makes the pager ask
 * getItem for every page again after a notify. instantiateItem registers each page with mPager,
 * which only the three-argument constructor sets.
 */
package com.valvito.optima.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.valvito.optima.fragments.ModFragment;
import com.valvito.optima.util.libs.JazzyViewPager;

import java.util.ArrayList;
import java.util.List;

public class ModsFragmentAdapter extends FragmentStatePagerAdapter {
	
	private ArrayList<Fragment> mModules;
	private List<String> mValues;
	private JazzyViewPager mPager;
	
	@Override
	  public Object instantiateItem(ViewGroup container, int position) {
	    Object obj = super.instantiateItem(container, position);
	    mPager.setObjectForPosition(obj, position);
	    return obj;
	  }

	
	
	/**
	 * This constructor leaves mValues and mModules null, so setData must supply a list before the
	 * pager asks for a count or a page.
	 */
	public ModsFragmentAdapter(FragmentManager fm) {
		super(fm);
	}
	
	public ModsFragmentAdapter(FragmentManager fm, List<String> values) {
		super(fm);
	    mValues = values;
	    initializeModules(values);
	  }
	
	public ModsFragmentAdapter(FragmentManager fm, List<String> values, JazzyViewPager jazzyViewPager) {
		super(fm);
	    mValues = values;
	    mPager = jazzyViewPager;
		initializeModules(values);
	}
	
	
	@Override
	public Fragment getItem(int position) {
		return mModules.get(position);
	}

	@Override
	public int getCount() {
		// The count comes from mValues while pages come from mModules, and both are built from the
		// same list, so their sizes agree.
		return mValues.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mValues.get(position);
  	}
	
	public void setData(List<String> values) {
		if (values != null) {
			mValues = values;
			initializeModules(values);
			this.notifyDataSetChanged();
		}
	}

	private void initializeModules(List<String> values) {
		// A new list is created each time, so fragments from an earlier build are never handed out
		// again.
		mModules = new ArrayList<Fragment>();
		for (String name : values) {
			mModules.add(ModFragment.newInstance(name));
			}
		
	  }
	
	/**
	 * Every page counts as changed, so after a notify the pager replaces its shown pages with
	 * getItem's new ones.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	  public void notifyDataSetChanged() {
	    // The rebuild runs after the superclass call, so the pages placed during this refresh keep
	    // their instances while the next refresh gets new ones. setData therefore builds the
	    // fragments twice.
	    super.notifyDataSetChanged();
	    initializeModules(mValues);
	  }
}
