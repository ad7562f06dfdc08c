/*
 * Hosts a report fragment above the modules pager, both declared in the multi_fragment_reports
 * layout, and switches between a split view and a full-height report. The parent NeData comes
 * through the arguments and is posted on the bus in onActivityCreated for its subscribers. Boolean
 * events on the bus show or hide the pager through showModuleFragment, and in landscape onResume
 * hides the pager. The inflated view is kept in a field and reused when the view is recreated.
 */
package com.valvito.optima.fragments;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.squareup.otto.Subscribe;
import com.valvito.optima.R;
import com.valvito.optima.beans.NeData;
import com.valvito.optima.util.Util;
import com.valvito.optima.util.libs.OttoBus;

public class MultiFragmentReports extends SherlockFragment {

	private NeData mParentNeData;
	/**
	 * The inflated view. It is removed from its old parent before reuse because a view can have
	 * only one parent.
	 */
	private View view;
	private ReportFragment mReportFrag;
	private ModulesPagerFragment mModulesFrag;

	/**
	 * The parent is set in the field and in the arguments; onCreate restores it from the arguments
	 * after recreation.
	 */
	public static Fragment newInstance(NeData parentNeData) {
		MultiFragmentReports mf = new MultiFragmentReports();
		mf.mParentNeData = parentNeData;

		Bundle arguments = new Bundle();
		arguments.putSerializable("mParentNeData", mf.mParentNeData);
		mf.setArguments(arguments);

		return mf;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);

		if(getArguments() != null && getArguments().containsKey("mParentNeData")) {
			mParentNeData = (NeData) getArguments().getSerializable("mParentNeData");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}

		}

		try {

			// attachToRoot is false because the framework adds the returned view to the container
			// itself.
			view = inflater.inflate(R.layout.multi_fragment_reports, container, false);

		} catch (InflateException e) {
			Util.e(this, "Error: "+e.getMessage());
			// The layout's fragments are still in the activity from an earlier inflation, which
			// forbids inflating it again: their root view is reused instead.
			view = (View) getFragmentManager().findFragmentById(R.id.reportFragment).getView().getParent();
			// The recovered view may still be attached to its earlier parent, so it is detached
			// for the same reason as above.
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}

		return view; 
	}

	@Override 
	public void onActivityCreated(Bundle savedState) { 
		super.onActivityCreated(savedState); 
		SherlockFragmentActivity activity = getSherlockActivity();

		if (activity != null) {
			FragmentManager fm = activity.getSupportFragmentManager();
			// Looks up the two children by the ids declared in the layout in the activity's
			// support FragmentManager. onCreateView's recovery path relies on the reportFragment
			// id too.
			mReportFrag = ((ReportFragment)fm.findFragmentById(R.id.reportFragment));
			mModulesFrag = ((ModulesPagerFragment)fm.findFragmentById(R.id.modulesFragment));

			// A missing child fragment is only logged. showModuleFragment needs both of them.
			if(mReportFrag != null && mModulesFrag != null) {
				Util.i(this, "Initialized the Fragments");
			} else {
				// Builds a message naming each child that is missing. For example, if only the
				// pager is missing, it reads "Modules Fragment is null. ".
				String error = "";
				if(mReportFrag == null)
					error += "Reports Fragment is null. ";
				if(mModulesFrag == null)
					error += "Modules Fragment is null. ";
				Util.e(this, error);
			}
		}

		// Posted even if the activity was null above, so that subscribers for NeData receive the
		// parent.
		if(mParentNeData != null)
			OttoBus.post(mParentNeData);
	}

	@Override
	public void onResume() {
		OttoBus.register(this);
		super.onResume();
		// Called for its side effect on Util.isLandscape. In landscape the pager is hidden and the
		// report fills the height.
		getScreenOrientation();
		if (Util.isLandscape){
			showModuleFragment(false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		OttoBus.unregister(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved into the arguments, which newInstance creates, so onCreate can read the parent
		// back.
		getArguments().putSerializable("mParentNeData", mParentNeData);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Returns 1 when width < height and 2 when width > height, setting Util.isLandscape to match.
	 * Square returns ORIENTATION_SQUARE; a zero dimension returns ORIENTATION_UNDEFINED. Both
	 * leave the flag unchanged.
	 */
	public int getScreenOrientation()
	{
		Display d = getSherlockActivity().getWindowManager().getDefaultDisplay();
		int width = 0;
		int height = 0;
		// From Honeycomb on, the size comes from DisplayMetrics; older versions use
		// Display.getWidth and getHeight. For example, 1280 wide by 800 high gives
		// ORIENTATION_LANDSCAPE and sets the flag to true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			DisplayMetrics metrics = new DisplayMetrics();
			d.getMetrics(metrics);
			width = metrics.widthPixels;
			height = metrics.heightPixels;
		} else {
			width = d.getWidth();
			height = d.getHeight();
		}
		int orientation = Configuration.ORIENTATION_UNDEFINED;
		if(width == 0 || height == 0){
			return orientation;
		}
		if(width == height){
			return Configuration.ORIENTATION_SQUARE;
		} else{ 
			if(width < height){
				orientation = Configuration.ORIENTATION_PORTRAIT;
				Util.isLandscape = false;
			} else {
				orientation = Configuration.ORIENTATION_LANDSCAPE;
				Util.isLandscape = true;
			}
			return orientation;
		}
	}


	/**
	 * Receives Boolean events from the bus. true gives the report a fixed 200 dp height and shows
	 * the pager; false removes the pager with GONE and lets the report fill the height. Both child
	 * fragments and their views must exist, since each branch uses them.
	 */
	@Subscribe 
	public void showModuleFragment(Boolean show) {
		Log.println(Log.INFO, getClass().getSimpleName(), "Recieved Visibility: "+show);
		ViewGroup.LayoutParams params = mReportFrag.getView().getLayoutParams();
		// 200 dp converted to pixels with the display density, so a density of 2.0 gives 400 px;
		// the int cast later drops any fraction.
		float px_200 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
		if(show){
			params.height = (int) px_200;
			mReportFrag.getView().setLayoutParams(params);
			mReportFrag.getView().requestLayout();
			mModulesFrag.getView().setVisibility(View.VISIBLE);
		} else {
			mModulesFrag.getView().setVisibility(View.GONE);
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			mReportFrag.getView().setLayoutParams(params);
			mReportFrag.getView().requestLayout();
		}
		// Runs in both branches, so the chart is set up again after the report's height changes.
		mReportFrag.setupChart();

	}

}
