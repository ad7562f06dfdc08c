/*
 * Pages through live view groups, one LiveViewItemFragment per group built ahead of time and
 * handed out by getItem, with each group's title as the page title. Each instantiated page object
 * is registered with the JazzyViewPager under its position. setData replaces the groups, and every
 * notify rebuilds the fragment list.
 */
package com.valvito.optima.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.valvito.optima.beans.LiveViewGroup;
import com.valvito.optima.fragments.LiveViewItemFragment;
import com.valvito.optima.util.libs.JazzyViewPager;

import java.util.ArrayList;
import java.util.List;

public class LiveViewGroupFragmentAdapter extends FragmentStatePagerAdapter {

	private List<LiveViewGroup> mLiveViewGroups;
	private ArrayList<Fragment> mLiveViewGroupFragments;
	private JazzyViewPager mPager;

	public LiveViewGroupFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The pager receives the page object for its position right after the base adapter creates
		// or restores it.
		Object obj = super.instantiateItem(container, position);
		mPager.setObjectForPosition(obj, position);
		return obj;
	}

	public LiveViewGroupFragmentAdapter(FragmentManager fm,
			ArrayList<LiveViewGroup> values, JazzyViewPager pager) {
		super(fm);
		mLiveViewGroups = values;
		mPager = pager;
		initializeLiveViews(values);
	}

	@Override
	public Fragment getItem(int i) {
		return mLiveViewGroupFragments.get(i);
	}

	@Override
	public int getCount() {
		return mLiveViewGroups.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mLiveViewGroups.get(position).getTitle();
	}

	public void setData(List<LiveViewGroup> values) {

		// A null list keeps the current groups and fragments.
		if (null == values) {
			return;
		}

		mLiveViewGroups = values;

		initializeLiveViews(values);

		notifyDataSetChanged();
	}

	private void initializeLiveViews(List<LiveViewGroup> values) {

		// A fresh list with one fragment per group in the same order, so getItem(i) matches
		// getPageTitle(i).
		mLiveViewGroupFragments = new ArrayList<Fragment>();

		for (LiveViewGroup lvg : values) {
			mLiveViewGroupFragments.add(LiveViewItemFragment.newInstance(lvg));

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
        // The fragments are rebuilt from mLiveViewGroups after the base notify, so later getItem
        // calls return new instances.
        super.notifyDataSetChanged();
        initializeLiveViews(mLiveViewGroups);
    }

}
