/*
 * Tests the reports screen reached from a site's menu, together with the request building and
 * parsing behind it. openReports taps down to a site and waits for the module lists. chartAfter
 * runs a click, waits until the web view loads a new page and cuts the chart JSON out of that
 * page. labels reads the x-axis labels from either chart shape. The other tests check each time
 * button's interval, that a report chosen under an earlier main screen is not replayed, the error
 * paths for a bad token, and the JSON handled by ReportPostData and JSONParser.
 */
package com.valvito.optima;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.valvito.optima.beans.Module;
import com.valvito.optima.beans.Preferences;
import com.valvito.optima.beans.Report;
import com.valvito.optima.beans.ReportDefinition;
import com.valvito.optima.beans.ReportItem;
import com.valvito.optima.beans.ReportPostData;
import com.valvito.optima.beans.Result;
import com.valvito.optima.connection.JSONParser;
import com.valvito.optima.fragments.MultiFragmentReports;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class ReportsTest extends OptimaTestCase {

	/**
	 * The reports fragment's root view, set by openReports and searched by every helper that
	 * clicks or reads the screen.
	 */
	private View screen;

	/**
	 * Waits for the module list holding "CPU Load", which exists only once the modules have
	 * loaded, not just for the fragment to appear.
	 */
	private void openReports(String site) throws Exception {
		tap("North Network", "East Region", site);
		chooseMenu(R.id.menu_link_to_report_view);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown() instanceof MultiFragmentReports && find(shown().getView(), ListView.class, "CPU Load") != null;
			}
		});
		screen = shown().getView();
	}

	private ShadowWebView web() {
		return shadowOf((WebView) screen.findViewById(R.id.report_webview));
	}

	/** Clicks the view (a report row or a time button) and waits for the chart page it loads. */
	private JSONObject chartAfter(Runnable click) throws Exception {
		// The wait compares by reference, so it ends once a different load record is the last one,
		// even if the page text is unchanged.
		final Object before = web().getLastLoadDataWithBaseURL();
		click.run();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return web().getLastLoadDataWithBaseURL() != before;
			}
		});
		ShadowWebView.LoadDataWithBaseURL page = web().getLastLoadDataWithBaseURL();
		assertEquals("file:///android_asset/", page.baseUrl);
		String html = page.data;
		assertTrue(html.contains("src=\"FusionCharts.js\""));
		// The chart JSON sits between "setJSONData(" and ");myChart.render"; 12 is the length of
		// "setJSONData(", so the cut starts just past the opening bracket.
		return new JSONObject(html.substring(html.indexOf("setJSONData(") + 12, html.indexOf(");myChart.render")));
	}

	/**
	 * Returns the click instead of performing it, so chartAfter can record the old page before it
	 * runs.
	 */
	private Runnable tapReport(final String title) {
		return new Runnable() {
			public void run() {
				ListView list = find(screen, ListView.class, title);
				// The row position is the title's index among the list's texts, which holds while
				// each row shows one text and the list has no header rows.
				click(list, texts(list).indexOf(title));
			}
		};
	}

	private Runnable press(final String button) {
		return new Runnable() {
			public void run() {
				ArrayList<View> found = new ArrayList<View>();
				// Time buttons are found by their label, and the first match is pressed.
				screen.findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
				found.get(0).performClick();
			}
		};
	}

	private static List<String> labels(JSONObject chart) throws JSONException {
		// Single-series charts keep their labels in data, while multi-series ones keep them in
		// categories[0].category.
		JSONArray a = chart.has("data") ? chart.getJSONArray("data")
				: chart.getJSONArray("categories").getJSONObject(0).getJSONArray("category");
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < a.length(); i++) {
			out.add(a.getJSONObject(i).getString("label"));
		}
		return out;
	}

	@Test
	public void reportsListModulesAndDrawTheChosenReport() throws Exception {
		openMain();
		openReports("Harbor Site");
		assertEquals("Harbor Site - Reports", main.getTitle().toString());
		// The placeholder is shown until a report is chosen and must be gone once a chart loads.
		assertTrue(texts(screen).contains("Select Report To Load!"));
		ViewPager modules = (ViewPager) screen.findViewById(R.id.generic_jazzy_pager);
		assertEquals("Performance", modules.getAdapter().getPageTitle(0));
		assertEquals("Environment", modules.getAdapter().getPageTitle(1));
		assertEquals(Arrays.asList("CPU Load", "Memory Usage", "WAN Traffic"), texts(find(screen, ListView.class, "CPU Load")));
		// sorted by title; the multi-site report is left out
		assertEquals(Arrays.asList("Battery Charge", "Temperature"), texts(find(screen, ListView.class, "Temperature")));
		JSONObject chart = chartAfter(tapReport("CPU Load"));
		assertTrue(web().getLastLoadDataWithBaseURL().data.contains("new FusionCharts('MSLine.swf'"));
		assertEquals("CPU load", chart.getJSONObject("chart").getString("caption"));
		assertEquals("Percent", chart.getJSONObject("chart").getString("yaxisname"));
		JSONArray series = chart.getJSONArray("dataset");
		assertEquals("CPU average", series.getJSONObject(0).getString("seriesname"));
		assertEquals("CPU peak", series.getJSONObject(1).getString("seriesname"));
		// The second series carries one value per x-axis label.
		assertEquals(labels(chart).size(), series.getJSONObject(1).getJSONArray("data").length());
		assertFalse(texts(screen).contains("Select Report To Load!"));
		// a single-item report draws a single-series chart; 10Y reloads it by year
		chart = chartAfter(tapReport("Battery Charge"));
		assertTrue(web().getLastLoadDataWithBaseURL().data.contains("new FusionCharts('Pie3D.swf'"));
		// In year Y the 10Y labels must run from Y − 10 to Y, for example from 2014 to 2024 when Y
		// is 2024.
		int year = Calendar.getInstance().get(Calendar.YEAR);
		List<String> years = labels(chartAfter(press("10Y")));
		assertEquals(String.valueOf(year - 10), years.get(0));
		assertEquals(String.valueOf(year), years.get(years.size() - 1));
	}

	@Test
	public void eachTimeButtonAsksForItsInterval() throws Exception {
		openMain();
		openReports("Riverside Site");
		chartAfter(tapReport("Memory Usage"));
		// Label patterns: day/month with time for hourly points, full dates for daily ones, a
		// month word with a year, or a bare year.
		String hour = "\\d\\d/\\d\\d \\d\\d:\\d\\d";
		String day = "\\d\\d/\\d\\d/\\d{4}";
		String month = "\\S+ \\d{4}";
		String year = "\\d{4}";
		// Each row holds the button, the label pattern, and the least and most label counts. The
		// ranges allow one extra point for a partial period, so 1D gives 24 or 25 hourly labels
		// and 10Y gives 10 or 11 years.
		Object[][] expected = { { "1D", hour, 24, 25 }, { "1W", day, 7, 8 }, { "1M", day, 4, 6 }, { "3M", day, 13, 15 },
				{ "6M", month, 6, 7 }, { "1Y", month, 12, 13 }, { "5Y", year, 5, 6 }, { "10Y", year, 10, 11 } };
		for (Object[] e : expected) {
			List<String> labels = labels(chartAfter(press((String) e[0])));
			// The message names the button and the labels, so a failure shows which interval went
			// wrong.
			assertTrue(e[0] + " " + labels, labels.size() >= (Integer) e[2] && labels.size() <= (Integer) e[3]);
			for (String label : labels) {
				assertTrue(e[0] + " " + label, label.matches((String) e[1]));
			}
		}
	}

	/** Waits until the tasks queued so far, and the ones their results queue, have finished. */
	private static void drainTasks() throws Exception {
		// Two rounds are needed: the first marker runs after the tasks already queued, and idling
		// then lets their results queue more tasks, which the second marker waits behind.
		for (int i = 0; i < 2; i++) {
			final boolean[] done = new boolean[1];
			// SERIAL_EXECUTOR runs tasks one at a time in order, so the marker runs only after
			// every task queued before it.
			AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
				public void run() {
					done[0] = true;
				}
			});
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return done[0];
				}
			});
			// Delivers the finished tasks' results on the main looper, which may queue the next
			// round of downloads.
			idle();
		}
	}

	@Test
	public void aReportChosenBeforeIsNotReplayedToANewMainScreen() throws Exception {
		final List<Throwable> crashes = new ArrayList<Throwable>();
		// Exceptions on background threads would not fail the test on their own, so they are
		// collected and asserted empty after the old handler is restored.
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				crashes.add(e);
			}
		});
		try {
			openMain();
			openReports("Harbor Site");
			chartAfter(tapReport("CPU Load"));
			// logging out and in again gives a new main screen in the same process
			closeMain();
			openMain();
			openReports("Riverside Site");
			// Lets any work left from the first screen finish before checking that the new web
			// view loaded nothing.
			drainTasks();
			// Null means the new screen's web view has not loaded any page, so the earlier report
			// was not replayed.
			assertNull(web().getLastLoadDataWithBaseURL());
			assertTrue(texts(screen).contains("Select Report To Load!"));
			chartAfter(tapReport("WAN Traffic"));
			assertTrue(web().getLastLoadDataWithBaseURL().data.contains("WAN traffic"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
		assertEquals(new ArrayList<Throwable>(), crashes);
	}

	/**
	 * The failure text, matched exactly both in message bars and in the report pane.
	 */
	private static final String FAILED = "Sorry, there was problem connection to the server!";

	@Test
	public void modulesThatFailToLoadEndTheirSpinner() throws Exception {
		openMain();
		tap("North Network", "East Region", "Harbor Site");
		waitShown("NETreeFragment-100");
		// The site screen has already loaded with the good token, so only the module request meets
		// the bad one.
		Preferences.getInstance().setAuthToken("expired");
		chooseMenu(R.id.menu_link_to_report_view);
		waitFor(() -> FAILED.equals(appMsg()));
		// The modules pane's spinner must be hidden after the failure.
		assertEquals(View.GONE, shown().getView().findViewById(R.id.modulesFragment).findViewById(R.id.loadingSpinner).getVisibility());
	}

	/**
	 * Waits until the report pane shows the failure text and its spinner is hidden.
	 */
	private void waitReportError() throws Exception {
		final View report = screen.findViewById(R.id.reportFragment);
		waitFor(() -> texts(report).contains(FAILED) && report.findViewById(R.id.loadingSpinner).getVisibility() == View.GONE);
	}

	@Test
	public void failedDownloadsShowAnErrorAndANewIntervalKeepsItsConnection() throws Exception {
		openMain();
		openReports("Harbor Site");
		String token = Preferences.getInstance().getAuthToken();
		// the definition fails
		Preferences.getInstance().setAuthToken("expired");
		// Run directly rather than through chartAfter, because no chart page is expected.
		tapReport("CPU Load").run();
		waitReportError();
		// the definition loads, then the chart data fails
		Preferences.getInstance().setAuthToken(token);
		ListView list = find(screen, ListView.class, "CPU Load");
		// Clicks the CPU Load row, row 0, so the definition request starts with the good token.
		list.performItemClick(list.getChildAt(0), 0, 0);
		// holdTasks returns once the queued definition download has run and holds later tasks
		// behind the gate. Idling then delivers the definition, whose chart-data download waits at
		// the gate, so the bad token set in between reaches only the chart data.
		CountDownLatch gate = holdTasks();
		Preferences.getInstance().setAuthToken("expired");
		idle();
		gate.countDown();
		waitReportError();
		// a second interval replaces the first before it runs, and the first one's cancel comes
		// while the second waits for the server
		Preferences.getInstance().setAuthToken(token);
		chartAfter(tapReport("Memory Usage"));
		gate = holdTasks();
		press("1W").run();
		press("1M").run();
		// Opening the gate and idling inside this block means any code synchronized on the same
		// server object must wait until the block ends.
		synchronized (server) {
			gate.countDown();
			Thread.sleep(500);
			idle();
		}
		// An empty click only waits for the next page, which must be the 1M chart with 4 to 6
		// daily labels, the same range the interval test allows.
		List<String> days = labels(chartAfter(() -> {
		}));
		assertTrue(days.toString(), days.size() >= 4 && days.size() <= 6);
	}

	@Test
	public void reportPostDataCarriesSiteMeasuresAndInterval() throws Exception {
		// Builds the request without a server, and only its toJSON output is checked.
		ReportPostData post = new ReportPostData();
		post.setSiteName("Harbor Site");
		ArrayList<ReportItem> items = new ArrayList<ReportItem>();
		for (String name : new String[] { "cpu_Average", "cpu_Maximum" }) {
			ReportItem item = new ReportItem();
			item.setName(name);
			item.setSource("router");
			item.setNeSet("site");
			item.setLabel("L " + name);
			items.add(item);
		}
		post.setReportItems(items);
		// Current time in seconds, taken before toJSON so that to_time can be checked to within
		// two seconds.
		long now = System.currentTimeMillis() / 1000;
		JSONObject json = post.toJSON();
		assertEquals("[{\"name\":\"Harbor Site\"}]", json.getJSONArray("sites").toString());
		JSONObject meas = json.getJSONArray("meas").getJSONObject(1);
		assertEquals("cpu_Maximum", meas.getString("name"));
		assertEquals("router", meas.getString("source"));
		assertEquals("site", meas.getString("neSet"));
		assertEquals("L cpu_Maximum", meas.getString("label"));
		// multiMeas follows the item count: it is true for two items and false once one is
		// removed.
		assertTrue(json.getBoolean("multiMeas"));
		assertFalse(json.getBoolean("multiSite"));
		assertFalse(json.getBoolean("tableView"));
		assertEquals("daily", json.getString("agg_type"));
		assertEquals("day", json.getString("timeSpan"));
		assertEquals(6, json.getInt("timeUnitsNumber"));
		assertEquals("now", json.getString("timeSpanEnding"));
		assertTrue(Math.abs(json.getLong("to_time") - now) <= 2);
		// The post sees this removal: the next JSON has a single meas entry.
		items.remove(0);
		post.setAggType("monthly");
		post.setTimeSpan("year");
		post.setTimeUnitsNumber(1);
		json = post.toJSON();
		assertFalse(json.getBoolean("multiMeas"));
		assertEquals(1, json.getJSONArray("meas").length());
		assertEquals("monthly", json.getString("agg_type"));
		assertEquals("year", json.getString("timeSpan"));
		assertEquals(1, json.getInt("timeUnitsNumber"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void parseModulesAndReportDefinition() throws Exception {
		// Each key under data becomes a Module of that name, in order, holding the reports of its
		// array, and an empty array gives an empty module.
		Result r = JSONParser.parseModulesData(new JSONObject("{'success':true,'data':{'Power':[{'name':'b',"
				+ "'title':'B','moduleName':'Power','multiSite':true,'renderType':'PIE'},{'name':'a'}],'Empty':[]}}"));
		List<Module> modules = (List<Module>) r.getData();
		assertEquals("Power", modules.get(0).getModuleName());
		assertEquals("Empty", modules.get(1).getModuleName());
		assertTrue(modules.get(1).isEmpty());
		Report b = modules.get(0).get(0);
		assertEquals("Power", b.getModuleName());
		assertTrue(b.isMultiSite());
		assertEquals("PIE", b.getRenderType());
		// a report names its module itself; the key it is listed under does not fill it in
		assertNull(modules.get(0).get(1).getModuleName());
		assertFalse(modules.get(0).get(1).isMultiSite());

		// Only the first element of data is read, since the second element's caption never
		// appears. A MAXIMUM value type gives name "temp_Maximum", an average value type leaves
		// the bare defName, and items without a defName get a null name.
		r = JSONParser.parseReportDef(new JSONObject("{'success':true,'data':[{'reportItem':["
				+ "{'label':'Hi','presentationSourceDef':{'neSet':'site','networkElement':'sensor','valueType':'MAXIMUM','defName':'temp'}},"
				+ "{'presentationSourceDef':{'valueType':'average','defName':'temp'}},"
				+ "{'presentationSourceDef':{'valueType':'MINIMUM'}},{}],"
				+ "'reportViewRender':{'renderType':'BAR','caption':'C','XAxisLabel':'X','YAxisLabel':'Y'}},"
				+ "{'reportViewRender':{'caption':'second'}}]}"));
		ReportDefinition def = (ReportDefinition) r.getData();
		assertEquals("C", def.getCaption());
		assertEquals("BAR", def.getRenderType());
		assertEquals("X", def.getxLabel());
		assertEquals("Y", def.getyLabel());
		List<ReportItem> items = def.getReportItems();
		assertEquals(4, items.size());
		assertEquals("temp_Maximum", items.get(0).getName());
		assertEquals("sensor", items.get(0).getSource());
		assertEquals("site", items.get(0).getNeSet());
		assertEquals("Hi", items.get(0).getLabel());
		assertEquals("temp", items.get(1).getName());
		assertNull(items.get(2).getName());
		assertNull(items.get(3).getName());
		// An empty first element still gives a definition, with a null caption and no items.
		def = (ReportDefinition) JSONParser.parseReportDef(new JSONObject("{'success':true,'data':[{}]}")).getData();
		assertNull(def.getCaption());
		assertTrue(def.getReportItems().isEmpty());
		try {
			JSONParser.parseReportDef(new JSONObject("{'success':true,'data':[]}"));
			fail();
		} catch (JSONException e) {
			// a definition needs its first element
		}
		try {
			JSONParser.parseModulesData(new JSONObject("{'success':true,'data':{'Power':{}}}"));
			fail();
		} catch (JSONException e) {
			// a module lists its reports in an array
		}
	}
}
