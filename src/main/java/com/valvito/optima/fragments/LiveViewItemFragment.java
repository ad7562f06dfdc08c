/*
 * Shows the items of one LiveViewGroup in a list under the group's title, and logs the label of a
 * tapped item. One static instance is shared. getInstance creates it through newInstance the first
 * time. After that it swaps the new group into both the field and the arguments bundle, so a
 * recreated fragment reads the latest group back in onCreate. onActivityCreated builds the adapter
 * and the title from the group, and each onResume applies the current group to them again.
 */
package com.valvito.optima.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.valvito.optima.R;
import com.valvito.optima.adapters.LiveViewItemArrayAdapter;
import com.valvito.optima.beans.LiveViewGroup;
import com.valvito.optima.beans.LiveViewItem;

public class LiveViewItemFragment extends SherlockListFragment implements AdapterView.OnItemClickListener {

	/**
	 * The one shared instance handed out by getInstance; it is kept even after the fragment leaves
	 * the screen.
	 */
	private static LiveViewItemFragment sLiveViewItemFragment = null;
	
	private	ListView mListView;

	private LiveViewItemArrayAdapter mAdapter;

	private TextView mTextView;

	private LiveViewGroup mLiveViewGroup;

	/**
	 * Returns the shared fragment, creating it on first use or updating its group otherwise.
	 * 
	 * @param liveViewGroup
	 * @return
	 */
	public static LiveViewItemFragment getInstance(LiveViewGroup liveViewGroup) {
		
		if(sLiveViewItemFragment == null) {
			sLiveViewItemFragment = newInstance(liveViewGroup);
		} else {
			// The arguments are updated as well, so that a fragment recreated from them in
			// onCreate gets this group and not the one first passed in.
			if (sLiveViewItemFragment.getArguments() != null) {
				sLiveViewItemFragment.getArguments().putSerializable("mLiveViewGroup", liveViewGroup);
			}
			// The field is set directly because onCreate does not run again on a live fragment;
			// onResume reads it to redraw.
			sLiveViewItemFragment.mLiveViewGroup = liveViewGroup;
		}
		return sLiveViewItemFragment;
	}
	
	/**
	 * 
	 * @param liveViewGroup
	 * @return
	 */
	public static LiveViewItemFragment newInstance(LiveViewGroup liveViewGroup) {
			
		LiveViewItemFragment liveViewFragment = new LiveViewItemFragment();
		liveViewFragment.mLiveViewGroup = liveViewGroup;
		
		// The key "mLiveViewGroup" is shared by getInstance, onCreate and onSaveInstanceState.
		// Changing it in only one place breaks restoring the group.
		Bundle bundle = new Bundle();
		bundle.putSerializable("mLiveViewGroup", liveViewFragment.mLiveViewGroup);
	    liveViewFragment.setArguments(bundle);
	    return liveViewFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true); // Gives access to the options menu
		super.onCreate(savedInstanceState);
		
		// After recreation this replaces the field with the group kept in the arguments.
		if (getArguments() != null && getArguments().containsKey("mLiveViewGroup")) {
			this.mLiveViewGroup = (LiveViewGroup) getArguments().getSerializable("mLiveViewGroup");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.liveview_listview, container, false);
		
		mTextView = (TextView)view.findViewById(R.id.live_view_item_title);
		// The layout must contain android.R.id.list for SherlockListFragment, and getListView
		// later returns this same view.
		mListView = (ListView)view.findViewById(android.R.id.list);
		
		return view;
	}
	
	@Override 
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);

		// The adapter, click listener and title are set only while an activity is attached.
		if (getSherlockActivity() != null) {

			Activity activity = getSherlockActivity();
			
			mAdapter = new LiveViewItemArrayAdapter(activity, mLiveViewGroup.getLiveViewItemList());
			
			mListView = getListView();
			mListView.setAdapter(mAdapter);
	    	mListView.setOnItemClickListener(this);
	    	
			mTextView.setText(mLiveViewGroup.getTitle());
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {

		// The position indexes straight into the adapter's items.
		LiveViewItem value = mAdapter.getItem(position);
		Log.println(Log.INFO, getClass().getSimpleName(), "Value Selected - " + value.getLabel());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keep the current group in the arguments in case we need to recreate the fragment
		getArguments().putSerializable("mLiveViewGroup", mLiveViewGroup);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// onResume runs after onActivityCreated on every resume, so a group swapped in by
		// getInstance shows up here.
		mTextView.setText(mLiveViewGroup.getTitle());
		mAdapter.setData(mLiveViewGroup.getLiveViewItemList());
	}
}
