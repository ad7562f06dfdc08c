/*
 * Displays the modules of a parent NeData as pages in a JazzyViewPager with a title indicator,
 * loading them from the server on a background AsyncTask. A parent arrives either through the
 * arguments or as a NeData event on the bus (neParent). Each download first cancels any task still
 * pending or running. The task's onPreExecute shows the spinner, and doInBackground either fetches
 * from an OptimaServerImpl or reuses the cached mResult. onPostExecute then installs a new adapter
 * and returns to the last page. mResult and mParentNeData are saved in the arguments bundle, so a
 * recreated fragment reuses the cached data instead of fetching again.
 */
package com.valvito.optima.fragments;

import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.devspark.appmsg.AppMsg;
import com.squareup.otto.Subscribe;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;
import com.valvito.optima.R;
import com.valvito.optima.adapters.ModulesFragmentAdapter;
import com.valvito.optima.beans.Module;
import com.valvito.optima.beans.NeData;
import com.valvito.optima.beans.Result;
import com.valvito.optima.connection.OptimaServer;
import com.valvito.optima.connection.OptimaServerImpl;
import com.valvito.optima.util.Util;
import com.valvito.optima.util.libs.JazzyViewPager;
import com.valvito.optima.util.libs.JazzyViewPager.TransitionEffect;
import com.valvito.optima.util.libs.OttoBus;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class ModulesPagerFragment extends SherlockFragment implements OnPageChangeListener {
	private NeData mParentNeData;
	private ModulesFragmentAdapter mAdapter;
	private ProgressBar mSpinner;
	private TextView mLoading;
	private JazzyViewPager mPager;
	private PageIndicator mIndicator;
	/**
	 * Static, so it outlives any one instance and is shared by all of them. onPageSelected updates
	 * it, and each successful load reapplies it.
	 */
	private static int mLastKnownPosition = 0;
	/**
	 * Only the latest task is kept; downloadData cancels the previous one before replacing this
	 * reference.
	 */
	private DownloadDataTask downloadData;
	private Result mResult;
	/**
	 * The most recent task's connection, kept here so the next task can close it before opening
	 * its own.
	 */
	private OptimaServer optimaServer;

	/**
	 * Gives every instance an arguments bundle, so onSaveInstanceState can always write into
	 * getArguments().
	 */
	public ModulesPagerFragment() {
		setArguments(new Bundle());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A restored mResult lets a non-manual download skip the server call.
		if(getArguments() != null && getArguments().containsKey("mResult")) {
			mResult = (Result) getArguments().getSerializable("mResult");
		}

		if(getArguments() != null && getArguments().containsKey("mParentNeData")) {
			mParentNeData = (NeData) getArguments().getSerializable("mParentNeData");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.generic_title_pager, container, false); 
		mPager = (JazzyViewPager) v.findViewById(R.id.generic_jazzy_pager);
		mIndicator = (PageIndicator) v.findViewById(R.id.generic_indicator);
		mSpinner = (ProgressBar) v.findViewById(R.id.loadingSpinner);
		mLoading = (TextView) v.findViewById(R.id.loadingMessage);
		return v; 
	}

	@Override 
	public void onActivityCreated(Bundle savedState) { 
		super.onActivityCreated(savedState); 
		SherlockFragmentActivity sherlockActivity = getSherlockActivity();

		if(sherlockActivity != null) {
			if(mParentNeData != null) {
				getSherlockActivity().setTitle(mParentNeData.getName()+" - Reports"); 
			}

			mPager.setTransitionEffect(TransitionEffect.CubeOut);

			// Starts with an empty module list; setContent replaces this adapter once data
			// arrives.
			mAdapter = new ModulesFragmentAdapter(sherlockActivity.getSupportFragmentManager(), new ArrayList<Module>(), mPager, mParentNeData);
			mPager.setAdapter(mAdapter);
			mIndicator.setViewPager(mPager);
			((TitlePageIndicator)mIndicator).setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Triangle);
			// Set on the indicator because the indicator takes the pager's page-change listener
			// and forwards the callbacks.
			mIndicator.setOnPageChangeListener(this);

			// Without a parent, no download starts here; it waits for a NeData event in neParent.
			if(mParentNeData != null) {
				downloadData();
			}
		}

	}

	public void startLoading() {
		mPager.setVisibility(View.INVISIBLE);
		mLoading.setVisibility(View.VISIBLE);
		mSpinner.setVisibility(View.VISIBLE);
	}

	public void doneLoading() {
		mPager.setVisibility(View.VISIBLE);
		mLoading.setVisibility(View.GONE);
		mSpinner.setVisibility(View.GONE);
	}
	
	/**
	 * A non-manual load: a cached mResult is returned without contacting the server.
	 */
	public void downloadData() {
		cancelDownloadData();
		downloadData = new DownloadDataTask();
		downloadData.execute();
	}

	/**
	 * When isManualRefresh is true, the task fetches from the server even if mResult is already
	 * cached.
	 */
	public void downloadData(boolean isManualRefresh) {
		cancelDownloadData();
		downloadData = new DownloadDataTask(isManualRefresh);
		downloadData.execute();
	}
	
	/**
	 * Cancels only PENDING or RUNNING tasks; cancel(true) also interrupts the background thread. A
	 * FINISHED task is left alone.
	 */
	public void cancelDownloadData(){
		if(downloadData != null && 
				(downloadData.getStatus().equals(Status.RUNNING) || downloadData.getStatus().equals(Status.PENDING))){
			downloadData.cancel(true);
		}
	}
	
	@Override
	public void onResume() {
		// Bus events are delivered to this fragment only between onResume and onPause.
		OttoBus.register(this);
		super.onResume();
	}
	
	@Override
	public void onPause() { 
		super.onPause();
		OttoBus.unregister(this);
	}

	@Override
	public void onPageSelected(int position) {
		Util.d(this, "ModulesPager - currentPosition: "+position);
		mLastKnownPosition = position;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		getArguments().putSerializable("mResult", mResult);
		getArguments().putSerializable("mParentNeData", mParentNeData);
	}
	
	public void closeOptimaServerConnection() {
		if(optimaServer != null && !optimaServer.isConnectionClosed()){
			optimaServer.closeConnection();
		}
	}

	/**
	 * Each NeData received replaces the parent, retitles the activity and restarts the download.
	 * The title call relies on the fragment being attached, which holds while it is registered.
	 */
	@Subscribe 
	public void neParent(NeData parent) {
		mParentNeData = parent;
		Util.d(this, "Recieved NeData: "+mParentNeData.getName());
		getSherlockActivity().setTitle(mParentNeData.getName()+" - Reports"); 
		downloadData();
	}

	/**
	 * An inner class, so it reads and writes the fragment's fields. onPostExecute and onCancelled
	 * run on the UI thread, and only doInBackground runs in the background.
	 */
	private class DownloadDataTask extends AsyncTask<Void, Void, Result> {

		private boolean isManualRefresh = false;
		/**
		 * This task's own connection. The shared optimaServer field may later point to a newer
		 * task's connection.
		 */
		private OptimaServer server;
		
		public DownloadDataTask() {
			super();
		}
		
		
		public DownloadDataTask(boolean isManualRefresh) {
			super();
			this.isManualRefresh = isManualRefresh;
		}


		@Override
		protected void onPreExecute() {
			// With no activity, the task is cancelled before it runs. doInBackground then sees
			// isCancelled and returns the cached mResult, or null, without fetching.
			if(getSherlockActivity() == null) cancel(true);
			else startLoading();
		}

		@Override
		protected Result doInBackground(Void... params) {
			Result result = null;
			// Fetches only if the task is not cancelled and either nothing is cached or this is a
			// manual refresh. Otherwise it returns the cached mResult.
			if(!isCancelled() && (mResult == null || isManualRefresh)) {
				try {
					// Closes the previous task's connection first; the new one is then stored in
					// both the shared field and the task's own field.
					closeOptimaServerConnection();
					optimaServer = server = new OptimaServerImpl(getSherlockActivity());
					// An IllegalStateException, IOException or JSONException is logged and leaves
					// result null, so onPostExecute shows the generic error message.
					result = optimaServer.getModulesData();
				} catch (IllegalStateException e) {
					Util.e(this, "GetLiveData IllegalStateException!");
					e.printStackTrace();
				} catch (IOException e) {
					Util.e(this, "GetLiveData IOException!");
					e.printStackTrace();					
				} catch (JSONException e) {
					Util.e(this, "GetLiveData JSONException!");
					e.printStackTrace();
				} finally {
					// Runs on every outcome, so the task's connection is closed after the fetch
					// whether it succeeded or not.
					server.closeConnection();
				}
			} else {
				result = mResult;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Result result) {
			// Only a successful result is applied, and only while the task is not cancelled and
			// the activity is attached; a failure stops the spinner and says why.
			if(!isCancelled() && getSherlockActivity() != null && result != null && result.isSuccess())
			{
				// Cached, so later non-manual loads and saved state reuse it.
				mResult = result;
				setContent();
				doneLoading();
				mPager.requestLayout();
				mIndicator.notifyDataSetChanged();
				// Replacing the adapter resets the pager, so the last known page is set again once
				// the indicator is refreshed.
				mIndicator.setCurrentItem(mLastKnownPosition);
			} else if(!isCancelled() && getSherlockActivity() != null) {
				doneLoading();
				// A null result shows a fixed message; an unsuccessful result shows its own
				// message.
				AppMsg.makeText(getSherlockActivity(), result != null ? result.getMessage() : "Sorry, there was problem connection to the server!", AppMsg.STYLE_ALERT).show();
			}
		}

		@Override
		protected void onCancelled(Result result) {
			// A cancelled task's successful result is still cached for the next load, though
			// nothing is displayed.
			if(result != null && result.isSuccess()) {
				mResult = result;
			}
			// Only this task's own connection: the shared field may hold a newer task's by now.
			if(server != null) {
				server.closeConnection();
			}
		}

		/**
		 * The data is cast unchecked to ArrayList<Module>. A new adapter is built and set each
		 * time instead of updating the old one.
		 */
		public void setContent(){
			@SuppressWarnings("unchecked")
			ArrayList<Module> modules = (ArrayList<Module>) mResult.getData();
			mAdapter = new ModulesFragmentAdapter(getSherlockActivity().getSupportFragmentManager(), modules, mPager, mParentNeData);
			mPager.setAdapter(mAdapter);
			Util.d(this, "Setting View Pager");
		}
	}

}
