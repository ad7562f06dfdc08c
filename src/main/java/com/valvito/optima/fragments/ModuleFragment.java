/*
 * Shows the reports of one module as an alphabetically sorted, single-choice list, and posts the
 * tapped report on the Otto bus. newInstance stores the module and parent in fields and in the
 * arguments bundle, and onCreate reads them back, so a fresh instance built by the framework gets
 * them too. onActivityCreated sorts the module in place, binds a ModuleArrayAdapter and listens
 * for clicks. An empty module shows an error text instead of the list. Bus registration lasts from
 * onResume to onPause, and each resume clears the previous selection.
 */
package com.valvito.optima.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.valvito.optima.R;
import com.valvito.optima.adapters.ModuleArrayAdapter;
import com.valvito.optima.beans.Module;
import com.valvito.optima.beans.NeData;
import com.valvito.optima.beans.Report;
import com.valvito.optima.util.Util;
import com.valvito.optima.util.libs.OttoBus;

import java.util.Arrays;
import java.util.List;

public class ModuleFragment extends SherlockListFragment implements OnItemClickListener {

	private Module mModule;
	private NeData mParentNeData;
	private ListView mListView;
	private TextView mErrorMessage;
	private ModuleArrayAdapter mAdapter;

	/**
	 * The arguments copies are what onCreate restores after recreation, when the framework builds
	 * the fragment with its no-argument constructor and both fields start null.
	 */
	public static Fragment newInstance(Module module, NeData parentNeData){
		ModuleFragment fragment = new ModuleFragment();
		fragment.mModule = module;
		fragment.mParentNeData = parentNeData;
		Bundle arguments = new Bundle();

		arguments.putSerializable("mModule", fragment.mModule);
		arguments.putSerializable("mParentNeData", fragment.mParentNeData);
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);

		if(getArguments() != null && getArguments().containsKey("mModule")) {
			mModule = (Module) getArguments().getSerializable("mModule");
		}

		if(getArguments() != null && getArguments().containsKey("mParentNeData")) {
			mParentNeData = (NeData) getArguments().getSerializable("mParentNeData");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.generic_listview, container, false); 
		mListView = (ListView) v.findViewById(android.R.id.list);
		mErrorMessage = (TextView) v.findViewById(R.id.error_message1);
		return v; 
	}


	@Override 
	public void onActivityCreated(Bundle savedState) { 
		super.onActivityCreated(savedState); 

		if (getSherlockActivity() != null) {
			Activity activity = getSherlockActivity(); 
			sortModules();
			// Built after sortModules, so the rows appear in alphabetical order. mModule must be
			// set by this point, either from newInstance or from the arguments.
			mAdapter = new ModuleArrayAdapter(activity, mModule);
			mListView = getListView();
			mListView.setAdapter(mAdapter); // Binding the ListView to the CustomAdapter   
			mListView.setOnItemClickListener(this); 
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);    

			// An empty module hides the list and shows the message; the adapter is still attached.
			if(mModule.isEmpty()) {
				showError("No Reports To Display");
			}

		}

	}

	/**
	 * Sorts the Module in place rather than replacing it: it copies the reports to an array, sorts
	 * them with Util.REPORT_COMPARATOR_ALPHABETICAL, then clears the module and adds them back.
	 * The same object that the adapter and the arguments bundle hold therefore carries the new
	 * order. An empty module is skipped.
	 */
	private void sortModules() {
		if(!mModule.isEmpty()) {
			Report []arrayToSort = mModule.toArray(new Report[mModule.size()]);
			Arrays.sort(arrayToSort, Util.REPORT_COMPARATOR_ALPHABETICAL);
			List<Report> sortedModuleList = Arrays.asList(arrayToSort);
			mModule.clear();
			mModule.addAll(sortedModuleList);
		}
	}

	@Override
	public void onResume() { 
		OttoBus.register(this);
		super.onResume();
		// Set the CheckItem to -1 (meaning, nothing checked)
		int currentSelectionIndex = mListView.getCheckedItemPosition();
		// INVALID_POSITION means no row is checked, so there is nothing to clear.
		if (currentSelectionIndex != ListView.INVALID_POSITION) {
			mListView.setItemChecked(currentSelectionIndex, false);
		}
		// The adapter keeps its own selection, separate from the ListView's check state, so it is
		// reset as well to keep the row highlight consistent.
		mAdapter.setSelectedPosition(-1);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		OttoBus.unregister(this);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {		
		// The row is marked in both the ListView and the adapter, then the Report object itself is
		// posted so that any subscriber for Report receives the choice.
		mListView.setItemChecked(position, true);
		mAdapter.setSelectedPosition(position);
		Report selectedReport = mAdapter.getItem(position);
		Util.d(this, "Value Selected - "+selectedReport.getName());
		OttoBus.post(selectedReport);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the module is written back, now in sorted order. mParentNeData stays as newInstance
		// put it.
		getArguments().putSerializable("mModule", mModule);
	}

	/**
	 * Needs onCreateView to have run, since it uses both views. INVISIBLE keeps the list's layout
	 * space while the message shows.
	 */
	public void showError(String toDisplay){
		mErrorMessage.setText(toDisplay);
		mErrorMessage.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.INVISIBLE);
	}

}
