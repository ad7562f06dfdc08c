/*
 * Pages a JazzyViewPager with one ModuleFragment per Module, titled by the module's name. Each
 * fragment also receives mParentNeData. The fragments are built up front into mModules, which
 * getItem indexes, and rebuilt on setData and on every notifyDataSetChanged. POSITION_NONE makes
 * the pager ask getItem for every page again after a notify. instantiateItem registers each page
 * with mPager.
 */
package com.valvito.optima.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.valvito.optima.beans.Module;
import com.valvito.optima.beans.NeData;
import com.valvito.optima.fragments.ModuleFragment;
import com.valvito.optima.util.libs.JazzyViewPager;

import java.util.ArrayList;
import java.util.List;

public class ModulesFragmentAdapter extends FragmentStatePagerAdapter {
	
	private ArrayList<Fragment> mModules;
	private List<Module> mValues;
	private JazzyViewPager mPager;
	/**
	 * Only the four-argument constructor sets this NeData, which is handed to every ModuleFragment
	 * built.
	 */
	private NeData mParentNeData;
	
	@Override
	  public Object instantiateItem(ViewGroup container, int position) {
	    Object obj = super.instantiateItem(container, position);
	    mPager.setObjectForPosition(obj, position);
	    return obj;
	  }

	
	
	/**
	 * This constructor leaves the lists null, so setData must supply modules before the pager asks
	 * for a count or a page.
	 */
	public ModulesFragmentAdapter(FragmentManager fm) {
		super(fm);
	}
	
	/**
	 * mPager and mParentNeData stay null here, so each fragment is built with a null NeData.
	 */
	public ModulesFragmentAdapter(FragmentManager fm, List<Module> values) {
		super(fm);
	    mValues = values;
	    initializeModules(values);
	  }
	
	public ModulesFragmentAdapter(FragmentManager fm, ArrayList<Module> values, JazzyViewPager jazzyViewPager, NeData neData) {
		super(fm);
	    mValues = values;
	    mPager = jazzyViewPager;
		mParentNeData = neData;
		// mParentNeData is assigned before initializeModules, since that method reads it for every
		// fragment.
		initializeModules(values);
	}
	
	
	@Override
	public Fragment getItem(int position) {
		return mModules.get(position);
	}

	@Override
	public int getCount() {
		return mValues.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mValues.get(position).getModuleName();
  	}
	
	public void setData(List<Module> values) {
		if (values != null) {
			mValues = values;
			initializeModules(values);
			this.notifyDataSetChanged();
		}
	}

	private void initializeModules(List<Module> values) {
		mModules = new ArrayList<Fragment>();
		for (Module module : values) {
			mModules.add(ModuleFragment.newInstance(module, mParentNeData));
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
	    super.notifyDataSetChanged();
	    // The rebuild runs after the superclass call, so the pages just placed keep their
	    // instances while the next refresh gets new ones. setData therefore builds the fragments
	    // twice.
	    initializeModules(mValues);
	  }
}
