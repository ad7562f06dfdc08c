/*
 * Lists network elements fetched from a server, either the top-level systems or the children of
 * one parent element, in a pull-to-refresh list with filtering, sorting and navigation. The
 * lifecycle callbacks drive DownloadDataTask, which stores a successful result in mResult and
 * binds it to the shared adapter. For a child list, FilterDataTask then narrows mResult's data by
 * the enabled severities and chains into SortDataTask, which reorders whatever the adapter
 * currently holds. After a full or manual load a Timer re-runs the download as a silent update,
 * and pausing stops both the timer and any running download. Tapping an element opens another
 * instance of this fragment or an events list for it.
 */
package com.valvito.optima.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Layout;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.devspark.appmsg.AppMsg;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valvito.optima.LoginActivity_;
import com.valvito.optima.R;
import com.valvito.optima.adapters.NETreeArrayAdapter;
import com.valvito.optima.beans.NeData;
import com.valvito.optima.beans.Preferences;
import com.valvito.optima.beans.Result;
import com.valvito.optima.connection.OptimaServer;
import com.valvito.optima.connection.OptimaServerImpl;
import com.valvito.optima.util.Constants;
import com.valvito.optima.util.Util;
import com.valvito.optima.util.libs.Timer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

public class NETreeFragment extends SherlockListFragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ListView>, AdapterView.OnItemLongClickListener
{
	private PullToRefreshListView mPullToRefreshListView;
	private ProgressBar mSpinner;
	private TextView mLoading;
	private TextView mErrorMessage;
	/**
	 * Last successful server result, kept unfiltered; it serves as a cache so a plain download
	 * skips the network, and FilterDataTask always filters from it rather than from the adapter.
	 */
	private Result mResult;
	/**
	 * Element whose children are shown; null means the top-level systems list, which has no
	 * options menu and is neither filtered nor sorted after download.
	 */
	private NeData mParentNeData;
	/**
	 * Connection of the most recent download; each new download closes it before opening its own,
	 * so at most one stays open through this field.
	 */
	private OptimaServer optimaServer;
	/**
	 * Most recent download task, kept so a new download or onPause can cancel it.
	 */
	private DownloadDataTask downloadData;
	/**
	 * Drives periodic silent updates; it is null whenever no timer is held.
	 */
	private Timer mTimer;
	private Preferences preferences;
	/**
	 * Adapter shared by all three tasks; each rebinds data either in place or by creating a new
	 * adapter.
	 */
	private NETreeArrayAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		preferences = Preferences.getInstance();
		// Both arguments may be absent: a null mResult forces the first download to hit the
		// server, and a null mParentNeData makes this the root list. onSaveInstanceState writes
		// them back here so a recreated fragment reuses the cache.
		mResult = (Result) getArguments().getSerializable("mResult");
		mParentNeData = (NeData) getArguments().getSerializable("mParentNeData");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The spinner, loading and error views are looked up before the list is swapped out, since
		// they stay in the inflated layout.
		View view = inflater.inflate(R.layout.ne_tree_listview, container, false);

		// The ListView from the layout is replaced by a PullToRefreshListView below
		ListView mListView = (ListView) view.findViewById(android.R.id.list);

		// Get the other view in the XML layout
		mSpinner = (ProgressBar) view.findViewById(R.id.loadingSpinner);
		mLoading = (TextView) view.findViewById(R.id.loadingMessage);
		mErrorMessage = (TextView) view.findViewById(R.id.error_message1);

		// Remove the ListView from the ViewGroup
		ViewGroup parent = (ViewGroup) mListView.getParent();
		// The new list is inserted at the same child index with the old layout params, so it takes
		// exactly the place the XML gave the plain list.
		int lvIndex = parent.indexOfChild(mListView);
		parent.removeViewAt(lvIndex);

		// We create the PullToRefreshListView
		mPullToRefreshListView = new PullToRefreshListView(getSherlockActivity());

		// We add the PullToRefreshListView into the parent ViewGroup at the ListView's position
		parent.addView(mPullToRefreshListView, lvIndex, mListView.getLayoutParams());

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Listeners are only attached while an activity is present; without one the list would
		// stay unresponsive to taps and pulls.
		if (getSherlockActivity() != null)
		{
			Activity sherlockActivity = getSherlockActivity();
			if (mParentNeData != null)
			{
				sherlockActivity.setTitle(mParentNeData.getName());
			}
			else
			{
				sherlockActivity.setTitle("NE Tree");
			}
			mPullToRefreshListView.getRefreshableView().setOnItemClickListener(this);
			mPullToRefreshListView.getRefreshableView().setOnItemLongClickListener(this);
			mPullToRefreshListView.setOnRefreshListener(this);

			// Label shown while the list is refreshing
			mPullToRefreshListView.getLoadingLayoutProxy().setRefreshingLabel("Refreshing...");
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Refresh the options menu
		getSherlockActivity().invalidateOptionsMenu();

		// Preferences are fetched again so filter, sort and interval changes made elsewhere apply
		// on return.
		preferences = Preferences.getInstance();

		// With a cached mResult this download returns the cache without a network call; its
		// successful completion is what restarts the timer stopped in onPause.
		downloadData();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// The filter, sorting and link-to menu exists only inside a parent element; the root list
		// gets no menu items from here.
		if (mParentNeData != null)
		{
			// Inflate the menu; this adds items to the action bar if it is present.
			inflater.inflate(R.menu.ne_tree, menu); // this is a Sherlock menu
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// Runs every time the menu is prepared, including after onResume's invalidateOptionsMenu,
		// so check marks always reflect the stored preferences.
		if (mParentNeData != null)
		{
			setMenuDefaults(menu);
		}
		super.onPrepareOptionsMenu(menu);
	}

	public void setMenuDefaults(Menu menu)
	{
		// The stored sorting value is used directly as an item index in the sorting submenu, so
		// the ListSorting constants must follow the menu's item order.
		int itemChecked = preferences.getNeTreeSortingCheckedItem();

		if (menu != null)
		{
			// Item 0 of the menu holds the severity submenu at its index 0 and the sorting submenu
			// at its index 1.
			Menu subMenu = menu.getItem(0).getSubMenu();
			if (subMenu != null)
			{
				// Severity Filter SubMenu
				Menu severityMenu = subMenu.getItem(0).getSubMenu();
				severityMenu.getItem(0).setChecked(preferences.getNe_tree_IsCriticalEnabled()); // Critical
				severityMenu.getItem(1).setChecked(preferences.getNe_tree_IsMajorEnabled()); // Major
				severityMenu.getItem(2).setChecked(preferences.getNe_tree_IsMinorEnabled()); // Minor
				severityMenu.getItem(3).setChecked(preferences.getNe_tree_IsWarningEnabled()); // Warning
				severityMenu.getItem(4).setChecked(preferences.getNe_tree_IsInfoEnabled()); // Info

				// List Sorting SubMenu
				subMenu.getItem(1).getSubMenu().getItem(itemChecked).setChecked(true);
			}

			// Link To SubMenu
			subMenu = menu.getItem(1).getSubMenu(); // Link to
			if (subMenu != null)
			{
				// For WSystem and Region parents, Link To entries at positions 1 and 3 are hidden;
				// for a Site parent, position 3 is hidden only below API 11.
				String category = mParentNeData.getCategory();
				if (category.equals("WSystem") || category.equals("Region"))
				{
					if (subMenu.size() > 2)
					{
						subMenu.getItem(1).setVisible(false);
						subMenu.getItem(3).setVisible(false);
					}
				}
				else if (category.equals("Site"))
				{
					if (Build.VERSION.SDK_INT < 11) // Android versions Pre Honeycomb
					{
						if (subMenu.size() > 3)
						{
							subMenu.getItem(3).setVisible(false);
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle menu item selection
		switch (item.getItemId())
		{
		//Severity Filter
		case R.id.menu_preferences_severity_filter_critical:
			// Each severity toggle flips the stored flag, sets the check mark from the stored
			// value, and re-filters from mResult; the filter task then re-sorts.
			preferences.setNe_tree_IsCriticalEnabled(!preferences.getNe_tree_IsCriticalEnabled());
			item.setChecked(preferences.getNe_tree_IsCriticalEnabled());
			filterData();
			return true;
		case R.id.menu_preferences_severity_filter_major:
			preferences.setNe_tree_IsMajorEnabled(!preferences.getNe_tree_IsMajorEnabled());
			item.setChecked(preferences.getNe_tree_IsMajorEnabled());
			filterData();
			return true;
		case R.id.menu_preferences_severity_filter_minor:
			preferences.setNe_tree_IsMinorEnabled(!preferences.getNe_tree_IsMinorEnabled());
			item.setChecked(preferences.getNe_tree_IsMinorEnabled());
			filterData();
			return true;
		case R.id.menu_preferences_severity_filter_warning:
			preferences.setNe_tree_IsWarningEnabled(!preferences.getNe_tree_IsWarningEnabled());
			item.setChecked(preferences.getNe_tree_IsWarningEnabled());
			filterData();
			return true;
		case R.id.menu_preferences_severity_filter_info:
			preferences.setNe_tree_IsInfoEnabled(!preferences.getNe_tree_IsInfoEnabled());
			item.setChecked(preferences.getNe_tree_IsInfoEnabled());
			filterData();
			return true;
		// List Sorting
		case R.id.menu_preferences_list_sorting_a_z:
			// Sorting choices only reorder the adapter's current contents, so any active severity
			// filter is kept.
			item.setChecked(true);
			preferences.setNeTreeSortingCheckedItem(Constants.ListSorting.ALPHABETICAL_ASCENDING);
			sortData();
			return true;
		case R.id.menu_preferences_list_sorting_z_a:
			item.setChecked(true);
			preferences.setNeTreeSortingCheckedItem(Constants.ListSorting.ALPHABETICAL_DESCENDING);
			sortData();
			return true;
		case R.id.menu_preferences_list_sorting_criticality:
			item.setChecked(true);
			preferences.setNeTreeSortingCheckedItem(Constants.ListSorting.HIGHEST_CRITICALITY);
			sortData();
			return true;
		case R.id.menu_preferences_list_sorting_total_alarms:
			item.setChecked(true);
			preferences.setNeTreeSortingCheckedItem(Constants.ListSorting.TOTAL_ALARMS_COUNT);
			sortData();
			return true;
		// Link To
		case R.id.menu_link_to_event_view:
			Fragment newFragmentEvents = new EventsListFragment();
			Bundle bundleEvents = new Bundle();
			bundleEvents.putSerializable("mParentNeData", mParentNeData);
			newFragmentEvents.setArguments(bundleEvents);
			// The tag combines the fragment class name and the element's primary key, so each
			// element gets its own back-stack entry; the map and reports links use the class name
			// alone.
			replaceFragment(newFragmentEvents, newFragmentEvents.getClass().getSimpleName() + "-" + mParentNeData.getPkID());
			return true;
		case R.id.menu_link_to_live_view:
			Fragment newFragmentLiveView = new LiveViewTabPagerFragment();
			Bundle bundleLiveView = new Bundle();
			bundleLiveView.putSerializable("mParentNeData", mParentNeData);
			newFragmentLiveView.setArguments(bundleLiveView);
			replaceFragment(newFragmentLiveView, newFragmentLiveView.getClass().getSimpleName() + "-" + mParentNeData.getPkID());
			return true;
		case R.id.menu_link_to_map_view:
			GMapFragment newFragmentMapView = new GMapFragment();
			Bundle bundleMapView = new Bundle();
			bundleMapView.putSerializable("mParentNeData", mParentNeData);
			newFragmentMapView.setArguments(bundleMapView);
			replaceFragment(newFragmentMapView, GMapFragment.class.getSimpleName());
			return true;
		case R.id.menu_link_to_report_view:
			MultiFragmentReports multiFragmentReports = new MultiFragmentReports();
			Bundle bundleReports = new Bundle();
			bundleReports.putSerializable("mParentNeData", mParentNeData);
			multiFragmentReports.setArguments(bundleReports);
			replaceFragment(multiFragmentReports, MultiFragmentReports.class.getSimpleName());
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause()
	{
		// Completing the refresh keeps the indicator from staying visible. Stopping the timer and
		// cancelling a running download, which would start the timer again, stop periodic
		// downloads while the fragment is paused. onResume's downloadData restarts the timer after
		// a successful load.
		if (mPullToRefreshListView.isRefreshing())
		{
			// The refresh indicator stays visible unless completed here.
			mPullToRefreshListView.onRefreshComplete();
		}

		stopTimer();
		cancelDownloadData();

		super.onPause();
	}

	public void filterData()
	{
		// A new task is made on every call, because an AsyncTask instance can run only once.
		new FilterDataTask().execute();
	}

	public void sortData()
	{
		new SortDataTask().execute();
	}

	private class FilterDataTask extends AsyncTask<Void, Void, ArrayList<NeData>>
	{
		@Override
		protected void onPreExecute()
		{
			if (getSherlockActivity() != null)
			{
				// Detached fragments cancel the task before any work so no view is touched;
				// onCancelled then restores views only if an activity is back.
				startLoading();
			}
			else
			{
				this.cancel(true);
			}
		}

		@Override
		protected void onCancelled(ArrayList<NeData> result)
		{
			if (getSherlockActivity() != null)
			{
				doneLoading();
			}
		}

		@Override
		protected ArrayList<NeData> doInBackground(Void... params)
		{
			// Without a cached result there is nothing to filter; returning null makes
			// onPostExecute do nothing, leaving the loading views shown.
			if (!this.isCancelled() && mResult != null)
			{
				@SuppressWarnings("unchecked")
				ArrayList<NeData> data = (ArrayList<NeData>) mResult.getData();

				ArrayList<NeData> newList = new ArrayList<NeData>();
				
				// Filter only when some, but not all, severities are enabled
				if(preferences.getNe_tree_IsCriticalEnabled() || preferences.getNe_tree_IsMajorEnabled() || preferences.getNe_tree_IsMinorEnabled()
						|| preferences.getNe_tree_IsWarningEnabled() || preferences.getNe_tree_IsInfoEnabled())
				{
					// When all five severities are enabled, the full list is returned unchanged,
					// as it is when none are. Otherwise an element is kept if any enabled severity
					// has a count above zero. Example: only Critical and Minor on; an element with
					// critical 0, major 3, minor 1 is kept via the minor branch, while one with
					// only major 2 is dropped.
					if( !(preferences.getNe_tree_IsCriticalEnabled() && preferences.getNe_tree_IsMajorEnabled() && preferences.getNe_tree_IsMinorEnabled()
							&& preferences.getNe_tree_IsWarningEnabled() && preferences.getNe_tree_IsInfoEnabled()))
					{
						for (NeData neData : data)
						{
							// A cancelled loop stops early and returns the partial list, which
							// onPostExecute then ignores because the task is cancelled.
							if (this.isCancelled()) break;
								
							if (preferences.getNe_tree_IsCriticalEnabled() && neData.getAlarms().getCritical() > 0)
							{
								newList.add(neData);
							}
							else if (preferences.getNe_tree_IsMajorEnabled() && neData.getAlarms().getMajor() > 0)
							{
								newList.add(neData);
							}
							else if (preferences.getNe_tree_IsMinorEnabled() && neData.getAlarms().getMinor() > 0)
							{
								newList.add(neData);
							}
							else if (preferences.getNe_tree_IsWarningEnabled() && neData.getAlarms().getWarning() > 0)
							{
								newList.add(neData);
							}
							else if (preferences.getNe_tree_IsInfoEnabled() && neData.getAlarms().getInfo() > 0)
							{
								newList.add(neData);
							}
						}
						data = newList;
					}
				}
				
				return data;
			}

			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<NeData> result)
		{
			if (!this.isCancelled() && getSherlockActivity() != null && result != null)
			{
				if (mAdapter != null)
				{
					// If the list still shows this adapter, its backing list is refilled in place
					// and observers notified; otherwise the old adapter is invalidated and a fresh
					// one bound.
					if (mPullToRefreshListView.getRefreshableView().getAdapter() != null && mPullToRefreshListView.getRefreshableView().getAdapter().equals(mAdapter))
					{
						List<NeData> values = mAdapter.getValues();
						values.clear();
						values.addAll(result);

						mAdapter.notifyDataSetChanged();
					}
					else
					{
						mAdapter.notifyDataSetInvalidated();
						mAdapter = new NETreeArrayAdapter(getSherlockActivity(), result);

						mPullToRefreshListView.getRefreshableView().setAdapter(mAdapter);
					}
				}
				else
				{
					mAdapter = new NETreeArrayAdapter(getSherlockActivity(), result);

					mPullToRefreshListView.getRefreshableView().setAdapter(mAdapter);
				}

				doneLoading();

				//sort data
				sortData();
			}
		}
	}

	private class SortDataTask extends AsyncTask<Void, Void, ArrayList<NeData>>
	{
		@Override
		protected void onPreExecute()
		{
			if (getSherlockActivity() != null)
			{
				startLoading();
			}
			else
			{
				this.cancel(true);
			}
		}

		@Override
		protected void onCancelled(ArrayList<NeData> result)
		{
			if (getSherlockActivity() != null)
			{
				doneLoading();
			}
		}

		@Override
		protected ArrayList<NeData> doInBackground(Void... params)
		{
			if (!this.isCancelled() && mResult != null)
			{
				// Sorting works on what the adapter currently holds, which after a filter is the
				// filtered subset, not the whole of mResult.
				List<NeData> oldList = mAdapter.getValues();

				NeData[] neDataArray = oldList.toArray(new NeData[oldList.size()]);
				ArrayList<NeData> list = new ArrayList<NeData>();

				if (!this.isCancelled())
				{
					// Only alphabetical ascending keeps the comparator's order; the other three
					// options reverse it. A stored value matching none of the four cases leaves
					// the list empty, and the adapter is emptied.
					switch (preferences.getNeTreeSortingCheckedItem())
					{
					case Constants.ListSorting.ALPHABETICAL_ASCENDING:
						Arrays.sort(neDataArray, Util.NEDATA_COMPARATOR_ALPHABETICAL);
						list = arraysToRegionList(false, neDataArray);
						break;
					case Constants.ListSorting.ALPHABETICAL_DESCENDING:
						Arrays.sort(neDataArray, Util.NEDATA_COMPARATOR_ALPHABETICAL);
						list = arraysToRegionList(true, neDataArray);
						break;
					case Constants.ListSorting.HIGHEST_CRITICALITY:
						Arrays.sort(neDataArray, Util.NEDATA_COMPARATOR_HIGHEST_CRITICALITY);
						list = arraysToRegionList(true, neDataArray);
						break;
					case Constants.ListSorting.TOTAL_ALARMS_COUNT:
						Arrays.sort(neDataArray, Util.NEDATA_COMPARATOR_TOTAL_ALARMS);
						list = arraysToRegionList(true, neDataArray);
						break;
					}
				}

				return list;
			}

			return null;
		}

		// Copies the array into a list, reversing its order when addToFirstIndex is set
		private ArrayList<NeData> arraysToRegionList(boolean addToFirstIndex, NeData[] neDataArray)
		{
			// Inserting each element at index 0 reverses the array: [A, B, C] becomes [C, B, A].
			List<NeData> temp = Arrays.asList(neDataArray);

			ArrayList<NeData> newList = new ArrayList<NeData>();

			if (addToFirstIndex)
			{
				for (NeData neData : temp)
				{
					newList.add(0, neData);
				}
			}
			else
			{
				for (NeData neData : temp)
				{
					newList.add(neData);
				}
			}

			return newList;
		}

		@Override
		protected void onPostExecute(ArrayList<NeData> result)
		{
			if (result == null)
			{
				// A null result is only logged; the views keep their loading state.
				Util.e(this, "result is null");
			}
			if (!this.isCancelled() && getSherlockActivity() != null && result != null)
			{
				if (mAdapter != null)
				{
					if (mPullToRefreshListView.getRefreshableView().getAdapter() != null && mPullToRefreshListView.getRefreshableView().getAdapter().equals(mAdapter))
					{
						List<NeData> values = mAdapter.getValues();
						values.clear();
						values.addAll(result);

						mAdapter.notifyDataSetChanged();
					}
					else
					{
						mAdapter.notifyDataSetInvalidated();
						mAdapter = new NETreeArrayAdapter(getSherlockActivity(), result);

						mPullToRefreshListView.getRefreshableView().setAdapter(mAdapter);
					}
				}
				else
				{
					mAdapter = new NETreeArrayAdapter(getSherlockActivity(), result);

					mPullToRefreshListView.getRefreshableView().setAdapter(mAdapter);
				}

				doneLoading();
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View v, int position, long arg3)
	{
		// Long-clicks only act when the first line's last visible line is ellipsized; a null
		// layout means the row is not laid out yet, and false lets the click pass on.
		TextView firstLine = (TextView) v.findViewById(R.id.ne_tree_firstLine);
		Layout layout = firstLine.getLayout();
		
		if (layout != null)
		{
			int lines = layout.getLineCount();
			// Show the full name only when the text is ellipsized
			if (layout.getEllipsisCount(lines - 1) > 0)
			{
				// The same header offset as in onItemClick applies, so list position 1 maps to
				// adapter item 0.
				NeData neData = mAdapter.getItem(position - 1);
				showNeName(neData.getName());

				return true;
			}
		}
		return false;
	}

	/**
	 * Item Clicked
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position, long arg3)
	{
		if (position != 0) // if clicked position is 0 which is the header view
		{
			// Positions are offset by one because of the header view
			NeData neData = mAdapter.getItem(position - 1);
			String category = neData.getCategory();

			// Container categories open a nested tree for the tapped element; every other category
			// opens its events list.
			if (category.equals("WSystem") || category.equals("Region") || category.equals("Site"))
			{
				Fragment newFragment = new NETreeFragment();
				Bundle bundle = new Bundle();
				bundle.putSerializable("mParentNeData", neData);
				newFragment.setArguments(bundle);
				replaceFragment(newFragment, newFragment.getClass().getSimpleName() + "-" + neData.getPkID());
			}
			else
			{
				Fragment newFragment = new EventsListFragment();
				Bundle bundle = new Bundle();
				bundle.putSerializable("mParentNeData", neData);
				newFragment.setArguments(bundle);
				replaceFragment(newFragment, newFragment.getClass().getSimpleName() + "-" + neData.getPkID());
			}
		}
	}

	public void replaceFragment(Fragment newFragment, String tag)
	{
		// Each navigation is added to the back stack under its tag, so Back returns to this list.
		FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, newFragment, tag);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(tag);
		ft.commit();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// State is written into the arguments bundle rather than outState, because onCreate reads
		// it only from arguments.
		getArguments().putSerializable("mResult", mResult);
		getArguments().putSerializable("mParentNeData", mParentNeData);
	}

	public void startLoading()
	{
		// The list is made INVISIBLE rather than GONE so it keeps its layout space while the
		// spinner shows.
		mPullToRefreshListView.getRefreshableView().setVisibility(View.INVISIBLE);
		mLoading.setVisibility(View.VISIBLE);
		mSpinner.setVisibility(View.VISIBLE);
		mErrorMessage.setVisibility(View.GONE);
	}

	public void doneLoading()
	{
		mPullToRefreshListView.getRefreshableView().setVisibility(View.VISIBLE);
		mLoading.setVisibility(View.GONE);
		mSpinner.setVisibility(View.GONE);
		mErrorMessage.setVisibility(View.GONE);
	}

	public void showError(String text)
	{
		// The error text replaces both the list and the spinner; the error view stays until the
		// next startLoading or doneLoading hides it.
		mErrorMessage.setText(text);
		mErrorMessage.setVisibility(View.VISIBLE);
		mPullToRefreshListView.getRefreshableView().setVisibility(View.INVISIBLE);
		mLoading.setVisibility(View.GONE);
		mSpinner.setVisibility(View.GONE);
	}

	public void downloadData()
	{
		// Cancelling first keeps at most one download in flight and in the downloadData field.
		cancelDownloadData(); // Cancel previous task before starting new one.
		downloadData = new DownloadDataTask();
		downloadData.execute();
	}

	public void downloadData(boolean isAnUpdate)
	{
		cancelDownloadData(); // Cancel previous task before starting new one.
		// Update downloads come from the timer and always fetch from the server without touching
		// the loading views.
		downloadData = new DownloadDataTask(isAnUpdate);
		downloadData.execute();
	}

	public void downloadData(boolean isAnUpdate, boolean isManualRefresh)
	{
		cancelDownloadData(); // Cancel previous task before starting new one.
		// Manual downloads also fetch from the server; they skip the full-screen spinner because
		// the pull indicator is already showing.
		downloadData = new DownloadDataTask(isAnUpdate, isManualRefresh);
		downloadData.execute();
	}

	public void cancelDownloadData()
	{
		// Finished tasks are left alone; cancel(true) may interrupt the worker thread during its
		// network call.
		if (downloadData != null && (downloadData.getStatus().equals(AsyncTask.Status.RUNNING) || downloadData.getStatus().equals(AsyncTask.Status.PENDING)))
		{
			downloadData.cancel(true);
		}
	}

	public void startTimer()
	{
		Util.d(this, "Starting Timer");

		// Stopping first keeps only one timer referenced by mTimer, so repeated starts never stack
		// timers.
		stopTimer();

		// The task that the timer runs
		mTimer = new Timer(preferences.getRefreshTimeInterval(), new Runnable()
		{
			// Ticks are counted only for the log line; count increments after each download is
			// started.
			int count = 0;

			@Override
			public void run()
			{
				// Each tick runs a silent update, which neither stops nor restarts this timer.
				downloadData(true);

				Util.d(this, "Data Refresh count: " + (count++));
			}
		});
		mTimer.start();

		Util.d(this, "Timer Started");
	}

	public void stopTimer()
	{
		// The timer is dropped even when not ticking, so a later startTimer always builds a fresh
		// one.
		if (mTimer != null)
		{
			Util.d(this, "Timer Stopped");
			if (mTimer.getIsTicking())
			{
				mTimer.stop();
			}
			mTimer = null;
		}
	}

	public String getCurrentTime()
	{
		// Formats the current moment as an abbreviated date and time for the pull indicator's
		// last-updated label.
		return DateUtils.formatDateTime(getSherlockActivity().getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView)
	{
		// A pull always forces a server fetch, even when mResult is cached.
		downloadData(false, true);
	}

	private class DownloadDataTask extends AsyncTask<Void, Void, Result>
	{
		/**
		 * Full load: both false; timer tick: isAnUpdate only; pull gesture: isManualRefresh only.
		 */
		private boolean isAnUpdate = false;
		private boolean isManualRefresh = false;
		/**
		 * This task's own connection, separate from the shared optimaServer field that a newer
		 * task may overwrite.
		 */
		private OptimaServer server;

		public DownloadDataTask()
		{
			super();
		}

		public DownloadDataTask(boolean isAnUpdate)
		{
			this.isAnUpdate = isAnUpdate;
		}

		public DownloadDataTask(boolean isAnUpdate, boolean isManualRefresh)
		{
			this.isAnUpdate = isAnUpdate;
			this.isManualRefresh = isManualRefresh;
		}

		@Override
		protected void onPreExecute()
		{
			if (getSherlockActivity() == null)
			{
				this.cancel(true);
			}
			else
			{
				// Full and manual loads pause the timer until they finish; only a full load shows
				// the spinner. Updates leave the UI and timer untouched.
				if (!isAnUpdate)
				{
					if (!isManualRefresh)
					{
						startLoading();
					}
					stopTimer(); // stops the timer until initial loading has finished
				}
			}
		}

		@Override
		protected Result doInBackground(Void... params)
		{
			Result result = null;

			// The network is used only with no cache or for updates and manual refreshes; a plain
			// download returns mResult as is.
			if (!this.isCancelled() && (mResult == null || isAnUpdate || isManualRefresh))
			{
				closeOptimaServerConnection();
				// The new connection is stored in both the shared field, so the next download can
				// close it, and the task field, so onCancelled closes exactly this one.
				optimaServer = server = new OptimaServerImpl(getSherlockActivity());

				if (mParentNeData == null)
				{
					try
					{
						if (!this.isCancelled() && optimaServer != null && !optimaServer.isConnectionClosed())
						{
							// The root list asks for all systems; a child list asks for its
							// parent's data by primary key in string form.
							result = optimaServer.getAllSystems();
						}
					}
					catch (IllegalStateException e)
					{
						Util.e(this, "GetAllSystems IllegalStateException!");
						e.printStackTrace();
					}
					catch (IOException e)
					{
						Util.e(this, "GetAllSystems IOException!");
						e.printStackTrace();
						// An IOException whose message is exactly "Unauthorized" becomes a failed
						// Result, which onPostExecute turns into the session-expired dialog. Other
						// exceptions leave result null and end in showAlertException.
						if ("Unauthorized".equals(e.getMessage()))
						{
							result = new Result();
							result.setSuccess(false);
							result.setMessage(e.getMessage());
							return result;
						}
					}
					catch (JSONException e)
					{
						Util.e(this, "GetAllSystems JSONException!");
						e.printStackTrace();
					}
				}
				else
				{
					try
					{
						if (!this.isCancelled() && optimaServer != null && !optimaServer.isConnectionClosed())
						{
							result = optimaServer.getData(String.valueOf(mParentNeData.getPkID()));
						}
					}
					catch (IllegalStateException e)
					{
						Util.e(this, "GetData IllegalStateException!");
						e.printStackTrace();
					}
					catch (IOException e)
					{
						// As at the root, "Unauthorized" becomes a failed Result for the
						// session-expired dialog; other exceptions end in showAlertException.
						Util.e(this, "GetData IOException!");
						e.printStackTrace();
						if ("Unauthorized".equals(e.getMessage()))
						{
							result = new Result();
							result.setSuccess(false);
							result.setMessage(e.getMessage());
							return result;
						}
					}
					catch (JSONException e)
					{
						Util.e(this, "GetData JSONException!");
						e.printStackTrace();
					}
				}
				server.closeConnection();
			}
			else
			{
				result = mResult;
			}

			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Result result)
		{
			if (!this.isCancelled() && getSherlockActivity() != null)
			{
				if (result != null)
				{
					if (result.isSuccess())
					{
						// Only successful results replace the cache; failed ones leave the
						// previous data on screen.
						mResult = result;
						
						if (mAdapter != null)
						{
							if (mPullToRefreshListView.getRefreshableView().getAdapter() != null && mPullToRefreshListView.getRefreshableView().getAdapter().equals(mAdapter))
							{
								List<NeData> values = mAdapter.getValues();
								values.clear();
								values.addAll((List<NeData>) result.getData());

								mAdapter.notifyDataSetChanged();
							}
							else
							{
								mAdapter.notifyDataSetInvalidated();
								mAdapter = new NETreeArrayAdapter(getSherlockActivity(), (List<NeData>) result.getData());

								mPullToRefreshListView.getRefreshableView().setAdapter(mAdapter);
							}
						}
						else
						{
							mAdapter = new NETreeArrayAdapter(getSherlockActivity(), (List<NeData>) result.getData());

							mPullToRefreshListView.getRefreshableView().setAdapter(mAdapter);
						}						

						// Full and manual loads end here, so the timer is restarted after them;
						// updates never restart it, and a manual refresh also skips doneLoading
						// since the list was never hidden.
						if (!isAnUpdate)
						{
							if (!isManualRefresh)
							{
								doneLoading();
							}
							startTimer();
						}

						// used to update the text of the refreshable view
						mPullToRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getCurrentTime());

						// Filtering runs only inside a parent element; it then triggers sorting,
						// both redoing the rebind just done.
						if (mParentNeData != null)
						{
							filterData();
						}
					}
					else
					{
						// Only a full load shows an error message and, for "Unauthorized", a
						// dialog chosen by list level. A manual refresh shows a toast, and a timer
						// update fails silently.
						if (!isAnUpdate && !isManualRefresh)
						{
							showError(result.getMessage());
							if (result.getMessage().equals("Unauthorized"))
							{
								if (mParentNeData == null)
								{
									showAlertParent();
								}
								else
								{
									showAlertChild();
								}
							}
						}
						else // PTR toast
						{
							if (isManualRefresh)
								AppMsg.makeText(getSherlockActivity(), "Refresh Failed - " + result.getMessage(), AppMsg.STYLE_ALERT).show();
						}
					}

					// Completed in both success and failure branches, so the pull indicator never
					// stays spinning.
					if (mPullToRefreshListView.isRefreshing())
					{
						mPullToRefreshListView.onRefreshComplete();
					}
				}
				else
				{
					// A null result means the fetch failed with an exception, or no connection was
					// available. As for a failed result, a timer update fails silently.
					if (!isAnUpdate)
					{
						doneLoading();
						showAlertException();
					}
					if (mPullToRefreshListView.isRefreshing())
					{
						mPullToRefreshListView.onRefreshComplete();
					}
				}
			}
		}

		@Override
		protected void onCancelled(Result result)
		{
			// A successful result is still cached when the task is cancelled, for example when a
			// newer download replaced it, so later cached loads can use it. Only this task's own
			// connection is closed, since the shared field may hold the newer task's by now.
			if (result != null && result.isSuccess())
			{
				// Keeps a success produced by a cancelled task as the cache for later plain
				// downloads.
				mResult = result;
			}
			if (server != null)
			{
				server.closeConnection();
			}
		}
	}

	public void closeOptimaServerConnection()
	{
		// Closes only a connection that is open, so it is harmless to call before every download.
		if (optimaServer != null && !optimaServer.isConnectionClosed())
		{
			optimaServer.closeConnection();
		}
	}

	public void showAlertParent()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getSherlockActivity());

		// set title
		alertDialogBuilder.setTitle("Session Expired");
		alertDialogBuilder.setIcon(R.drawable.ic_action_warning_yellow);

		// set dialog message
		alertDialogBuilder.setMessage("Do you want to logout or exit the application?");
		// Not cancelable, so the user must pick Logout or Exit.
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setPositiveButton("Logout", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				// Clearing the auth token before opening the login screen forces a fresh sign-in;
				// finishing the activity removes it from the back stack.
				preferences.setAuthToken(null);
				Intent i = new Intent();
				i.setClass(getSherlockActivity(), LoginActivity_.class);
				getSherlockActivity().startActivity(i);
				getSherlockActivity().finish();
			}
		});
		alertDialogBuilder.setNegativeButton("Exit", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				// Exit clears the token too but starts nothing, so the app closes to the previous
				// task.
				preferences.setAuthToken(null);
				getSherlockActivity().finish();
			}
		});
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}
	
	public void showAlertChild()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getSherlockActivity());

		// set title
		alertDialogBuilder.setTitle("Session Expired");
		alertDialogBuilder.setIcon(R.drawable.ic_action_warning_yellow);

		// set dialog message
		alertDialogBuilder.setMessage("Do you want to logout?");
		// Not cancelable; unlike the root dialog, this one offers Retry instead of Exit.
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setPositiveButton("Logout", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				preferences.setAuthToken(null);
				Intent i = new Intent();
				i.setClass(getSherlockActivity(), LoginActivity_.class);
				getSherlockActivity().startActivity(i);
				getSherlockActivity().finish();
			}
		});
		alertDialogBuilder.setNegativeButton("Retry", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				// Retry is a plain download, so with a cached mResult it shows the cache and
				// restarts the timer instead of contacting the server.
				downloadData();
				dialog.cancel();
			}
		});
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}
	
	public void showAlertException()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getSherlockActivity());

		// set title
		alertDialogBuilder.setTitle("Internal Exception");

		// set dialog message
		alertDialogBuilder.setMessage("Sorry, there was problem connection to the server!");
		// Shown for null results, meaning a fetch exception or no open connection; not cancelable,
		// so the user must retry or log out.
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setIcon(R.drawable.ic_action_warning_red);
		alertDialogBuilder.setPositiveButton("Try Again", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				// As with Retry, a cached mResult is shown again without a new server call.
				downloadData();
				dialog.cancel();
			}
		});
		alertDialogBuilder.setNegativeButton("Logout", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				preferences.setAuthToken(null);
				Intent i = new Intent();
				i.setClass(getSherlockActivity(), LoginActivity_.class);
				getSherlockActivity().startActivity(i);
				getSherlockActivity().finish();
			}
		});
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}
	
	void showNeName(String message)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getSherlockActivity());

		// set title
		alertDialogBuilder.setTitle("Network Element Name");

		// set dialog message
		alertDialogBuilder.setMessage(message);
		// Unlike the other dialogs, this one only shows the full element name and can be dismissed
		// with Back.
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}
}
