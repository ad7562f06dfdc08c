/*
 * Shows one report as a chart in a WebView, which it loads in two chained background steps. A
 * report arrives through the arguments, onActivityCreated or a bus event. DownloadReportDefTask
 * then fetches the report definition into mResult, and on success it starts DownloadChartDataTask.
 * That task posts mReportPostData and keeps the returned JSON in mChartData. setupChart merges the
 * definition's labels into that JSON and renders it with the FusionCharts script from the app
 * assets. The time-interval buttons rewrite the span fields of mReportPostData and rerun both
 * steps. Both tasks share the optimaServer field, and startLoading, doneLoading and showError
 * switch which of the chart, spinner and error text is visible.
 */
package com.valvito.optima.fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.squareup.otto.Subscribe;
import com.valvito.optima.R;
import com.valvito.optima.beans.NeData;
import com.valvito.optima.beans.Preferences;
import com.valvito.optima.beans.Report;
import com.valvito.optima.beans.ReportDefinition;
import com.valvito.optima.beans.ReportPostData;
import com.valvito.optima.beans.Result;
import com.valvito.optima.connection.OptimaServer;
import com.valvito.optima.connection.OptimaServerImpl;
import com.valvito.optima.util.Constants;
import com.valvito.optima.util.Util;
import com.valvito.optima.util.libs.OttoBus;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class ReportFragment extends SherlockFragment {

	/**
	 * Each button is tagged with a Constants.ReportsTimeline value in onActivityCreated, and
	 * TimeIntervalListener reads that tag back to choose the time span.
	 */
	private Button tDay1, tDay6, tMonth1, tMonth3, tMonth6, tYear1, tYear5,
			tYear10;

	/**
	 * Raw chart JSON from the server; a task started without the refresh flag reuses it instead of
	 * downloading again.
	 */
	private String mChartData;
	private Report mReport;
	private NeData mParentNeData;

	private Preferences preferences;
	private ReportPostData mReportPostData;
	/**
	 * Last successful report-definition result; setupChart, getChartType and the chart task's
	 * onPreExecute all cast its getData() to ReportDefinition, so it must be set before the chart
	 * step runs.
	 */
	private Result mResult;
	/**
	 * Connection shared by both tasks; closeOptimaServerConnection closes whatever it holds before
	 * a task replaces it.
	 */
	private OptimaServer optimaServer;

	private WebView mWebView;
	private ProgressBar mSpinner;
	private TextView mLoading, mErrorMessage;

	private DownloadReportDefTask downloadReportDef;
	private DownloadChartDataTask downloadChartData;
	private TimeIntervalListener mTimeIntervalListener;
	/**
	 * Static, so every instance shares the chosen interval and it outlives fragment recreation;
	 * setButtonSelected restores the highlight from it rather than from the saved bundle.
	 */
	private static int selectedButton = Constants.ReportsTimeline.DAY_1;

	/**
	 * Passed as the chart's showValues setting in setupChart.
	 */
	private String showValues = "0";

	/**
	 * Because the arguments bundle is never null, onSaveInstanceState can write into
	 * getArguments() directly; newInstance replaces this bundle with its own.
	 */
	public ReportFragment() {
		// These are needed to make report saving state easier
		setArguments(new Bundle());
	}

	/**
	 * Sets the fields directly for immediate use and also stores them in the arguments, so
	 * onCreate can restore them when the system recreates the fragment.
	 */
	public static Fragment newInstance(Report report, NeData parentNeData) {
		ReportFragment f = new ReportFragment();
		f.mReport = report;
		f.mParentNeData = parentNeData;
		Bundle args = new Bundle();
		args.putSerializable("mReport", f.mReport);
		args.putSerializable("mParentNeData", f.mParentNeData);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		// The keys exist only after newInstance or onSaveInstanceState has run; a missing key
		// leaves its field unchanged. Restoring mResult and mChartData lets the later non-refresh
		// tasks render without a network call.
		if (getArguments() != null && getArguments().containsKey("mReport")) {
			mReport = (Report) getArguments().getSerializable("mReport");
		}
		if (getArguments() != null
				&& getArguments().containsKey("mParentNeData")) {
			mParentNeData = (NeData) getArguments().getSerializable(
					"mParentNeData");
		}
		if (getArguments() != null && getArguments().containsKey("mResult")) {
			mResult = (Result) getArguments().getSerializable("mResult");
		}
		if (getArguments() != null && getArguments().containsKey("mChartData")) {
			mChartData = (String) getArguments().getSerializable("mChartData");
		}
		if (getArguments() != null
				&& getArguments().containsKey("mReportPostData")) {
			mReportPostData = (ReportPostData) getArguments().getSerializable(
					"mReportPostData");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.report_layout, container, false);

		// Webview
		mWebView = (WebView) view.findViewById(R.id.report_webview);

		// Spinner and messages
		mSpinner = (ProgressBar) view.findViewById(R.id.loadingSpinner);
		mLoading = (TextView) view.findViewById(R.id.loadingMessage);
		mErrorMessage = (TextView) view.findViewById(R.id.error_message1);

		// Time interval toolbar buttons
		tDay1 = (Button) view.findViewById(R.id.day1);
		tDay6 = (Button) view.findViewById(R.id.day6);
		tMonth1 = (Button) view.findViewById(R.id.month1);
		tMonth3 = (Button) view.findViewById(R.id.month3);
		tMonth6 = (Button) view.findViewById(R.id.month6);
		tYear1 = (Button) view.findViewById(R.id.year1);
		tYear5 = (Button) view.findViewById(R.id.year5);
		tYear10 = (Button) view.findViewById(R.id.year10);
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The buttons used here come from onCreateView, which the fragment lifecycle runs before
		// this method.
		mTimeIntervalListener = new TimeIntervalListener();

		tDay1.setTag(Constants.ReportsTimeline.DAY_1);
		tDay1.setOnClickListener(mTimeIntervalListener);
		tDay1.setBackgroundResource(R.drawable.buttons_background_selector);

		tDay6.setTag(Constants.ReportsTimeline.DAY_6);
		tDay6.setOnClickListener(mTimeIntervalListener);
		tDay6.setBackgroundResource(R.drawable.buttons_background_selector);

		tMonth1.setTag(Constants.ReportsTimeline.MONTH_1);
		tMonth1.setOnClickListener(mTimeIntervalListener);
		tMonth1.setBackgroundResource(R.drawable.buttons_background_selector);

		tMonth3.setTag(Constants.ReportsTimeline.MONTH_3);
		tMonth3.setOnClickListener(mTimeIntervalListener);
		tMonth3.setBackgroundResource(R.drawable.buttons_background_selector);

		tMonth6.setTag(Constants.ReportsTimeline.MONTH_6);
		tMonth6.setOnClickListener(mTimeIntervalListener);
		tMonth6.setBackgroundResource(R.drawable.buttons_background_selector);

		tYear1.setTag(Constants.ReportsTimeline.YEAR_1);
		tYear1.setOnClickListener(mTimeIntervalListener);
		tYear1.setBackgroundResource(R.drawable.buttons_background_selector);

		tYear5.setTag(Constants.ReportsTimeline.YEAR_5);
		tYear5.setOnClickListener(mTimeIntervalListener);
		tYear5.setBackgroundResource(R.drawable.buttons_background_selector);

		tYear10.setTag(Constants.ReportsTimeline.YEAR_10);
		tYear10.setOnClickListener(mTimeIntervalListener);
		tYear10.setBackgroundResource(R.drawable.buttons_background_selector);

		// Restores the highlight of the last chosen interval, including one chosen in an earlier
		// instance.
		setButtonSelected();

		// The false flag lets each task reuse mResult or mChartData when they were restored, so
		// recreation does not refetch.
		if (mReport == null) {
			showError("Select Report To Load!");
		} else {
			// Tells the task to pick up a new chart (Not a refresh)
			downloadReportDef(false);
		}
	}

	@Override
	public void onResume() {
		// Registered only while resumed, so bus events sent while paused do not reach this
		// fragment.
		OttoBus.register(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		OttoBus.unregister(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// State goes into the arguments bundle, which onCreate reads back, rather than into
		// outState.
		getArguments().putSerializable("mReport", mReport);
		getArguments().putSerializable("mParentNeData", mParentNeData);
		getArguments().putSerializable("mResult", mResult);
		getArguments().putSerializable("mChartData", mChartData);
		getArguments().putSerializable("mReportPostData", mReportPostData);
	}

	/* When report is clicked */
	@Subscribe
	public void reportSelected(Report report) {
		// The refresh flag forces both the definition and the data to be fetched again even when
		// cached copies exist.
		if (report != null) {
			mReport = report;
			Util.d(this, "Recieved Report: " + mReport.getName());
			// Tells the task to pick up a moded chart (Is a refresh)
			downloadReportDef(true);
		} else {
			showError("Select Report To Load!");
		}
	}

	/* When NE header is changed */
	@Subscribe
	public void setNeParent(NeData parentNeData) {
		// Clearing mReport makes the interval buttons do nothing until a new report arrives;
		// mResult and mChartData are left as they were.
		mParentNeData = parentNeData;
		showError("Select Report To Load!");
		mReport = null;
		Util.d(this, "Recieved NeData: " + mParentNeData.getName());
	}

	// Setup Reports
	public void setupChart() {

		try {
			// Without both a parent and a report nothing is rendered and the current view state is
			// kept.
			if (mParentNeData != null && mReport != null) {
				try {
					ReportDefinition reportDef = (ReportDefinition) mResult.getData();
					// mChartData must parse as a JSON object; a parse failure lands in the
					// JSONException handler below, which logs it, and no chart is drawn.
					JSONObject chartCommands = new JSONObject(mChartData);
					JSONObject defaultCommands = new JSONObject();
					defaultCommands.put("caption", reportDef.getCaption());
					defaultCommands.put("xaxisname", reportDef.getxLabel());
					defaultCommands.put("yaxisname", reportDef.getyLabel());
					defaultCommands.put("showValues", showValues);

					// Replaces any "chart" object sent by the server with the caption, axis labels
					// and showValues built above.
					chartCommands.put("chart", defaultCommands);

					String chartType = getChartType();
					String data = chartCommands.toString();
					mWebView.getSettings().setJavaScriptEnabled(true);
					mWebView.requestFocusFromTouch();
					mWebView.loadDataWithBaseURL(
							"file:///android_asset/",
							"<html>"
									+ "<head>"
									+ "<script type=\"text/javascript\" src=\"FusionCharts.js\"></script>"
									+ "</head>"
									+ "<body>"
									+ "<div id=\"chart_div\"></div>"
									+ "<script type=\"text/javascript\">"
									+ "var myChart = new FusionCharts('"
									+ chartType
									+ "','myChartId' );"
									+ "myChart.setJSONData("
									+ data
									+ ");"
									+ "myChart.render('chart_div');"
									+ "</script>" + "</body>"
									+ "</html>", "text/html", "utf-8", null);

				} catch (JSONException e) {
					Util.e(this, e.getMessage());
					e.printStackTrace();
				}
			}
		} finally {
		}
	}

	/**
	 * Chooses the chart from the item count and render type. For example, three report items with
	 * "BAR" give "MSBar3D.swf", and one item with "PIE" gives "Pie3D.swf". Several items with
	 * "PIE", or any other render type, fall through to "Column3D.swf".
	 */
	private String getChartType() {
		ReportDefinition reportDefinition = (ReportDefinition) mResult
				.getData();
		if (reportDefinition.getReportItems().size() > 1) {
			if (reportDefinition.getRenderType().equals("LINE")) {
				return "MSLine.swf";
			} else if (reportDefinition.getRenderType().equals("BAR")) {
				return "MSBar3D.swf";
			} else if (reportDefinition.getRenderType().equals("COLUMN")) {
				return "MSColumn3D.swf";
			} else if (reportDefinition.getRenderType().equals("AREA")) {
				return "MSArea.swf";
			}
		} else {
			if (reportDefinition.getRenderType().equals("LINE")) {
				return "Line.swf";
			} else if (reportDefinition.getRenderType().equals("BAR")) {
				return "Bar2D.swf";
			} else if (reportDefinition.getRenderType().equals("COLUMN")) {
				return "Column3D.swf";
			} else if (reportDefinition.getRenderType().equals("AREA")) {
				return "Area2D.swf";
			} else if (reportDefinition.getRenderType().equals("PIE")) {
				return "Pie3D.swf";
			}
		}
		return "Column3D.swf";
	}

	// Selects the clicked time interval and reloads the report for it
	private class TimeIntervalListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (mReport != null) {
				// Reads the selected flag through the background drawable's state, which reflects
				// setSelected. Clicking an already selected button still reloads the report below.
				int[] backgroundState = v.getBackground().getState();
				if (!StateSet.stateSetMatches(new int[] { android.R.attr.state_selected }, backgroundState)) {
					unSelectAll();
					v.setSelected(true);
					Util.d(this, "Set Selected");
				} else {
					Util.d(this, "Its already selected!");
				}

				// Stored in the static field so the choice also survives recreation.
				selectedButton = (Integer) v.getTag();

				// Pass information based on button selected
				if (mReportPostData == null) {
					mReportPostData = new ReportPostData();
				}
				// Each case sets the aggregation, the span unit and how many units to cover. For
				// example, MONTH_3 aggregates by week over 3 months. A tag matching no case
				// changes nothing and starts no reload.
				switch (selectedButton) {
				case Constants.ReportsTimeline.DAY_1:
					mReportPostData.setAggType(Constants.REPORT.AGG_TYPE.HOUR);
					mReportPostData.setTimeSpan(Constants.REPORT.TIME_SPAN.DAY);
					mReportPostData.setTimeUnitsNumber(1);
					downloadReportDef(true);
					break;
				case Constants.ReportsTimeline.DAY_6:
					mReportPostData.setAggType(Constants.REPORT.AGG_TYPE.DAY);
					mReportPostData.setTimeSpan(Constants.REPORT.TIME_SPAN.WEEK);
					mReportPostData.setTimeUnitsNumber(1);
					downloadReportDef(true);
					break;
				case Constants.ReportsTimeline.MONTH_1:
					mReportPostData.setAggType(Constants.REPORT.AGG_TYPE.WEEK);
					mReportPostData.setTimeSpan(Constants.REPORT.TIME_SPAN.MONTH);
					mReportPostData.setTimeUnitsNumber(1);
					downloadReportDef(true);
					break;
				case Constants.ReportsTimeline.MONTH_3:
					mReportPostData.setAggType(Constants.REPORT.AGG_TYPE.WEEK);
					mReportPostData.setTimeSpan(Constants.REPORT.TIME_SPAN.MONTH);
					mReportPostData.setTimeUnitsNumber(3);
					downloadReportDef(true);
					break;
				case Constants.ReportsTimeline.MONTH_6:
					mReportPostData.setAggType(Constants.REPORT.AGG_TYPE.MONTH);
					mReportPostData.setTimeSpan(Constants.REPORT.TIME_SPAN.MONTH);
					mReportPostData.setTimeUnitsNumber(6);
					downloadReportDef(true);
					break;
				case Constants.ReportsTimeline.YEAR_1:
					mReportPostData.setAggType(Constants.REPORT.AGG_TYPE.MONTH);
					mReportPostData.setTimeSpan(Constants.REPORT.TIME_SPAN.YEAR);
					mReportPostData.setTimeUnitsNumber(1);
					downloadReportDef(true);
					break;
				case Constants.ReportsTimeline.YEAR_5:
					mReportPostData.setAggType(Constants.REPORT.AGG_TYPE.YEAR);
					mReportPostData.setTimeSpan(Constants.REPORT.TIME_SPAN.YEAR);
					mReportPostData.setTimeUnitsNumber(5);
					downloadReportDef(true);
					break;
				case Constants.ReportsTimeline.YEAR_10:
					mReportPostData.setAggType(Constants.REPORT.AGG_TYPE.YEAR);
					mReportPostData.setTimeSpan(Constants.REPORT.TIME_SPAN.YEAR);
					mReportPostData.setTimeUnitsNumber(10);
					downloadReportDef(true);
					break;
				}
			}
		}
	}

	// Sets toolbar buttons to selected
	private void setButtonSelected() {
		// Clearing all buttons first leaves at most one highlighted; a value matching no case
		// leaves none highlighted.
		unSelectAll();
		switch (selectedButton) {
		case Constants.ReportsTimeline.DAY_1:
			tDay1.setSelected(true);
			break;
		case Constants.ReportsTimeline.DAY_6:
			tDay6.setSelected(true);
			break;
		case Constants.ReportsTimeline.MONTH_1:
			tMonth1.setSelected(true);
			break;
		case Constants.ReportsTimeline.MONTH_3:
			tMonth3.setSelected(true);
			break;
		case Constants.ReportsTimeline.MONTH_6:
			tMonth6.setSelected(true);
			break;
		case Constants.ReportsTimeline.YEAR_1:
			tYear1.setSelected(true);
			break;
		case Constants.ReportsTimeline.YEAR_5:
			tYear5.setSelected(true);
			break;
		case Constants.ReportsTimeline.YEAR_10:
			tYear10.setSelected(true);
			break;
		}
	}

	// Unselects all time interval buttons
	private void unSelectAll() {
		tDay1.setSelected(false);
		tDay6.setSelected(false);
		tMonth1.setSelected(false);
		tMonth3.setSelected(false);
		tMonth6.setSelected(false);
		tYear1.setSelected(false);
		tYear5.setSelected(false);
		tYear10.setSelected(false);
	}

	public void startLoading() {
		// INVISIBLE rather than GONE keeps the WebView's space in the layout while the spinner
		// shows.
		mWebView.setVisibility(View.INVISIBLE);
		mLoading.setVisibility(View.VISIBLE);
		mSpinner.setVisibility(View.VISIBLE);
		mErrorMessage.setVisibility(View.GONE);
	}

	// After chart loads
	public void doneLoading() {
		mWebView.setVisibility(View.VISIBLE);
		mLoading.setVisibility(View.GONE);
		mSpinner.setVisibility(View.GONE);
		mErrorMessage.setVisibility(View.GONE);
	}

	public void showError(String message) {
		mWebView.setVisibility(View.INVISIBLE);
		mErrorMessage.setText(message);
		mErrorMessage.setVisibility(View.VISIBLE);
		mLoading.setVisibility(View.GONE);
		mSpinner.setVisibility(View.GONE);
	}

	/**
	 * Cancelling the previous task first means only the latest request reaches onPostExecute;
	 * AsyncTask calls onCancelled instead on a cancelled task.
	 */
	public void downloadReportDef(boolean isRefresh) {
		cancelDownloadReportDef();
		downloadReportDef = new DownloadReportDefTask(isRefresh);
		downloadReportDef.execute();
	}

	public void cancelDownloadReportDef() {
		// Only pending or running tasks are cancelled; a finished one is left alone, and
		// cancel(true) may interrupt the background thread.
		if (downloadReportDef != null
				&& (downloadReportDef.getStatus().equals(AsyncTask.Status.RUNNING) || downloadReportDef
						.getStatus().equals(AsyncTask.Status.PENDING))) {
			downloadReportDef.cancel(true);
		}
	}

	public void downloadChartData(boolean isRefresh) {
		cancelDownloadChartData();
		downloadChartData = new DownloadChartDataTask(isRefresh);
		downloadChartData.execute();
	}

	public void cancelDownloadChartData() {
		if (downloadChartData != null
				&& (downloadChartData.getStatus().equals(AsyncTask.Status.RUNNING) || downloadChartData
						.getStatus().equals(AsyncTask.Status.PENDING))) {
			downloadChartData.cancel(true);
		}
	}

	/**
	 * First step: fetches the report definition and, on success, chains into DownloadChartDataTask
	 * with the same refresh flag.
	 */
	private class DownloadReportDefTask extends AsyncTask<Void, Void, Result> {
		private boolean isRefresh;
		private OptimaServer server;

		public DownloadReportDefTask(boolean isRefresh) {
			this.isRefresh = isRefresh;
		}

		@Override
		protected void onPreExecute() {

			// When the fragment is detached the task is cancelled before doInBackground has any
			// effect, and onCancelled runs in place of onPostExecute.
			if (getSherlockActivity() == null) {
				cancel(true);
			} else {
				startLoading();
			}
		}

		@Override
		protected Result doInBackground(Void... params) {
			Result data = null;
			// Without the refresh flag and with a cached definition, this returns mResult without
			// touching the network.
			if (!isCancelled() && (mResult == null || isRefresh)) {
				// optimaServer is one field shared by both tasks, so any earlier connection is
				// closed before it is replaced. The task keeps its own in server.
				closeOptimaServerConnection();
				optimaServer = server = new OptimaServerImpl(getSherlockActivity());

				try {
					if (!isCancelled() && optimaServer != null
							&& !optimaServer.isConnectionClosed()) {
						data = optimaServer.getReportDef(
								mReport.getModuleName(), mReport.getName());
					}
				} catch (IllegalStateException e) {
					Util.e(this, "GetData IllegalStateException!");
					e.printStackTrace();
				} catch (IOException e) {
					Util.e(this, "GetData IOException!");
					e.printStackTrace();
				} catch (JSONException e) {
					Util.e(this, "GetData JSONException!");
					e.printStackTrace();
				}
				// Closes this task's own connection once the request finishes, whatever its
				// outcome.
				server.closeConnection();
				return data;
			} else {
				// Return report
				data = mResult;
			}
			return data;
		}

		@Override
		protected void onPostExecute(Result result) {
			// Three outcomes: a successful result is stored and starts the data step, a server
			// failure shows its message, and a null result shows the generic connection error.
			if (!isCancelled() && getSherlockActivity() != null
					&& result != null) {
				if (result.isSuccess()) {
					mResult = result;
					doneLoading();
					// Passing the same flag lets a non-refresh run reuse cached chart data.
					downloadChartData(isRefresh);
				} else {
					showError(result.getMessage());
				}
			} else if (!isCancelled() && getSherlockActivity() != null) {
				showError("Sorry, there was problem connection to the server!");
			}
		}

		@Override
		protected void onCancelled(Result result) {
			// Keeps a definition that finished successfully even though the task was cancelled, so
			// a later non-refresh run can reuse it.
			if (result != null && result.isSuccess()) {
				mResult = result;
			}
			// The shared field may hold a newer task's connection by now.
			if (server != null) {
				server.closeConnection();
			}
		}
	}

	private class DownloadChartDataTask extends AsyncTask<Void, Void, String> {
		public boolean isRefresh;
		private OptimaServer server;

		public DownloadChartDataTask(boolean isRefresh) {
			this.isRefresh = isRefresh;
		}

		@Override
		protected void onPreExecute() {

			if (getSherlockActivity() == null) {
				cancel(true);
			} else {
				startLoading();
				// Runs on the UI thread before the request; it sets the site and report items from
				// the definition and keeps the span fields set by the interval listener.
				if (mReportPostData == null) {
					mReportPostData = new ReportPostData();
				}
				mReportPostData.setSiteName(mParentNeData.getName());
				mReportPostData.setReportItems(((ReportDefinition) mResult
						.getData()).getReportItems());
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String data = null;
			// Same caching rule as the definition task: it downloads only when no data is cached
			// or a refresh was asked for.
			if (!isCancelled() && (mChartData == null || isRefresh)) {
				closeOptimaServerConnection();
				optimaServer = server = new OptimaServerImpl(getSherlockActivity());

				try {
					if (!isCancelled() && optimaServer != null
							&& !optimaServer.isConnectionClosed()) {
						data = optimaServer.getReportData(mReportPostData);
					}
				} catch (IllegalStateException e) {
					Util.e(this, "GetData IllegalStateException!");
					e.printStackTrace();
				} catch (IOException e) {
					Util.e(this, "GetData IOException!");
					e.printStackTrace();
				} catch (JSONException e) {
					Util.e(this, "GetData JSONException!");
					e.printStackTrace();
				}
				server.closeConnection();
				return data;
			} else {
				data = mChartData;
			}
			return data;
		}

		@Override
		protected void onPostExecute(String chartData) {
			// Null chart data (a failed download) shows the error instead.
			if (!isCancelled() && getSherlockActivity() != null
					&& chartData != null) {
				mChartData = chartData;
				doneLoading();
				setupChart();
			} else if (!isCancelled() && getSherlockActivity() != null) {
				showError("Sorry, there was problem connection to the server!");
			}
		}

		@Override
		protected void onCancelled(String chartData) {
			// Caches data that arrived before the cancel, so a later non-refresh run can use it.
			if (chartData != null) {
				mChartData = chartData;
			}
			if (server != null) {
				server.closeConnection();
			}
		}
	}

	/**
	 * Formats the current moment as an abbreviated date and time; it needs an attached activity
	 * for the context.
	 */
	public String getCurrentTime() {
		return DateUtils.formatDateTime(
				getSherlockActivity().getApplicationContext(),
				System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
	}

	/**
	 * Closes only an open connection, so calling it repeatedly from both tasks is harmless. A
	 * cancelled task closes its own connection instead, since this field may hold a newer one.
	 */
	public void closeOptimaServerConnection() {
		if (optimaServer != null && !optimaServer.isConnectionClosed()) {
			optimaServer.closeConnection();
		}
	}

}
