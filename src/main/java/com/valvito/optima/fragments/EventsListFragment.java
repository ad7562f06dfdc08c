/*
 * Shows one page at a time of the events that belong to a parent network element, and lets the
 * user page through them, filter them and acknowledge or clear selected ones. Each load goes
 * through DownloadDataTask, which reads the current page number, time range, severity, status and
 * category filters from the fragment's fields and from Preferences, asks OptimaServer for that
 * page, and rebuilds the list adapter on the UI thread. A Timer quietly reloads page 1 in the
 * background, but it is paused during full loads and while rows are selected. The selection lives
 * in selectedItemsPosition, keyed by adapter index, and drives an action mode whose buttons start
 * EventActionTask. Paging, list and fragment state are written back into the arguments bundle so
 * that onCreate can rebuild the fragment.
 */
package com.valvito.optima.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.devspark.appmsg.AppMsg;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valvito.optima.LoginActivity_;
import com.valvito.optima.R;
import com.valvito.optima.adapters.EventsListArrayAdapter;
import com.valvito.optima.beans.Event;
import com.valvito.optima.beans.EventsList;
import com.valvito.optima.beans.NeData;
import com.valvito.optima.beans.Preferences;
import com.valvito.optima.beans.Result;
import com.valvito.optima.connection.OptimaServer;
import com.valvito.optima.connection.OptimaServerImpl;
import com.valvito.optima.dialogs.EventAppCategoriesDialogFragment;
import com.valvito.optima.dialogs.EventTimelineDialogFragment;
import com.valvito.optima.listeners.EventAppCategoriesDialogListener;
import com.valvito.optima.listeners.EventTimelineDialogListener;
import com.valvito.optima.util.Constants;
import com.valvito.optima.util.SparseBooleanArrayParcelable;
import com.valvito.optima.util.Util;
import com.valvito.optima.util.libs.Timer;

import java.io.IOException;
import java.io.Serializable;

import org.json.JSONException;

public class EventsListFragment extends SherlockListFragment implements
		PullToRefreshBase.OnRefreshListener<ListView>, 
		EventTimelineDialogListener, 
		View.OnClickListener,
		AdapterView.OnItemClickListener, 
		TextView.OnEditorActionListener,
		EventAppCategoriesDialogListener,
		View.OnLongClickListener,
		Serializable {

	private static final long serialVersionUID = -634245602147969661L;

	/**
	 * Fetched from the Preferences singleton in onCreate and again in onResume, so later reads see
	 * the current filter, page size and refresh settings.
	 */
	private Preferences preferences;
	private TextView mLoading;
	private TextView mErrorMessage;
	private ProgressBar mSpinner;
	private TextView mTotalPagesTextView;
	private EditText mPageNumberEditText;
	private Button mLeftPageButton;
	private Button mRightPageButton;
	private PullToRefreshListView mPullToRefreshListView;

	private NeData mParentNeData;
	/**
	 * 1-based page shown to the user; 0 means no page has been loaded yet, which makes onResume
	 * reset to page 1 before loading.
	 */
	private int mPageNumber;
	/**
	 * Stays 0 until updateViews computes it from a server total, so onEditorAction rejects every
	 * typed page number until the first successful load.
	 */
	private int mTotalPages = 0;
	private String mTimeOption;
	private String mFromDate;
	private String mToDate;
	private String mEventSeverity;
	private String mEventStatus;
	/**
	 * Set only from the categories dialog callback and passed as-is to the server query; it is not
	 * saved into the arguments bundle.
	 */
	private String mAppCategories;

	/**
	 * Last successful server result. A load with refreshData false shows it again instead of
	 * querying the server, and onSaveInstanceState stores it in the arguments.
	 */
	private Result mResult;
	private ActionMode mMode;
	/**
	 * Checked rows keyed by adapter index, not list position: the list has the pull-to-refresh
	 * header at 0, so list position = key + 1.
	 */
	private SparseBooleanArray selectedItemsPosition;
	private EventsListArrayAdapter mAdapter;

	/**
	 * Page size seen when this fragment was created or last reloaded, compared in onResume to spot
	 * a changed page size preference.
	 */
	private int eventsPerPage;

	/**
	 * Holds at most one auto-refresh timer, because startTimer stops any running one before
	 * creating a new one.
	 */
	private Timer mTimer;
	/**
	 * Latest load task; starting a new load cancels this one first, so an older response is not
	 * applied after a newer request.
	 */
	private DownloadDataTask downloadData;


	/**
	 * Returns the live selection array itself, so callers see and change the same state that the
	 * action mode and EventActionTask use.
	 */
	public SparseBooleanArray getSelectedItemsPosition() {
		return selectedItemsPosition;
	}

	@Override
	public void onAttach(Activity activity) {
		Util.w(this, "onAttach");
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Util.w(this, "onCreate");
		preferences = Preferences.getInstance();
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);

		// Needs non-null arguments: the result, parent element and page values come from the
		// bundle the creator passed in, or from the values onSaveInstanceState wrote back.
		mResult = (Result) getArguments()
				.getSerializable("mResult");
		mParentNeData = (NeData) getArguments().getSerializable(
				"mParentNeData");
		mPageNumber = getArguments().getInt("mPageNumber");
		mTotalPages = getArguments().getInt("mTotalPages");

		if (getArguments().containsKey("mTimeOption")) {
			mTimeOption = getArguments().getString("mTimeOption");
		} else {
			// With no time option in the arguments, both this fragment and the shared
			// last-selected time option fall back to the all-time selector.
			Constants.sLastSelectedTimeOption = Constants.EVENT.TIMELINE.ALL_SELECTOR;
			mTimeOption = Constants.EVENT.TIMELINE.ALL_SELECTOR;
		}

		mFromDate = getArguments().getString("mFromDate");
		mToDate = getArguments().getString("mToDate");

		mMode = null;
		selectedItemsPosition = new SparseBooleanArray();
		// The checked-item entry exists only when onSaveInstanceState had a non-empty selection;
		// otherwise the empty array made above is kept.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(Constants.CHECKED_ITEMS)) {
				selectedItemsPosition = (SparseBooleanArray) savedInstanceState
						.getParcelable(Constants.CHECKED_ITEMS);
			}
		}

		eventsPerPage = preferences.getEventsPerPage();
	}

	@Override
	public void onStart() {
		Util.w(this, "onStart");
		super.onStart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Util.w(this, "onCreateView");
		final View view = inflater.inflate(R.layout.events_listview, container,
				false);

		final ListView mListView = (ListView) view
				.findViewById(android.R.id.list);
		mSpinner = (ProgressBar) view.findViewById(R.id.loadingSpinner);
		mLoading = (TextView) view.findViewById(R.id.loadingMessage);
		mErrorMessage = (TextView) view.findViewById(R.id.error_message1);

		mPageNumberEditText = (EditText) view
				.findViewById(R.id.events_list_page_number);
		mLeftPageButton = (Button) view
				.findViewById(R.id.events_list_left_page_button);
		mRightPageButton = (Button) view
				.findViewById(R.id.events_list_right_page_button);
		mTotalPagesTextView = (TextView) view
				.findViewById(R.id.events_list_total_pages);

		// Swap the layout's plain ListView for a pull-to-refresh list in the same slot
		final ViewGroup parent = (ViewGroup) mListView.getParent();
		// The new list gets the old one's index and layout params, so its place in the layout is
		// unchanged; every later list access goes through mPullToRefreshListView.
		final int lvIndex = parent.indexOfChild(mListView);
		parent.removeViewAt(lvIndex);
		mPullToRefreshListView = new PullToRefreshListView(
				getSherlockActivity());
		parent.addView(mPullToRefreshListView, lvIndex, mListView
				.getLayoutParams());

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Util.w(this, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		// initViews needs the activity for the title and listeners, so it runs only while the
		// fragment is attached.
		if (getSherlockActivity() != null) {
			initViews();
		}
	}

	public void initViews() {

		// mParentNeData has to have been read from the arguments in onCreate, or this line fails.
		getSherlockActivity().setTitle(
				mParentNeData.getName() + " - " + "Events");
		// Multiple-choice mode lets the list keep a checked state per row, which toggleActionMode
		// and reactivateMenu set.
		mPullToRefreshListView.getRefreshableView().setChoiceMode(
				ListView.CHOICE_MODE_MULTIPLE);
		mPullToRefreshListView.getRefreshableView().setOnItemClickListener(this);

		mLeftPageButton.setOnClickListener(this);
		mRightPageButton.setOnClickListener(this);
		
		mLeftPageButton.setOnLongClickListener(this);
		mRightPageButton.setOnLongClickListener(this);

		mPageNumberEditText.setOnEditorActionListener(this);

		mPullToRefreshListView.setOnRefreshListener(this);
		mPullToRefreshListView.getLoadingLayoutProxy().setRefreshingLabel(
				"Refreshing...");

		// onClick and onLongClick use these tags to tell the two page buttons apart.
		mLeftPageButton.setTag("left");
		mRightPageButton.setTag("right");

		// onResume also calls startTimer; because startTimer stops any existing timer first, only
		// one timer runs.
		startTimer();
	}

	/**
	 * Used before any load that has to start from the first page; the real total replaces "/1"
	 * once updateViews runs after a successful load.
	 */
	public void setDefaults() {
		mPageNumber = 1;
		mTotalPages = 0;
		mPageNumberEditText.setText(String.valueOf(mPageNumber));
		mTotalPagesTextView.setText("/" + String.valueOf(mPageNumber));
	}

	private EventsListFragment getCurrentInstance() {
		return this;
	}

	/**
	 * The tag names both the fragment and its back-stack entry; onItemClick builds it as class
	 * name plus event id, for example "EventDetailsFragment-42".
	 */
	public void replaceFragment(Fragment newFragment, String backTag) {
		// Replace whatever is in the fragment_container view with this
		// fragment,
		// and add the transaction to the back stack
		FragmentTransaction ft = getSherlockActivity()
				.getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, newFragment, backTag);

		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(backTag);

		// Commit the transaction
		ft.commit();
	}

	/**
	 * Clears both the fragment's selection and the ListView's own checked positions, then redraws
	 * so checked rows lose their highlight.
	 */
	public void resetData() {
		selectedItemsPosition.clear();
		mPullToRefreshListView.getRefreshableView().getCheckedItemPositions()
				.clear();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		Util.w(this, "onResume");
		super.onResume();
		preferences = Preferences.getInstance();
		startTimer();
		// Invalidating the menu makes onPrepareOptionsMenu copy the current filter preferences
		// into the menu checks.
		getSherlockActivity().invalidateOptionsMenu();

		// Cancels any load still running before the branches below choose how to reload.
		cancelDownloadData();
		// Page 0 means nothing was loaded, so the view resets to page 1 and fetches from the
		// server.
		if (mPageNumber == 0) {
			setDefaults();
			downloadData();
		} else if (mPageNumber == 1) {
			downloadData();
		} else if (mPageNumber > 1 && eventsPerPage == preferences.getEventsPerPage()) {
			downloadData(false);
		} else if (eventsPerPage != preferences.getEventsPerPage()) {
			downloadData();
			eventsPerPage = preferences.getEventsPerPage();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Util.w(this, "onSaveInstanceState");

		// The selection is saved only when non-empty, matching onCreate, which falls back to an
		// empty array when the key is missing.
		if (selectedItemsPosition.size() > 0) {
			Util.i(this, "Selected Items Exists");
			outState.putParcelable(Constants.CHECKED_ITEMS,
					new SparseBooleanArrayParcelable(selectedItemsPosition));
		} else {
			Util.i(this, "No Selected Items");
		}

		super.onSaveInstanceState(outState);

		// State goes into the arguments bundle, not outState, because onCreate reads it back from
		// getArguments.
		getArguments().putSerializable("mResult", mResult);
		getArguments().putSerializable("mParentNeData", mParentNeData);
		getArguments().putInt("mPageNumber", mPageNumber);
		getArguments().putInt("mTotalPages", mTotalPages);
		getArguments().putString("mTimeOption", mTimeOption);
		getArguments().putString("mFromDate", mFromDate);
		getArguments().putString("mToDate", mToDate);
	}

	@Override
	public void onPause() {
		Util.w(this, "onPause");
		if (mMode != null) {
			// Finishing the action mode clears the selection, so keep a copy
			SparseBooleanArray sb = new SparseBooleanArray();
			for (int i = 0; i < selectedItemsPosition.size(); i++) {
				sb.put(selectedItemsPosition.keyAt(i),
						selectedItemsPosition.valueAt(i));
			}
			// Finishing runs onDestroyActionMode, which clears the selection in place and restarts
			// the timer; the copy is put back afterwards and stopTimer below stops the restarted
			// timer.
			mMode.finish();
			mMode = null;
			selectedItemsPosition = sb;
		}

		stopTimer();
		super.onPause();
	}

	@Override
	public void onStop() {
		Util.w(this, "onStop");
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		Util.w(this, "onDestroyView");
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Util.w(this, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		Util.w(this, "onDetach");
		super.onDetach();
	}

	/**
	 * Re-applies the saved selection to a freshly set adapter and opens the action mode, or
	 * refreshes the open one, so the count and actions match it.
	 */
	private void reactivateMenu() {
		Util.i(this, "Loading checkedItems and Menu Action Mode");
		for (int i = 0; i < selectedItemsPosition.size(); i++) {
			int x = selectedItemsPosition.keyAt(i);
			boolean isChecked = selectedItemsPosition.get(x, false);
			// The key is an adapter index, so 1 is added to skip the pull-to-refresh header.
			mPullToRefreshListView.getRefreshableView().setItemChecked(x + 1,
					isChecked);
			Util.i(this, "Checked Item: " + x + ", " + isChecked);
		}

		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}

		// Finishing an open mode would clear the selection, so it is kept.
		if (mMode != null) {
			Util.i(this, "mMode is not null");
		} else {
			mMode = getSherlockActivity().startActionMode(new MenuActionMode());
		}
		// Invalidating calls onPrepareActionMode, which updates the title to the restored
		// selection count.
		mMode.invalidate();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.events_list, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Depends on the menu layout: item 0 holds the filter submenu, whose item 1 is severity with
	 * five entries and item 2 is status with three.
	 */
	public void setMenuDefaults(Menu menu) {
		Menu subMenu = menu.getItem(0).getSubMenu();

		Menu sevMenu = subMenu.getItem(1).getSubMenu();
		sevMenu.getItem(0).setChecked(preferences.getEvent_IsCriticalEnabled());
		sevMenu.getItem(1).setChecked(preferences.getEvent_IsMajorEnabled());
		sevMenu.getItem(2).setChecked(preferences.getEvent_IsMinorEnabled());
		sevMenu.getItem(3).setChecked(preferences.getEvent_IsWarningEnabled());
		sevMenu.getItem(4).setChecked(preferences.getEvent_IsInfoEnabled());
		
		Menu statMenu = subMenu.getItem(2).getSubMenu();
		statMenu.getItem(0).setChecked(preferences.getEvent_IsPendingEnabled());
		statMenu.getItem(1).setChecked(preferences.getEvent_IsAcknowledgedEnabled());
		statMenu.getItem(2).setChecked(preferences.getEvent_IsClearEnabled());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// The dialog reports back through selectedOption or selectedCustomDate, both of which
		// reset to page 1 and reload.
		case R.id.events_list_filter_time:
			EventTimelineDialogFragment timelineDialog = EventTimelineDialogFragment
					.newInstance(this);
			timelineDialog.show(getFragmentManager(), "EventTimelineDialog");
			break;

		// Every severity and status filter case follows one pattern: toggle the preference, mirror
		// it on the check mark, go back to page 1 and reload, because the totals change with the
		// filter.
		case R.id.events_list_severity_filter_critical:
			preferences.setEvent_IsCriticalEnabled(!preferences
					.getEvent_IsCriticalEnabled());
			item.setChecked(preferences.getEvent_IsCriticalEnabled());
			setDefaults();
			downloadData();
			break;

		case R.id.events_list_severity_filter_major:
			preferences.setEvent_IsMajorEnabled(!preferences
					.getEvent_IsMajorEnabled());
			item.setChecked(preferences.getEvent_IsMajorEnabled());
			setDefaults();
			downloadData();
			break;

		case R.id.events_list_severity_filter_minor:
			preferences.setEvent_IsMinorEnabled(!preferences
					.getEvent_IsMinorEnabled());
			item.setChecked(preferences.getEvent_IsMinorEnabled());
			setDefaults();
			downloadData();
			break;

		case R.id.events_list_severity_filter_warning:
			preferences.setEvent_IsWarningEnabled(!preferences
					.getEvent_IsWarningEnabled());
			item.setChecked(preferences.getEvent_IsWarningEnabled());
			setDefaults();
			downloadData();
			break;

		case R.id.events_list_severity_filter_info:
			preferences.setEvent_IsInfoEnabled(!preferences
					.getEvent_IsInfoEnabled());
			item.setChecked(preferences.getEvent_IsInfoEnabled());
			setDefaults();
			downloadData();
			break;

		case R.id.events_list_status_filter_pending:
			preferences.setEvent_IsPendingEnabled(!preferences
					.getEvent_IsPendingEnabled());
			item.setChecked(preferences.getEvent_IsPendingEnabled());
			setDefaults();
			downloadData();
			break;

		case R.id.events_list_status_filter_acknowledge:
			preferences.setEvent_IsAcknowledgedEnabled(!preferences
					.getEvent_IsAcknowledgedEnabled());
			item.setChecked(preferences.getEvent_IsAcknowledgedEnabled());
			setDefaults();
			downloadData();
			break;
			
		case R.id.events_list_status_filter_clear:
			preferences.setEvent_IsClearEnabled(!preferences
					.getEvent_IsClearEnabled());
			item.setChecked(preferences.getEvent_IsClearEnabled());
			setDefaults();
			downloadData();
			break;
			
		// The dialog gets the current categories string and reports the new one through
		// selectedCategories.
		case R.id.events_list_app_categories:
			EventAppCategoriesDialogFragment categoriesDialog = EventAppCategoriesDialogFragment
					.newInstance(this, mAppCategories);
			categoriesDialog.show(getFragmentManager(), "EventAppCategoriesDialog");
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	public void selectedOption(String timeOption) {
		mTimeOption = timeOption;
		mFromDate = null;
		mToDate = null;

		setDefaults();
		downloadData();
	}

	@Override
	public void selectedCustomDate(String fromDate, String toDate) {
		// The custom-range path always sends CUSTOM together with both dates.
		mTimeOption = Constants.EVENT.TIMELINE.CUSTOM;
		mFromDate = fromDate;
		mToDate = toDate;

		setDefaults();
		downloadData();
	}

	/**
	 * Used for full loads that are neither timer updates nor pull-to-refresh: the list is hidden
	 * while the spinner and loading text show.
	 */
	public void startLoading() {
		mPullToRefreshListView.getRefreshableView().setVisibility(View.INVISIBLE);
		mLoading.setVisibility(View.VISIBLE);
		mSpinner.setVisibility(View.VISIBLE);
		mErrorMessage.setVisibility(View.GONE);
	}

	public void doneLoading() {
		mPullToRefreshListView.getRefreshableView().setVisibility(View.VISIBLE);
		mLoading.setVisibility(View.GONE);
		mSpinner.setVisibility(View.GONE);
		mErrorMessage.setVisibility(View.GONE);
	}

	/**
	 * Hides the list and loading views; used when a successful load returns no events.
	 */
	public void showError(String text) {
		mErrorMessage.setText(text);
		mErrorMessage.setVisibility(View.VISIBLE);
		mPullToRefreshListView.getRefreshableView().setVisibility(View.INVISIBLE);
		mLoading.setVisibility(View.GONE);
		mSpinner.setVisibility(View.GONE);
	}

	/**
	 * Page controls stay disabled from onPreExecute until a successful onPostExecute turns them
	 * back on.
	 */
	public void disableViews() {
		mPageNumberEditText.setEnabled(false);
		mLeftPageButton.setEnabled(false);
		mRightPageButton.setEnabled(false);
	}

	public void enableViews() {
		mPageNumberEditText.setEnabled(true);
		mLeftPageButton.setEnabled(true);
		mRightPageButton.setEnabled(true);
	}

	/**
	 * The four overloads differ only in the task flags; each first cancels the previous load so
	 * that one task at a time updates the view.
	 */
	public void downloadData() {
		cancelDownloadData();
		downloadData = new DownloadDataTask();
		downloadData.execute();
	}

	public void downloadData(boolean refreshData) {
		cancelDownloadData();
		downloadData = new DownloadDataTask(refreshData);
		downloadData.execute();
	}
	
	public void downloadData(boolean refreshData, boolean isAnUpdate) {
		cancelDownloadData();
		downloadData = new DownloadDataTask(refreshData, isAnUpdate);
		downloadData.execute();
	}
	
	public void downloadData(boolean refreshData, boolean isAnUpdate, boolean isManualRefresh) {
		cancelDownloadData();
		downloadData = new DownloadDataTask(refreshData, isAnUpdate, isManualRefresh);
		downloadData.execute();
	}
	
	/**
	 * Only pending or running tasks are cancelled; cancel(true) may interrupt the background
	 * thread, and the task's onCancelled then closes its connection.
	 */
	public void cancelDownloadData() {
		if (downloadData != null) {
			if (downloadData.getStatus().equals(
					AsyncTask.Status.RUNNING)
					|| downloadData.getStatus().equals(
							AsyncTask.Status.PENDING)) {
				downloadData.cancel(true);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The page number changes by one without a bounds check here; updateViews hides the button
		// that would step past the first or last page.
		if (v.getTag().equals("left")) {
			--mPageNumber;
		} else if (v.getTag().equals("right")) {
			++mPageNumber;
		}

		// Selected positions belong to the page being left, so the action mode is finished, which
		// also clears the selection.
		if (mMode != null) {
			mMode.finish();
			mMode = null;
		}
		mPageNumberEditText.setText(String.valueOf(mPageNumber));
		downloadData();
	}

	/**
	 * Builds a comma-separated list of the enabled statuses for the query. Example: pending and
	 * cleared enabled gives PENDING + "," + CLEARED after the trailing comma is cut; none enabled
	 * gives null.
	 */
	public void setEventStatus() {
		StringBuilder sb = new StringBuilder();
		if (preferences.getEvent_IsPendingEnabled()) {
			sb.append(Constants.EVENT.STATUS.PENDING + ",");
		}

		if (preferences.getEvent_IsAcknowledgedEnabled()) {
			sb.append(Constants.EVENT.STATUS.ACKNOWLEDGED + ",");
		}

		if (preferences.getEvent_IsClearEnabled()) {
			sb.append(Constants.EVENT.STATUS.CLEARED + ",");
		}

		if (sb.length() > 0) {
			mEventStatus = sb.substring(0, sb.length() - 1);
		} else {
			mEventStatus = null;
		}
	}

	/**
	 * Same scheme as setEventStatus for the six severities, in fixed order; with none enabled
	 * mEventSeverity becomes null.
	 */
	public void setEventSeverity() {
		StringBuilder sb = new StringBuilder();
		if (preferences.getEvent_IsCriticalEnabled()) {
			sb.append(Constants.EVENT.SEVERITY.CRITICAL + ",");
		}

		if (preferences.getEvent_IsMajorEnabled()) {
			sb.append(Constants.EVENT.SEVERITY.MAJOR + ",");
		}

		if (preferences.getEvent_IsMinorEnabled()) {
			sb.append(Constants.EVENT.SEVERITY.MINOR + ",");
		}

		if (preferences.getEvent_IsWarningEnabled()) {
			sb.append(Constants.EVENT.SEVERITY.WARNING + ",");
		}

		if (preferences.getEvent_IsHarmlessEnabled()) {
			sb.append(Constants.EVENT.SEVERITY.HARMLESS + ",");
		}

		if (preferences.getEvent_IsInfoEnabled()) {
			sb.append(Constants.EVENT.SEVERITY.INFO + ",");
		}

		if (sb.length() > 0) {
			mEventSeverity = sb.substring(0, sb.length() - 1);
		} else {
			mEventSeverity = null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the pull-to-refresh header
		if (position != 0) {
			int i = position - 1;
			// The checked state is looked up by list position, header included, while the adapter
			// is indexed by i = position - 1.
			boolean selected = mPullToRefreshListView.getRefreshableView().getCheckedItemPositions().get(position);
			Log.println(Log.WARN, "Events", "Item Clicked: " + i);
			Log.println(Log.WARN, "Events", "Item is Checked: " + selected);
			// The row's check is flipped before navigating, because the multiple-choice list has
			// already toggled it on tap.
			mPullToRefreshListView.getRefreshableView().setItemChecked(position, !selected);

			String pkID = String.valueOf(mAdapter.getItem(i).getPkID());
			Fragment newFragment = new EventDetailsFragment();
			Bundle bundle = new Bundle();
			bundle.putSerializable("mEventID", pkID);
			newFragment.setArguments(bundle);
			// The details screen replaces this one on the back stack, so pressing back returns
			// here and onResume reloads the page.
			replaceFragment(newFragment, newFragment.getClass().getSimpleName() + "-" + pkID);
		}

	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// Only the keyboard's Go action is handled; other actions fall through to false and get
		// default handling.
		if (actionId == EditorInfo.IME_ACTION_GO) {
			String text = mPageNumberEditText.getText().toString();

			if (text == null || text.equals("")) {
				AppMsg.makeText(getSherlockActivity(),
						"Please enter a page number", AppMsg.STYLE_ALERT)
						.show();
				mPageNumberEditText.setText(String.valueOf(mPageNumber));
				return true;
			}

			Integer tempPageNumber = 0;
			try {
				tempPageNumber = Integer.parseInt(text);
			} catch (NumberFormatException e) {
				// More digits than an int holds: rejected below as out of range.
			}
			// Accepted range is 1 to mTotalPages. With 5 pages, "7" and "0" are both rejected and
			// the field goes back to the current page; a parse failure leaves 0 and is rejected
			// too.
			if (tempPageNumber.intValue() > mTotalPages
					|| tempPageNumber.intValue() < 1) {
				AppMsg.makeText(getSherlockActivity(),
						"Please enter a valid page number", AppMsg.STYLE_ALERT)
						.show();
				mPageNumberEditText.setText(String.valueOf(mPageNumber));
				return true;
			}
			mPageNumber = tempPageNumber;
			InputMethodManager in = (InputMethodManager) getSherlockActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			in.hideSoftInputFromWindow(
					mPageNumberEditText.getApplicationWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);

			downloadData();
		}
		// A valid Go also returns false after starting the load, so the event is not marked as
		// consumed.
		return false;
	}

	public void startTimer() {
		Util.d(this, "Starting Timer");
		stopTimer();
		// The interval is read from preferences each time the timer is created, so a changed
		// setting applies at the next startTimer.
		mTimer = new Timer(preferences.getRefreshTimeInterval(),
				new Runnable() {
					int count = 0;

					@Override
					public void run() {
						// Auto-refresh only the first page
						if (mPageNumber == 1) {
							// refreshData true with isAnUpdate true is a silent reload: no
							// spinner, and the timer is not stopped or restarted by the task.
							downloadData(true, true);
							Util.d(this, "Data Refresh count: " + count++);
						}
					}
				});
		mTimer.start();
		Util.d(this, "Timer Started");
	}

	public void stopTimer() {
		if (mTimer != null) {
			Util.d(this, "Timer Stopped");
			if (mTimer.getIsTicking()) {
				mTimer.stop();
			}
			mTimer = null;
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pull-to-refresh always returns to page 1; finishing the action mode drops the selection
		// before the list is rebuilt.
		setDefaults();
		if (mMode != null) {
			mMode.finish();
			mMode = null;
		}
		// As a manual refresh, the pull-to-refresh indicator stands in for the spinner, but the
		// timer is still stopped and restarted like a full load.
		downloadData(true, false, true);
	}

	/**
	 * Shown as the pull-to-refresh "last updated" label, with abbreviated month, date and time in
	 * the device's locale.
	 */
	public String getCurrentTime() {
		return DateUtils.formatDateTime(getSherlockActivity()
				.getApplicationContext(), System.currentTimeMillis(),
				DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE);
	}

	@Override
	public void selectedCategories(String appCategories) {
		// Unlike the filter menu items, this keeps the current page number and does not call
		// setDefaults.
		mAppCategories = appCategories;
		downloadData();
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		setMenuDefaults(menu);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onLongClick(View v) {
		if (v.getTag().equals("left")) {
			// Long press jumps to the ends: left to page 1, right to the last page from the last
			// computed total.
			mPageNumber = 1;
		} else if (v.getTag().equals("right")) {
			mPageNumber = mTotalPages;
		}

		if (mMode != null) {
			mMode.finish();
			mMode = null;
		}
		mPageNumberEditText.setText(String.valueOf(mPageNumber));
		downloadData();
		return true;
	}
	
	/**
	 * Row click and long-click listener bound to one adapter index; both gestures toggle that row
	 * in the selection.
	 */
	public class OnEventClicked implements View.OnClickListener,
			View.OnLongClickListener {

		private int position;

		public OnEventClicked(int position) {
			this.position = position;
		}

		@Override
		public boolean onLongClick(View v) {
			toggleActionMode();
			return true;
		}

		@Override
		public void onClick(View v) {
			toggleActionMode();
		}

		public void toggleActionMode() {
			// SparseBooleanArray.get returns false for a missing key, so an unselected row is
			// stored as true and a selected row is deleted rather than set to false.
			boolean selected = selectedItemsPosition.get(position);
			if (selected) {
				selectedItemsPosition.delete(position);
			} else {
				selectedItemsPosition.put(position, !selected);
			}
			mPullToRefreshListView.getRefreshableView()
					.setItemChecked(position + 1, !selected);

			// From here on, selected means "any row is selected", which decides whether the action
			// mode stays open.
			selected = selectedItemsPosition.size() > 0;
			if (selected) {
				if (mMode == null) {
					mMode = getSherlockActivity().startActionMode(
							new MenuActionMode());
				}
				mMode.invalidate();
				// Auto-refresh is paused while rows are selected, so a background reload does not
				// rebuild the list beneath the selection.
				stopTimer();
			} else if (mMode != null) {
				// Finishing runs onDestroyActionMode, which clears the selection and restarts the
				// timer.
				mMode.finish();
			}
		}

	}

	private class MenuActionMode implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			getSherlockActivity().getSupportMenuInflater().inflate(
					R.menu.events_list_action, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

			// The title is the number of selected rows, refreshed each time the mode is
			// invalidated.
			mode.setTitle(selectedItemsPosition.size() + "");
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.events_list_action_acknowledge:
				// The actions must match the checks in EventActionTask.
				new EventActionTask(Constants.EVENT.ACTION.ACKNOWLEDGE).execute();
				break;
			case R.id.events_list_action_clear:
				new EventActionTask(Constants.EVENT.ACTION.CLEAR).execute();
				break;
			}

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing mMode first lets later code see that no action mode is open.
			mMode = null;
			// Leaving the action mode by any path drops the selection and resumes auto-refresh.
			resetData();
			startTimer();
		}
	}

	/**
	 * Shown when a load returns null or an unsuccessful result; the dialog cannot be dismissed
	 * without choosing one of its two buttons.
	 */
	public void showAlertException() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getSherlockActivity());

		// set dialog message
		alertDialogBuilder.setTitle("Internal Exception");
		alertDialogBuilder
				.setMessage("Sorry, there was problem connection to the server!");
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setIcon(R.drawable.ic_action_warning_red);
		alertDialogBuilder.setPositiveButton("Try Again",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Retries with a full load of the current page and filters.
						downloadData();
						dialog.cancel();
					}
				});

		alertDialogBuilder.setNegativeButton("Logout",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Logging out clears the stored auth token, opens the login screen and
						// finishes the current activity.
						preferences.setAuthToken(null);
						final Intent i = new Intent();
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

	private class DownloadDataTask extends
			AsyncTask<Void, Void, Result> {

		/**
		 * True fetches from the server; false returns the kept mResult without any network call.
		 */
		private boolean refreshData = true;
		/**
		 * Marks a timer-driven reload, which skips the loading views and leaves the timer running.
		 */
		private boolean isAnUpdate = false;
		/**
		 * Marks a pull-to-refresh, which skips the spinner views but still stops and restarts the
		 * timer.
		 */
		private boolean isManualRefresh = false;
		private OptimaServer optimaServer;

		public DownloadDataTask() {
			optimaServer = new OptimaServerImpl(getSherlockActivity());
		}

		public DownloadDataTask(boolean refreshData) {
			this.refreshData = refreshData;
			optimaServer = new OptimaServerImpl(getSherlockActivity());
		}
		
		public DownloadDataTask(boolean refreshData, boolean isAnUpdate) {
			this.refreshData = refreshData;
			this.isAnUpdate = isAnUpdate;
			optimaServer = new OptimaServerImpl(getSherlockActivity());
		}
		
		public DownloadDataTask(boolean refreshData, boolean isAnUpdate, boolean isManualRefresh) {
			this.refreshData = refreshData;
			this.isAnUpdate = isAnUpdate;
			this.isManualRefresh = isManualRefresh;
			optimaServer = new OptimaServerImpl(getSherlockActivity());
		}

		@Override
		protected void onPreExecute() {
			// A detached fragment has no views or context to update, so the task cancels itself
			// before doInBackground does any work.
			if (getSherlockActivity() == null) {
				cancel(true);
			} else {
				// Full loads stop the timer; onPostExecute starts it again only on success with no
				// rows selected.
				if (!isAnUpdate) {
					if (!isManualRefresh) {
						startLoading();
					}
					stopTimer();
				}
				disableViews();
				// The filter strings are built here on the UI thread, before doInBackground reads
				// them.
				setEventSeverity();
				setEventStatus();
			}
		}

		@Override
		protected Result doInBackground(
				Void... params) {
			Result result = null;

			if (refreshData && !isCancelled()) {
				try {

					// Offset and count come from the page number. Example: page 3 with 20 per page
					// gives pageEnd 60, so the request asks for 20 events from offset 40.
					int pageEnd = mPageNumber
							* preferences.getEventsPerPage();

					// A connection that is already closed, or a cancel, skips the request and
					// leaves result null.
					if (!isCancelled() && optimaServer != null && !optimaServer.isConnectionClosed()) {
						result = optimaServer.getEventsList(
								String.valueOf(mParentNeData.getPkID()),
								(pageEnd - preferences.getEventsPerPage()),
								preferences.getEventsPerPage(),
								Constants.EVENT.REQUEST_TYPE.SINGLE, mTimeOption,
								mFromDate, mToDate, mEventSeverity,
								mEventStatus, mAppCategories);
					}

				} catch (IllegalStateException e) {
					Util.e(this, "GetAllEvents IllegalStateException!");
					e.printStackTrace();
				} catch (IOException e) {
					Util.e(this, "GetAllEvents IOException!");
					e.printStackTrace();
				} catch (JSONException e) {
					Util.e(this, "GetAllEvents JSONException!");
					e.printStackTrace();
				} finally {
					// The connection is closed whether the request worked, failed or threw.
					closeOptimaServerConnection();
				}

			} else {
				// Reusing mResult lets onResume redraw a deeper page without fetching it again.
				result = mResult;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Result result) {

			// A cancelled task or a detached fragment leaves the view as it is, so an old response
			// never overwrites a newer one.
			if (!isCancelled() && getSherlockActivity() != null) {
				if (result != null) {
					if (result.isSuccess()) {
						mResult = result;
						EventsList eventsList = (EventsList) mResult.getData();

						// Both branches build a new adapter for the new page; an existing one is
						// invalidated first so the list drops its old rows.
						if (mAdapter != null) {
							mAdapter.notifyDataSetInvalidated();
							mAdapter = new EventsListArrayAdapter(
									getSherlockActivity(), eventsList,
									getCurrentInstance());
							mPullToRefreshListView.getRefreshableView()
									.setAdapter(mAdapter);
						} else {
							mAdapter = new EventsListArrayAdapter(
									getSherlockActivity(), eventsList,
									getCurrentInstance());
							mPullToRefreshListView.getRefreshableView()
									.setAdapter(mAdapter);
						}

						// Restores checks and the action mode after the adapter was replaced,
						// since the new adapter has no check state of its own.
						if (selectedItemsPosition.size() > 0) {
							if (mAdapter != null) {
								reactivateMenu();
							}
						}

						if (!isAnUpdate) {
							if (!isManualRefresh) {
								doneLoading();
							}
							// Auto-refresh stays paused while rows are selected, as in toggleActionMode.
							if (selectedItemsPosition.size() == 0) {
								startTimer();
							}
						}
						
						enableViews();

						// The last-updated label tracks only page 1, the page the timer reloads.
						if (mPageNumber == 1) {
							mPullToRefreshListView
									.getLoadingLayoutProxy()
									.setLastUpdatedLabel(getCurrentTime());
						}

						// Update Total Number of Pages
						updateViews(eventsList
								.getTotalCount());

						// An empty page still counts as a success, so the error text replaces the
						// list only after the views and totals are updated.
						if (eventsList.isEmpty()) {
							showError("No Events To Display");
						}
					} else {
						// After a failed load the page controls stay disabled until a later load
						// succeeds.
						showAlertException();
					}
				} else {
					showAlertException();
				}
				
				// Stops the pull-to-refresh animation whatever the outcome.
				if (mPullToRefreshListView.isRefreshing()) {
					mPullToRefreshListView.onRefreshComplete();
				}
			}

		}

		public void updateViews(final int totalCount) {
			// Ceiling division of the total by the page size. Example: 45 events at 20 per page
			// gives 45 / 20 = 2 with remainder 5, so 3 pages.
			if (totalCount >= preferences.getEventsPerPage()) {
				mTotalPages = totalCount
						/ preferences.getEventsPerPage();

				if (totalCount % preferences.getEventsPerPage() > 0) {
					mTotalPages++;
				}
			} else {
				// Fewer events than one page, zero included, still count as one page.
				mTotalPages = 1;
			}
			mTotalPagesTextView.setText("/" + mTotalPages);

			// Hides the button that would go past either end: both on a single page, right on the
			// last page, left on the first.
			if (mTotalPages == 1) {
				mLeftPageButton.setVisibility(View.GONE);
				mRightPageButton.setVisibility(View.GONE);
			} else if (mPageNumber == mTotalPages) {
				mLeftPageButton.setVisibility(View.VISIBLE);
				mRightPageButton.setVisibility(View.GONE);
			} else if (mPageNumber == 1) {
				mLeftPageButton.setVisibility(View.GONE);
				mRightPageButton.setVisibility(View.VISIBLE);
			} else {
				mLeftPageButton.setVisibility(View.VISIBLE);
				mRightPageButton.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onCancelled(Result result) {
			// A successful result that arrives just after cancellation is still kept for later
			// reuse, though it is not drawn.
			if (result != null && result.isSuccess()) {
				mResult = result;
			}
			closeOptimaServerConnection();
		}
		
		public void closeOptimaServerConnection() {
			// Called from both the finally block and onCancelled; the closed check skips a second
			// close.
			if ( optimaServer != null && !optimaServer.isConnectionClosed()) {
				optimaServer.closeConnection();
			}
		}
	}
	
	/**
	 * Sends acknowledge or clear for the selected events in one server call, then reloads from
	 * page 1 so the new statuses show.
	 */
	private class EventActionTask extends AsyncTask<Void, Void, Void> {

		private OptimaServer optimaServer;
		private String action;
		private SparseBooleanArray selection;
		/**
		 * Set only when the server call returns without throwing; onPostExecute uses it to decide
		 * whether to show the failure message.
		 */
		private boolean isSent = false;
		
		public EventActionTask(String action) {
			this.action = action;
			optimaServer = new OptimaServerImpl(getSherlockActivity());
			// Copied on the UI thread, which goes on changing the selection while the task runs.
			selection = selectedItemsPosition.clone();
		}

		@Override
		protected void onPreExecute() {
			if (getSherlockActivity() == null) {
				cancel(true);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			StringBuilder ids = new StringBuilder();

			if ( Constants.EVENT.ACTION.ACKNOWLEDGE.equals(action) ) {
				for (int i = 0; i < selection.size(); i++) {
					// Keys in the copied selection are adapter indexes, so they index mAdapter
					// directly without the header offset.
					Event e = mAdapter.getItem(selection.keyAt(i));
					// Acknowledge skips events that are already acknowledged or cleared; the clear
					// branch skips only cleared ones.
					if( !e.getUserStatus().equalsIgnoreCase("Acknowledged") && !e.getUserStatus().equalsIgnoreCase("Cleared") ) {
						ids.append(mAdapter.getItem(
								selection.keyAt(i)).getPkID());
						ids.append(",");
					}
				}
			} else if ( Constants.EVENT.ACTION.CLEAR.equals(action) ) {
				for (int i = 0; i < selection.size(); i++) {
					Event e = mAdapter.getItem(selection.keyAt(i));
					if( !e.getUserStatus().equalsIgnoreCase("Cleared") ) {
						ids.append(mAdapter.getItem(
								selection.keyAt(i)).getPkID());
						ids.append(",");
					}
				}
			}

			String temp = ids.toString();
			// Ids are joined with commas and the trailing comma is cut. Example: ids 7 and 9 give
			// "7,9".
			if (temp.endsWith(",")) {
				temp = temp.substring(0, temp.length() - 1);
			}
			Util.d(this, "Ids: " + temp);

			try {
				if (!isCancelled() && optimaServer != null && !optimaServer.isConnectionClosed()) {
					optimaServer.getEventData(temp, action);
					isSent = true;
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally{
				closeOptimaServerConnection();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (getSherlockActivity() != null) {
				if (mMode != null) {
					// Finishing the mode clears the selection, because the rows it points to are
					// about to be reloaded.
					mMode.finish();
				}

				// The list goes back to page 1 and reloads whether or not the action was sent.
				setDefaults();
				downloadData();
				if (!isSent) {
					AppMsg.makeText(getSherlockActivity(), "Sorry, there was problem connection to the server!", AppMsg.STYLE_ALERT).show();
				}
			}
		}

		@Override
		protected void onCancelled(Void result) {
			closeOptimaServerConnection();
		}
		
		public void closeOptimaServerConnection() {
			if ( optimaServer != null && !optimaServer.isConnectionClosed()) {
				optimaServer.closeConnection();
			}
		}
	}
}
