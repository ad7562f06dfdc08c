/*
 * Shows NE search results in a list and runs a server search when the user presses the keyboard's
 * search action. onEditorAction stores the keyword and calls downloadData, which cancels any
 * pending or running task before starting a new DownloadDataTask. That task shows the loading
 * state, queries on a background thread, and then, back on the UI thread, fills or refreshes the
 * adapter or shows an error. Tapping a result replaces this fragment with a tree or events
 * fragment, chosen by category. mResult and mSearchKeyword are written back into the arguments on
 * save so that onCreate can read them again.
 */
package com.valvito.optima.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.devspark.appmsg.AppMsg;
import com.valvito.optima.R;
import com.valvito.optima.adapters.SearchArrayAdapter;
import com.valvito.optima.beans.NeData;
import com.valvito.optima.beans.Result;
import com.valvito.optima.connection.OptimaServer;
import com.valvito.optima.connection.OptimaServerImpl;
import com.valvito.optima.util.Util;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class SearchFragment extends SherlockListFragment implements AdapterView.OnItemClickListener,
		TextView.OnEditorActionListener {
	
	private SearchArrayAdapter mAdapter;
	private Result mResult;
	private String mSearchKeyword;
	private EditText mSearchView;
	
	//Loading Progress
	private TextView mLoading;
	private ListView mListView;
	private TextView mErrorMessage;
    private ProgressBar mSpinner;
    private OptimaServer optimaServer;

    //Async Tasks
	private DownloadDataTask downloadData;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The fragment must be created with an arguments bundle; both keys may be absent at first,
		// which leaves mResult and mSearchKeyword null until a search runs.
		mResult = (Result) getArguments().getSerializable("mResult");
		mSearchKeyword = getArguments().getString("mSearchKeyword");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view =  inflater.inflate(R.layout.search_listview, container, false);
		
    	mListView = (ListView) view.findViewById(android.R.id.list);
    	mSpinner = (ProgressBar) view.findViewById(R.id.loadingSpinner);
    	mLoading = (TextView) view.findViewById(R.id.loadingMessage);
    	mSearchView = (EditText) view.findViewById(R.id.search_text);
    	mErrorMessage = (TextView) view.findViewById(R.id.error_message1);
    	
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(getSherlockActivity() != null){
			Activity activity = getSherlockActivity();
			activity.setTitle("Search");
			
			mListView.setOnItemClickListener(this);
			mSearchView.setOnEditorActionListener(this);
			
			//Check if the data is already loaded
			if(mResult != null){
				//Create adapter
				mAdapter = new SearchArrayAdapter(activity, (List<NeData>) mResult.getData());
				// A restored result is shown straight away without a new search; with no result
				// the list stays empty until the user searches.
				mListView.setAdapter(mAdapter);
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		//Grab the selected NeData Object
		NeData selectedNeData = mAdapter.getItem(position);
		Boolean isAppCategoryRoot = false;
		// getCategory() must not return null, since equals is called on it, and the match is exact
		// and case-sensitive.
		String category = selectedNeData.getCategory();
		
		//Known Root Categories
		if ((category.equals("WSystem")) || (category.equals("Region")) || (category.equals("Site")))
			isAppCategoryRoot = true;
		
		// WSystem, Region and Site open NETreeFragment, and any other category opens
		// EventsListFragment; both get the selected NeData under mParentNeData and a tag such as
		// "NETreeFragment-42" for pkID 42.
		if(isAppCategoryRoot){
			//Show parent child NE-tree
			Fragment newFragment = new NETreeFragment();
			Bundle args = new Bundle();
			args.putSerializable("mParentNeData", selectedNeData);
			newFragment.setArguments(args);
			replaceFragment(newFragment, 
					newFragment.getClass().getSimpleName() + "-" + 
					String.valueOf(selectedNeData.getPkID()));
		} else {
			//Show list of events for this NE
			Fragment newFragment = new EventsListFragment();
			Bundle args = new Bundle();
			args.putSerializable("mParentNeData", selectedNeData);
			newFragment.setArguments(args);
			replaceFragment(newFragment, 
					newFragment.getClass().getSimpleName() + "-" + 
							String.valueOf(selectedNeData.getPkID()));
		}
	}
	
	/**
	 * The tag names both the fragment and its back-stack entry, so Back returns to this search
	 * list; an attached activity is required because getSherlockActivity() is dereferenced.
	 */
	public void replaceFragment(Fragment newFragment, String tag){
		// Create new fragment and transaction
		FragmentTransaction transaction = getSherlockActivity().getSupportFragmentManager().beginTransaction();
		
		// Replace whatever is in the fragment_container view with this fragment;
		// and add the transaction to the back stack so the user can navigate back
		transaction.replace(R.id.fragment_container, newFragment, tag );
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.addToBackStack(tag);

		// Commit the transaction
		transaction.commit();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving into the arguments bundle lets onCreate read the same keys whether the fragment
		// is new or re-created.
		getArguments().putSerializable("mResult", mResult);
		getArguments().putString("mSearchKeyword", mSearchKeyword);
	}
	
	/**
	 * startLoading, doneLoading and setErrorMessage each set all four views, so only one of list,
	 * loading or error shows; a hidden list is INVISIBLE, not GONE.
	 */
	public void startLoading(){
		mErrorMessage.setVisibility(View.GONE);
		mListView.setVisibility(View.INVISIBLE);
		mLoading.setVisibility(View.VISIBLE);
		mSpinner.setVisibility(View.VISIBLE);
	}
	
	public void doneLoading(){
		mErrorMessage.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		mLoading.setVisibility(View.GONE);
		mSpinner.setVisibility(View.GONE);
	}
	
	public void setErrorMessage(String msg){
		mErrorMessage.setVisibility(View.VISIBLE);
		mErrorMessage.setText(msg);
		mListView.setVisibility(View.INVISIBLE);
		mLoading.setVisibility(View.GONE);
		mSpinner.setVisibility(View.GONE);
	}
	
	///////////////////////////////// Internet Connections Detail
	
	private class DownloadDataTask extends AsyncTask<Void, Void, Result> {

		/**
		 * The connection this task opened; optimaServer is shared and replaced by each new task,
		 * so closing goes through this field.
		 */
		private OptimaServer taskServer;

		@Override
		protected void onPreExecute() {
			if(getSherlockActivity() == null){
				// Cancelling before the background step makes doInBackground skip the search and
				// return mResult, and onCancelled then runs instead of onPostExecute.
				this.cancel(true);
			} else {
				startLoading();
				taskServer = optimaServer = new OptimaServerImpl(getSherlockActivity());
			}
		}
		
		@Override
		protected Result doInBackground(Void... params) {
			Result result = null;
			if(!isCancelled()){
				try {
					// Cancellation is checked again just before the network call.
					if(!isCancelled() && optimaServer != null && !optimaServer.isConnectionClosed()){
						result = optimaServer.searchNE(mSearchKeyword);
					}
				} catch (IllegalStateException e) {
					Util.e(this, "GetAllSystems IllegalStateException!");
					e.printStackTrace();
				} catch (IOException e) {
					Util.e(this, "GetAllSystems IOException!");
					e.printStackTrace();
				} catch (JSONException e) {
					Util.e(this, "GetAllSystems JSONException!");
					e.printStackTrace();
				}
				
				// The task's own connection is closed after every attempt; a newer search may hold
				// optimaServer. Exceptions are only logged, so result stays null.
				if(taskServer != null && !taskServer.isConnectionClosed()){
					taskServer.closeConnection();
				}
			} else {
				// On cancellation the previous result is handed back, so onCancelled keeps it.
				result = mResult;
			}
			
			return result;
			
		}

		@Override
		protected void onPostExecute(Result result) {
			//Called when background tasks has ended
			if(!isCancelled() && getSherlockActivity() != null) {
				if(result != null){
					if(result.isSuccess()){
						mResult = result;
						
						// An empty successful result still replaces mResult but shows "No NEs
						// found" in place of the list.
						if(((List<NeData>) mResult.getData()).isEmpty()){
							setErrorMessage("No NEs found");
						} else {
							if (mAdapter != null) {
								// When the list already shows this adapter, the list from
								// getValues() is cleared and refilled and the adapter notified, so
								// it stays attached; otherwise the old adapter is invalidated and
								// a new one is set.
								if (mListView.getAdapter() != null && mListView.getAdapter().equals(mAdapter)){
									List<NeData> oldData = mAdapter.getValues();
									oldData.clear();
									oldData.addAll((List<NeData>) result.getData());
									mAdapter.notifyDataSetChanged();
								} else {
									mAdapter.notifyDataSetInvalidated();
									mAdapter = new SearchArrayAdapter(getSherlockActivity(), (List<NeData>) result.getData());
									mListView.setAdapter(mAdapter);
								}
							} else {
								mAdapter = new SearchArrayAdapter(getSherlockActivity(), (List<NeData>) result.getData());
								mListView.setAdapter(mAdapter);
							}
							doneLoading();
						}
					} else{
						// An unsuccessful Result and a null one (no connection or a caught
						// exception) give the same message.
						setErrorMessage("Search Failed!");
					}
				} else {
					setErrorMessage("Search Failed!");
				}
			}
		}
		
		@Override
		protected void onCancelled(Result result) {
			// A successful result that arrives after cancellation is still kept in mResult, but no
			// view is updated.
			if(result != null){
				if(result.isSuccess()){
					mResult = result;
				}
			}
			
			if(taskServer != null){
				taskServer.closeConnection();
			}
		}
	}
	
	public void downloadData(){
		cancelDownloadData();
		
		downloadData = new DownloadDataTask();
		downloadData.execute();
	}
	
	public void cancelDownloadData(){
		// Only pending or running tasks are cancelled; a finished task is left alone, and
		// cancel(true) may interrupt the background thread.
		if(downloadData != null)
			if(downloadData.getStatus().equals(AsyncTask.Status.RUNNING) ||
					downloadData.getStatus().equals(AsyncTask.Status.PENDING))
				downloadData.cancel(true);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if(actionId == EditorInfo.IME_ACTION_SEARCH){
			String searchKey = mSearchView.getText().toString();
			
			// Empty text shows an alert instead of searching; the text is not trimmed, so
			// whitespace alone still starts a search.
			if(searchKey != null && !searchKey.equals("")){
				mSearchKeyword = searchKey;
				downloadData();
			} else {
				AppMsg.makeText(getSherlockActivity(), "Please enter a keyword to search", AppMsg.STYLE_ALERT).show();
			}
		}
		// Returning false leaves the action unconsumed, so the editor's default handling still
		// runs.
		return false;
	}
}
