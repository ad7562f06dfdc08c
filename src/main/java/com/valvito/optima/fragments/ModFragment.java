/*
 * Lists ten report labels built from a module id and passes the tapped label to OttoBus.post.
 * Pull-to-refresh comes from the hosting activity's attacher, which must be a MainActivity because
 * onCreateView casts to it. The module id is set through newInstance and saved in the instance
 * state, so onCreate can restore it after recreation. The fragment is registered on OttoBus only
 * between onResume and onPause.
 */
package com.valvito.optima.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.valvito.optima.MainActivity;
import com.valvito.optima.R;
import com.valvito.optima.adapters.ModArrayAdapter;
import com.valvito.optima.util.Constants;
import com.valvito.optima.util.libs.OttoBus;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class ModFragment extends SherlockListFragment implements AdapterView.OnItemClickListener, PullToRefreshAttacher.OnRefreshListener {
	
	private	ListView mListView;
	
	private ModArrayAdapter mAdapter;

	/**
	 * May be null; the labels then read "null-Report-0" and so on.
	 */
	private String moduleId;

	private uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher mPullToRefreshAttacher;

	public static Fragment newInstance(String moduleId) {
		
		ModFragment moduleFragment = new ModFragment();
		moduleFragment.moduleId = moduleId;
		
		if(moduleId == null) {
			Log.println(Log.ERROR, "ModuleFragment", "ModuleFragment is null");
		}
		
		return moduleFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		if (savedInstanceState != null) {
			// The saved id is used only when none was set, so an id given through newInstance
			// takes precedence.
			if(moduleId == null) {
				moduleId = savedInstanceState.getString("moduleId");
			}
		}
		
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.generic_listview, container, false);
		mListView = (ListView) view.findViewById(android.R.id.list);
		
		// Now get the PullToRefreshAttacher from the Activity
        mPullToRefreshAttacher = ((MainActivity) getSherlockActivity()).getPullToRefreshAttacher();
		// Registers the list with the activity's attacher, which calls onRefreshStarted when the
		// user pulls.
		mPullToRefreshAttacher.addRefreshableView(mListView, this);
		
		return view;
	}
	
	
	@Override 
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);

		if (getSherlockActivity() != null) {

			Activity activity=getSherlockActivity();
			
			ArrayList<String> reports = new ArrayList<String>();
			
			// Example: moduleId "A" gives "A-Report-0" through "A-Report-9".
			for(int i = 0; i < 10; i++){
				reports.add(moduleId + "-" + "Report" +  "-" + i);
			}
			
			mAdapter = new ModArrayAdapter(activity, reports);
	
			mListView = getListView();
			mListView.setAdapter(mAdapter);
	    	mListView.setOnItemClickListener(this);
		}
	}
	
	@Override
	public void onResume() {
		// Registered only while resumed, so the bus reaches this fragment only between onResume
		// and onPause.
		OttoBus.register(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		OttoBus.unregister(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {

		String value = mAdapter.getItem(position);
		
		Log.println(Log.INFO, getClass().getSimpleName(), "Value Selected - " + value);

		// The label String itself is what goes to the bus.
		OttoBus.post(value);
	}
	
	/**
	 * TAG serves both as the fragment tag and as the back stack entry name.
	 */
	public void replaceFragment(Fragment newFragment, String TAG) {
		
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		// Replace whatever is in the fragment_container view with this fragment,
		// and add the transaction to the back stack
		ft.replace(R.id.fragment_container, newFragment, TAG);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(TAG);
		
		ft.commit();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save the module id in case we need to recreate the fragment
		outState.putString("moduleId", this.moduleId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRefreshStarted(View arg0) {
		
		// Create a Fake AsyncTask
    	new AsyncTask<Void, Void, Void>() {
    		
            @Override
            protected Void doInBackground(Void... params) {
				try {
					// Sleeps off the UI thread for this fixed length. An interrupt is logged and
					// the task still finishes.
					Thread.sleep(Constants.SIMULATED_REFRESH_LENGTH);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
                return null;
            }
            
            @Override
            protected void onPostExecute(Void result) {
            	super.onPostExecute(result);
            	// Runs on the UI thread and clears the refresh indicator; no list data is changed.
            	mPullToRefreshAttacher.setRefreshComplete();
            }
        }.execute();
	
	}
}
