/*
 * Loads live data for one network element from the server in the background and shows it as one
 * tab per category in a paged view, with loading, error and last-updated states. onResume starts a
 * full load. It shows the spinner and stops the timer; on success it keeps the result, fills the
 * pager through setContent and starts a Timer that runs update loads at the interval from
 * Preferences. Updates keep the pager visible and change only the updated label. A failure stops
 * the timer and opens an alert whose Retry runs a full load again and whose Go Back pops the back
 * stack. Each downloadData overload cancels a pending or running task before starting its own.
 */
package com.valvito.optima.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.viewpagerindicator.TabPageIndicator;
import com.valvito.optima.R;
import com.valvito.optima.adapters.LiveViewTabFragmentAdapter;
import com.valvito.optima.beans.LiveViewCategory;
import com.valvito.optima.beans.NeData;
import com.valvito.optima.beans.Preferences;
import com.valvito.optima.beans.Result;
import com.valvito.optima.connection.OptimaServer;
import com.valvito.optima.connection.OptimaServerImpl;
import com.valvito.optima.util.Util;
import com.valvito.optima.util.libs.JazzyViewPager;
import com.valvito.optima.util.libs.Timer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;

public class LiveViewTabPagerFragment extends SherlockFragment implements ViewPager.OnPageChangeListener{
	
	/**
	 * Index of the last selected tab; setContent selects it again after replacing the adapter, if
	 * the new adapter has that many tabs.
	 */
	private int mLastKnownPosition = 0;

	private TextView mLastUpdatedAtTextView;

	/**
	 * Reference to the TabPageIndicator within this fragment's view hierarchy
	 */
	private TabPageIndicator mTabIndicator;
	
	/**
	 * Reference to ViewPager within this fragment's view hierarchy
	 */
	private JazzyViewPager mPager;
	
	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the categories.
	 */
	private LiveViewTabFragmentAdapter mAdapter;
	
	/**
	 * Reference to ProgressBar within this fragment's view hierarchy
	 */
	private ProgressBar mSpinner;

	/**
	 * Reference to textView within this fragment's view hierarchy
	 */
	private TextView mLoading;
	
	/**
	 * Reference to textView within this fragment's view hierarchy
	 */
	private TextView mErrorMessage;
	
	/**
	 * Last successful result. A full load reuses it instead of calling the server.
	 */
	private Result mResult;

	private Timer mTimer;
	
	private NeData mParentNeData;
	private DownloadDataTask downloadData;
	private Preferences preferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		preferences = Preferences.getInstance();
		setHasOptionsMenu(true); // Gives access to the options menu
		super.onCreate(savedInstanceState);
		
		// The arguments must hold "mParentNeData", because onActivityCreated and doInBackground
		// dereference it. A null mResult makes the first load go to the server.
		mResult=(Result)getArguments().getSerializable("mResult");
		mParentNeData=(NeData)getArguments().getSerializable("mParentNeData");

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.StyledIndicators);
		View view = inflater.cloneInContext(contextThemeWrapper).inflate(R.layout.liveview_title_pager, container, false);
		
		mPager = (JazzyViewPager) view.findViewById(R.id.liveview_tab_jazzy_pager);
		mTabIndicator = (TabPageIndicator) view.findViewById(R.id.liveview_tab_page_indicator);
		mSpinner = (ProgressBar)view.findViewById(R.id.liveview_loadingSpinner);
		mLoading = (TextView)view.findViewById(R.id.liveview_loadingMessage);
		mErrorMessage = (TextView)view.findViewById(R.id.liveview_error_message1);
		mLastUpdatedAtTextView=(TextView)view.findViewById(R.id.liveview_list_updated_at);
		mPager.setTransitionEffect(JazzyViewPager.TransitionEffect.CubeOut);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		SherlockFragmentActivity activity=getSherlockActivity();
		if(activity!=null){
			
			getSherlockActivity().setTitle(mParentNeData.getName()+" - LiveView");
			
			// An empty adapter lets the indicator bind now; setContent swaps in the real
			// categories once data arrives.
			mPager.setAdapter(new LiveViewTabFragmentAdapter(getChildFragmentManager(), new ArrayList<LiveViewCategory>(),mPager));
			
			mTabIndicator.setViewPager(mPager);
			mTabIndicator.setOnPageChangeListener(this);
			
			// Resets the shared sLastKnownPosition held by LiveViewGroupPagerFragment to 0.
			LiveViewGroupPagerFragment.sLastKnownPosition=0;
		}
	}
	
	public void startLoading() {
		// INVISIBLE keeps the pager's layout space while it is hidden.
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
	 * Leaves the pager hidden and both loading views gone.
	 */
	public void showError(String errorMessage) {
		mErrorMessage.setText(errorMessage);
		mErrorMessage.setVisibility(View.VISIBLE);
		mPager.setVisibility(View.INVISIBLE);
		mLoading.setVisibility(View.GONE);
		mSpinner.setVisibility(View.GONE);
	}
	
	/**
	 * Full load: shows the spinner, stops the timer and reuses mResult when it is already held.
	 */
	public void downloadData(){
		cancelDownloadData();
		downloadData = new DownloadDataTask();
		downloadData.execute();
	}
	
	/**
	 * With true, the task always calls the server and keeps the pager on screen; the timer uses
	 * this form.
	 */
	public void downloadData(boolean isAUpdate){
		cancelDownloadData();
		downloadData = new DownloadDataTask(isAUpdate);
		downloadData.execute();
	}
	
	/**
	 * isAutomatic false with isManualRefresh true shows the spinner like a full load but still
	 * forces a server call.
	 */
	public void downloadData(boolean isAutomatic,boolean isManualRefresh){
		cancelDownloadData();
		downloadData = new DownloadDataTask(isAutomatic,isManualRefresh);
		downloadData.execute();
	}
	
	public void cancelDownloadData(){
		// Finished tasks are left alone. cancel(true) may interrupt the background thread, and
		// onCancelled then closes the connection.
		if(downloadData!=null&&(downloadData.getStatus().equals(AsyncTask.Status.RUNNING)||downloadData.getStatus().equals(AsyncTask.Status.PENDING))){
			downloadData.cancel(true);
		}
	}
	
	public void startTimer(){
		Util.d(this,"Starting Timer");
		// Stopping first means repeated calls leave only one timer ticking.
		stopTimer();
		// Each tick calls downloadData(true), so a slow update that is still running is cancelled
		// by the next tick. count is used only for logging.
		mTimer=new Timer(preferences.getRefreshTimeInterval(), new Runnable() {
			int count=0;
			@Override
			public void run() {
				downloadData(true);
				Util.d(this,"Data Refresh count: "+count++);
			}
		});
		mTimer.start();
		Util.d(this,"Timer Started");
	}
	
	public void stopTimer(){
		if(mTimer!=null){
			Util.d(this,"Timer Stopped");
			// stop is called only while ticking. The field is cleared either way, so startTimer
			// always builds a new Timer.
			if(mTimer.getIsTicking()){
				mTimer.stop();
			}
			mTimer=null;
		}
	}
	

	
	@Override
	public void onResume() {
		super.onResume();
		// This is a full load, not an update. When mResult is already held, doInBackground hands
		// it back without calling the server. Its success starts the timer again.
		downloadData();
	}

	@Override
	public void onPause() {
		super.onPause();
		// No refreshes while paused, nor a running load that would start the timer again.
		stopTimer();
		cancelDownloadData();
	}
	
	@Override
	public void onPageSelected(int currentPosition) {
		Util.d(this, "LiveViewTab - currentPosition: "+currentPosition);
		// Every page change resets the shared position to 0 and records the selected tab here.
		LiveViewGroupPagerFragment.sLastKnownPosition=0;
		mLastKnownPosition=currentPosition;
	}

	@Override
	public void onPageScrolled(int firstVisibleItem, float arg1, int arg2) {
		
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keep the loaded data in the arguments in case we need to recreate the fragment
		getArguments().putSerializable("mResult", mResult);
		getArguments().putSerializable("mParentNeData", mParentNeData);
	}
	
	/**
	 * One background load. The flags choose its kind: (false,false) is a full load that may reuse
	 * mResult, (true,any) is a silent update, and (false,true) is a manual refresh with the
	 * spinner and a server call.
	 */
	private class DownloadDataTask extends AsyncTask<Void, Void, Result> {
	
		private OptimaServer optimaServer;
		private boolean isAnUpdate=false;
		private boolean isManualRefresh=false;
		public DownloadDataTask(){
			// The server object is built with the activity attached when the task is created.
			optimaServer=new OptimaServerImpl(getSherlockActivity());
		}
		
		public DownloadDataTask(boolean isAUpdate){
			optimaServer=new OptimaServerImpl(getSherlockActivity());
			this.isAnUpdate=isAUpdate;
		}
		
		public DownloadDataTask(boolean isAnUpdate,boolean isManualRefresh){
			optimaServer=new OptimaServerImpl(getSherlockActivity());
			this.isAnUpdate=isAnUpdate;
			this.isManualRefresh=isManualRefresh;
		}
		
		@Override
		protected void onPreExecute() {
			// Cancelling here means doInBackground skips the server and Android calls onCancelled
			// instead of onPostExecute.
			if(getSherlockActivity()==null){
				cancel(true);
				return;
			}
			if(!isAnUpdate){
				startLoading();
				stopTimer();
			}else{
				// Updates leave the pager and the ticking timer in place.
				mLastUpdatedAtTextView.setText("Updating...");
			}
		}
		
		@Override
		protected Result doInBackground(Void... params) {

			Result result = null;
			
			// A cancelled task hands back the data already loaded
			if(!isCancelled()&&(mResult==null||(isManualRefresh||isAnUpdate))){
				try {
					
					// Any of the three caught exceptions leaves result null, which onPostExecute
					// handles as a connection error.
					result = optimaServer.getLiveData(String.valueOf(mParentNeData.getPkID()));
					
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
					// Skipped when cancelled, because onCancelled closes the connection through
					// closeOptimaServerConnection.
					if(!isCancelled()&&!optimaServer.isConnectionClosed()){
						optimaServer.closeConnection();
					}
				}
			}else{
				result=mResult;
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Result result) {
			if(isCancelled()){
				return;
			}
			
			if(getSherlockActivity()==null){
				return;
			}
			
			// A null result shows the alert. An unsuccessful result shows its message and then the
			// alert. Either stops the timer, so that failing updates do not stack alerts; Retry
			// starts it again.
			if(result!=null){
				if(result.isSuccess()){
					// Only a successful result replaces the cached data.
					mResult=result;
					mLastUpdatedAtTextView.setText("Last Updated - " + new Date(System.currentTimeMillis()).toString());
					// On updates the timer is already running; calling startTimer here would
					// restart its interval.
					if(!isAnUpdate){
						doneLoading();
						startTimer();
					}
					// Runs on updates too, so the tab adapter is rebuilt from the new data each
					// time.
					setContent();
				}else{
					showError(result.getMessage());
					stopTimer();
					showAlertChild();
				}
			}else{
				doneLoading();
				stopTimer();
				showAlertChild();
			}
		}
		
		@Override
		protected void onCancelled(Result result) {
			// A successful result that arrived before the cancel is still kept for the next full
			// load.
			if(result!=null)
				if(result.isSuccess()){
					mResult=result;
				}
			closeOptimaServerConnection();
		}
		
		public void closeOptimaServerConnection(){
			if(!optimaServer.isConnectionClosed()){
				optimaServer.closeConnection();
			}
		}
		
		@SuppressWarnings("unchecked")
		public void setContent(){
			// Unchecked cast: getData must hold an ArrayList of LiveViewCategory, or this throws
			// ClassCastException.
			ArrayList<LiveViewCategory> categories = (ArrayList<LiveViewCategory>) mResult.getData();
			if (categories == null || categories.isEmpty()) {
				showError("No Modules Installed");
			} else {
				// The child fragment manager makes this fragment own the tab fragments.
				mAdapter=new LiveViewTabFragmentAdapter(getChildFragmentManager(), categories,mPager);
				mPager.setAdapter(mAdapter);
				mTabIndicator.notifyDataSetChanged();
				// Example: with 3 tabs and a last position of 4, the selection is not changed.
				if(mAdapter.getCount()>mLastKnownPosition){
					mTabIndicator.setCurrentItem(mLastKnownPosition);
				}
				mPager.requestLayout();
				
			}
			Util.d(this, "Setting View Pager");
		}
	}

	
	/**
	 * The dialog is not cancelable, so the user must pick Go Back or Retry.
	 */
	public void showAlertChild(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getSherlockActivity());
		
		alertDialogBuilder.setTitle("Connection Error");
		alertDialogBuilder.setIcon(R.drawable.ic_action_warning_yellow);
		 alertDialogBuilder
         .setMessage("Do you want to try again?")
         .setCancelable(false)
         .setPositiveButton("Go Back",new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog,int id) {
                 closeFragment();
                 dialog.cancel();
             }
           })
           .setNegativeButton("Retry",new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog,int id) {
               	// Retry is a full load: spinner, then the timer restarts on success.
               	downloadData();
                   dialog.cancel();
               }
             });
		
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
	}
	
	/**
	 * Pops the top entry of the activity's back stack.
	 */
	public void closeFragment(){
		getSherlockActivity()
			.getSupportFragmentManager()
			.popBackStack();
	}

}
