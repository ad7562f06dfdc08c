package com.valvito.optima.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.valvito.optima.beans.LiveViewCategory;
import com.valvito.optima.fragments.LiveViewGroupPagerFragment;
import com.valvito.optima.util.libs.JazzyViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager with one LiveViewGroupPagerFragment per category, kept in the same order as the category
 * list.
 */
public class LiveViewTabFragmentAdapter extends FragmentStatePagerAdapter {

	private ArrayList<Fragment> mLiveViewGroupFragments;
	private List<LiveViewCategory> mLiveViewCategories;
	private JazzyViewPager mPager;

	/**
	 * Registers each page with the JazzyViewPager by position. This needs mPager, which only the
	 * three-argument constructor sets. A newly built page starts without the saved state of the
	 * page it replaces, whose group pages may belong to other categories.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object obj = super.instantiateItem(container, position);
		if (!((Fragment) obj).isAdded()) {
			((Fragment) obj).setInitialSavedState(null);
		}
		mPager.setObjectForPosition(obj, position);
		return obj;
	}

	public LiveViewTabFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	public LiveViewTabFragmentAdapter(FragmentManager fm,
			List<LiveViewCategory> values) {
		super(fm);
		mLiveViewCategories = values;
		initializeLiveViews(values);
	}

	public LiveViewTabFragmentAdapter(FragmentManager fm,
			List<LiveViewCategory> values, JazzyViewPager jazzyViewPager) {
		super(fm);
		mLiveViewCategories = values;
		mPager = jazzyViewPager;
		initializeLiveViews(values);
	}

	@Override
	public Fragment getItem(int position) {
		return mLiveViewGroupFragments.get(position);
	}

	@Override
	public int getCount() {
		return mLiveViewCategories.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mLiveViewCategories.get(position).getTitle();
	}

	/**
	 * A null list is ignored and the current pages stay.
	 */
	public void setData(List<LiveViewCategory> values) {
		if (values != null) {
			mLiveViewCategories = values;
			initializeLiveViews(values);
			this.notifyDataSetChanged();
		}
	}

	private void initializeLiveViews(List<LiveViewCategory> values) {
		mLiveViewGroupFragments = new ArrayList<Fragment>();
		for (LiveViewCategory liveViewCategory : values) {
			mLiveViewGroupFragments.add(LiveViewGroupPagerFragment.newInstance(liveViewCategory
					.getLiveViewGroupList()));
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

	/**
	 * Every notify rebuilds all page fragments from the current categories, so getItem returns new
	 * instances afterwards.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		initializeLiveViews(mLiveViewCategories);
	}

}
