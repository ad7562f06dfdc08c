/*
 * Shows one event's fields as a pull-to-refresh list and lets the user acknowledge it, clear it or
 * request a trouble ticket for it. Every request runs through DownloadDataTask, started by the
 * downloadData overloads or the menu items after cancelling the previous task. The task builds a
 * new OptimaServerImpl, sends the action, rereads the event after any action other than read, and
 * on success rebuilds the adapter, the title and the menu. While the fragment is resumed, a Timer
 * rereads the event in the background; a full load stops the timer and restarts it when the load
 * ends. The held Result, the event id and the ticket flag are kept in the fragment arguments so
 * they survive recreation.
 */
package com.valvito.optima.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.valvito.optima.R;
import com.valvito.optima.adapters.EventDetailsMapAdapter;
import com.valvito.optima.beans.Event;
import com.valvito.optima.beans.Preferences;
import com.valvito.optima.beans.Result;
import com.valvito.optima.connection.OptimaServer;
import com.valvito.optima.connection.OptimaServerImpl;
import com.valvito.optima.util.Constants;
import com.valvito.optima.util.Util;
import com.valvito.optima.util.libs.Timer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class EventDetailsFragment extends SherlockListFragment implements PullToRefreshBase.OnRefreshListener<ListView> {

	private PullToRefreshListView mPullToRefreshListView;

	/**
	 * Singleton read in onCreate; startTimer takes the refresh interval from it.
	 */
	private Preferences preferences;
	private EventDetailsMapAdapter mAdapter;

	private ProgressBar mSpinner;
	private TextView mLoading;

	/**
	 * Only the most recent task is kept here, so cancelling always targets the latest request.
	 */
	private DownloadDataTask downloadData;
	private Timer mTimer;
	/**
	 * Last successful result; when it is present, a plain READ reuses it instead of contacting the
	 * server.
	 */
	private Result mResult;
	/**
	 * Shared by all tasks; each new task closes the previous connection before replacing it.
	 */
	private OptimaServer optimaServer;

	private String mEventID;
	/**
	 * Set once a ticket request is sent or the event carries a ticket id; once true it hides
	 * submenu item 2.
	 */
	private boolean isTicketed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		preferences = Preferences.getInstance();
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		// Requires an arguments bundle. onSaveInstanceState writes these same three keys back, and
		// mResult may be null on the first creation.
		mResult = (Result) getArguments().getSerializable("mResult");
		mEventID = (String) getArguments().getSerializable("mEventID");
		isTicketed = getArguments().getBoolean("isTicketed");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.generic_listview, container, false);
		final ListView mListView = (ListView) view.findViewById(android.R.id.list);
		mSpinner = (ProgressBar) view.findViewById(R.id.loadingSpinner);
		mLoading = (TextView) view.findViewById(R.id.loadingMessage);

		// Inject the PullToRefreshListView into the Fragment
		ViewGroup parent = (ViewGroup) mListView.getParent();
		// The index and layout params are read before removal so the pull-to-refresh view takes
		// the same slot and sizing in the layout.
		int lvIndex = parent.indexOfChild(mListView);
		parent.removeViewAt(lvIndex);
		mPullToRefreshListView = new PullToRefreshListView(getSherlockActivity());
		parent.addView(mPullToRefreshListView, lvIndex, mListView.getLayoutParams());

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getSherlockActivity() != null) {
			// If mResult came from the arguments, this READ returns it from doInBackground without
			// a network call, so a recreated fragment redraws at once.
			downloadData(Constants.EVENT.ACTION.READ);

			mPullToRefreshListView.getRefreshableView().setChoiceMode(ListView.CHOICE_MODE_NONE);
			mPullToRefreshListView.getRefreshableView().setDividerHeight(0);
			mPullToRefreshListView.setOnRefreshListener(this);
			mPullToRefreshListView.getLoadingLayoutProxy().setRefreshingLabel("Refreshing...");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.event_details, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.event_details_action_acknowledge:
			// Menu actions cancel the previous task whatever its status, unlike
			// cancelDownloadData, and then run a full load with the spinner.
			if (downloadData != null) {
				downloadData.cancel(true);
			}
			downloadData = new DownloadDataTask(Constants.EVENT.ACTION.ACKNOWLEDGE);
			downloadData.execute();
			break;
		case R.id.event_details_action_clear:
			if (downloadData != null) {
				downloadData.cancel(true);
			}
			downloadData = new DownloadDataTask(Constants.EVENT.ACTION.CLEAR);
			downloadData.execute();
			break;
		case R.id.event_details_generate_ticket:
			if (downloadData != null) {
				downloadData.cancel(true);
			}
			downloadData = new DownloadDataTask(Constants.EVENT.ACTION.GENERATE_TROUBLE_TICKET);
			downloadData.execute();
			// The flag is set as soon as the request starts, so the ticket item stays hidden even
			// if the request later fails.
			isTicketed = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	public void startLoading(){
		mPullToRefreshListView.setVisibility(View.INVISIBLE);
		mLoading.setVisibility(View.VISIBLE);
		mSpinner.setVisibility(View.VISIBLE);
	}
	
	public void doneLoading(){
		mPullToRefreshListView.setVisibility(View.VISIBLE);
		mLoading.setVisibility(View.GONE);
		mSpinner.setVisibility(View.GONE);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored in the arguments rather than outState, so onCreate reads everything from one
		// place.
		getArguments().putSerializable("mResult", mResult);
		getArguments().putSerializable("mEventID", mEventID);
		getArguments().putBoolean("isTicketed", isTicketed);
		getSherlockActivity().invalidateOptionsMenu();
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// With no result yet, the menu stays as inflated. Acknowledged hides submenu item 0 and
		// keeps item 1; Cleared hides both; any other status shows both.
		if (mResult != null) {
			Event e = (Event) mResult.getData();
			String status = e.getCurrentStatus();
			MenuItem moreMenu = menu.getItem(0);
			moreMenu.setVisible(true);
			if (status.equalsIgnoreCase("Acknowledged")) {
				moreMenu.getSubMenu().getItem(0).setVisible(false);
				moreMenu.getSubMenu().getItem(1).setVisible(true);
			} else if (status.equalsIgnoreCase("Cleared")) {
				moreMenu.getSubMenu().getItem(0).setVisible(false);
				moreMenu.getSubMenu().getItem(1).setVisible(false);
			} else {
				moreMenu.getSubMenu().getItem(0).setVisible(true);
				moreMenu.getSubMenu().getItem(1).setVisible(true);
			}
			// Any ticket id other than -9999 marks the event as ticketed. Nothing here resets the
			// flag to false.
			if (e.getTroubleTicketID() != -9999) {
				isTicketed = true;
			}
			if (isTicketed) {
				moreMenu.getSubMenu().getItem(2).setVisible(false);
			}
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first load starts the timer when it ends; a held result restarts it here.
		if (mResult != null) startTimer();
	}

	@Override
	public void onPause() {
		stopTimer();
		super.onPause();
	}

	public void startTimer() {
		Util.d(this, "Starting Timer");
		// Stopping first guarantees that only one Timer from this fragment ticks at a time.
		stopTimer();
		mTimer = new Timer(preferences.getRefreshTimeInterval(), new Runnable() {
			int count = 0;

			@Override
			public void run() {
				// isAnUpdate=true skips the spinner and leaves the timer alone, so a periodic
				// refresh does not restart its own timer.
				downloadData(Constants.EVENT.ACTION.READ, true);
				Util.d(this, "Data Refresh count: " + count++);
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

	/**
	 * Full load: shows the spinner, stops the timer and restarts it after the result arrives.
	 */
	public void downloadData(String typeRequest) {
		cancelDownloadData();
		downloadData = new DownloadDataTask(typeRequest);
		downloadData.execute();
	}

	public void downloadData(String typeRequest, boolean isAnUpdate) {
		cancelDownloadData();
		downloadData = new DownloadDataTask(typeRequest, isAnUpdate);
		downloadData.execute();
	}

	/**
	 * isManualRefresh skips the spinner but still stops the timer and restarts it afterwards.
	 */
	public void downloadData(String typeRequest, boolean isAnUpdate, boolean isManualRefresh) {
		cancelDownloadData();
		downloadData = new DownloadDataTask(typeRequest, isAnUpdate, isManualRefresh);
		downloadData.execute();
	}

	public void cancelDownloadData() {
		// Only a pending or running task is cancelled; a finished task is simply replaced.
		if (downloadData != null)
			if (downloadData.getStatus().equals(AsyncTask.Status.RUNNING) || downloadData.getStatus().equals(AsyncTask.Status.PENDING)) {
				downloadData.cancel(true);
			}
	}

	public String getCurrentTime() {
		// Abbreviated date and time, used for the list's last-updated label.
		return DateUtils.formatDateTime(getSherlockActivity().getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		/**
		 * isManualRefresh will make sure that it will not start the loading
		 * spinner and will stop the timer, after the execution it will
		 * restart the timer but with an isAnUpdate true that will not start
		 * the loading spinner and the timer again, we don't want any of this
		 * but we need the update label from the PullToRefreshListView.
		 */
		downloadData(Constants.EVENT.ACTION.READ, false, true);
	}

	/**
	 * Runs one request for an action. The flags choose whether the spinner is shown and whether
	 * the timer is stopped and restarted.
	 */
	private class DownloadDataTask extends AsyncTask<Void, Void, Result> {
		private String action;
		private boolean isAnUpdate = false;
		private boolean isManualRefresh = false;
		private OptimaServer taskServer;

		public DownloadDataTask(String action) {
			this.action = action;
		}

		public DownloadDataTask(String action, boolean isAnUpdate) {
			this.action = action;
			this.isAnUpdate = isAnUpdate;
		}

		public DownloadDataTask(String action, boolean isAnUpdate, boolean isManualRefresh) {
			this.action = action;
			this.isAnUpdate = isAnUpdate;
			this.isManualRefresh = isManualRefresh;
		}

		@Override
		protected void onPreExecute() {
			// With no activity attached, the task cancels itself and never builds a connection.
			if (getSherlockActivity() == null) {
				cancel(true);
			} else {
				if (!isAnUpdate) {
					if (!isManualRefresh) startLoading();
					stopTimer();
				}

				if (optimaServer != null && !optimaServer.isConnectionClosed()) {
					optimaServer.closeConnection();
				}
				// The connection is kept in the task as well, so the task can still close its own
				// connection after a newer task has replaced optimaServer.
				taskServer = optimaServer = new OptimaServerImpl(getSherlockActivity());
			}
		}

		@Override
		protected Result doInBackground(Void... params) {
			Result ret = null;
			// Goes to the server unless this is a plain READ and a result is already held. For
			// example, a READ with mResult set, isAnUpdate=false and isManualRefresh=false returns
			// mResult unchanged.
			if (!isCancelled() && (mResult == null || !action.equals(Constants.EVENT.ACTION.READ) || isManualRefresh || isAnUpdate)) {
				try {
					// sends the requested action (read, clear, acknowledge,
					// ticket) to the server
					if (!optimaServer.isConnectionClosed()) {
						ret = optimaServer.getEventData(mEventID, action);
					}

					// after any action other than read, read the event again
					// to get the current data
					if (!optimaServer.isConnectionClosed() && !action.equals(Constants.EVENT.ACTION.READ)) {
						ret = optimaServer.getEventData(mEventID, Constants.EVENT.ACTION.READ);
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
					// When cancelled, the connection is left for onCancelled to close instead.
					if (!isCancelled()) {
						if (taskServer != null && !taskServer.isConnectionClosed()) {
							taskServer.closeConnection();
						}
					}
				}
			} else {
				ret = mResult;
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Result result) {
			// The list, title and menu change only for a successful result that was not cancelled
			// and arrived while attached. Otherwise the previous data stays, and a failed request
			// ends the loading and shows an alert.
			if (!isCancelled() && getSherlockActivity() != null && result != null && result.isSuccess()) {
				mResult = result;

				Event event = (Event) result.getData();
				HashMap<String, Object> m = event.getMapping();
				// HashMap gives no fixed key order, so the row order of the fields can change
				// between loads.
				ArrayList<String> keys = new ArrayList<String>(m.keySet());
				if (mAdapter != null) {
					// The old adapter is told its data is invalid before the new one replaces it.
					mAdapter.notifyDataSetInvalidated();
				}

				mAdapter = new EventDetailsMapAdapter(getSherlockActivity(), keys, m);
				mPullToRefreshListView.setAdapter(mAdapter);
				getSherlockActivity().setTitle(event.getShortDesc());

				// onRefreshComplete applies only when a pull gesture started this load.
				if (mPullToRefreshListView.isRefreshing()) {
					mPullToRefreshListView.onRefreshComplete();
				}
				mPullToRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getCurrentTime());

				// Background updates skip this step, so the timer that triggered them keeps
				// running.
				if (!isAnUpdate) {
					if (!isManualRefresh) doneLoading();
					startTimer();
				}

				getSherlockActivity().invalidateOptionsMenu(); // update the
																// "more" menu
																// on the
																// ActionBar

				if (action.equals(Constants.EVENT.ACTION.ACKNOWLEDGE)) {
					AppMsg.makeText(getSherlockActivity(), "Event Acknowledged", AppMsg.STYLE_INFO).show();
				} else if (action.equals(Constants.EVENT.ACTION.CLEAR)) {
					AppMsg.makeText(getSherlockActivity(), "Event Cleared", AppMsg.STYLE_INFO).show();
				} else if (action.equals(Constants.EVENT.ACTION.GENERATE_TROUBLE_TICKET)) {
					AppMsg.makeText(getSherlockActivity(), "Processing request for Trouble Ticket", AppMsg.STYLE_INFO).show();
				}
			} else if (!isCancelled() && getSherlockActivity() != null) {
				if (mPullToRefreshListView.isRefreshing()) {
					mPullToRefreshListView.onRefreshComplete();
				}
				if (!isAnUpdate) {
					if (!isManualRefresh) doneLoading();
					startTimer();
				}
				// The earlier list, title and menu stay as they were, and the timer is restarted
				// just as on success.
				AppMsg.makeText(getSherlockActivity(), "Sorry, there was problem connection to the server!", AppMsg.STYLE_ALERT).show();
			}
		}

		@Override
		protected void onCancelled(Result result) {
			// A successful result that arrives after cancellation is still kept as mResult. The
			// task's own connection is always closed here; a newer task may hold optimaServer.
			if (result != null && result.isSuccess()) mResult = result;

			if ((taskServer != null) && (!taskServer.isConnectionClosed())) {
				taskServer.closeConnection();
			}
		}
	}
}
