/*
 * Robolectric tests of the NE tree screen, run against the test server that OptimaTestCase
 * provides. They cover tree levels, alarm badges and status colours, pull to refresh and the
 * refresh timer, and the favourite stars. They also cover the child level's sort, severity filter
 * and link menu items, and the parsing of alarm counts by JSONParser.parseNeData. Several tests
 * hold the monitor of the shared server object, which per their comments keeps a download waiting,
 * so that a second user action lands while the first is still in flight. The latch from
 * holdTasks() is then counted down to let the held work go on. Tree levels are found by fragment
 * tags of the form NETreeFragment-<pkID>.
 */
package com.valvito.optima.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valvito.optima.LoginActivity_;
import com.valvito.optima.OptimaTestCase;
import com.valvito.optima.R;
import com.valvito.optima.beans.Alarms;
import com.valvito.optima.beans.NeData;
import com.valvito.optima.beans.Preferences;
import com.valvito.optima.beans.Result;
import com.valvito.optima.connection.JSONParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;

public class NETreeFragmentTest extends OptimaTestCase {

	/**
	 * Polls through waitFor until the total-alarm badge of the row at position reads exactly
	 * count, because a refresh does not change the row at once. The badge is compared as text, so
	 * values such as "10k+" work the same way.
	 */
	private void waitBadge(final int position, final String count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return count.equals(text(row(position), R.id.ne_tree_total_alarms));
			}
		});
	}

	@Test
	public void treeShowsLevelsCountsAndRefreshes() throws Exception {
		openMain();
		assertEquals("NE Tree", main.getTitle());
		assertEquals("North Network,South Network", names());
		assertEquals("Regions: 2", text(row(0), R.id.ne_tree_secondLine));
		assertEquals("17", text(row(0), R.id.ne_tree_total_alarms));
		// The icon's tag names its colour. South Network starts red, then turns orange and finally
		// green as its alarms are cleared below.
		assertEquals("red", row(1).findViewById(R.id.ne_tree_icon).getTag());

		// long press: a name that fits its row is not shown again (Robolectric's text layout never ellipsizes)
		ListView lv = list();
		assertFalse(lv.getOnItemLongClickListener().onItemLongClick(lv, row(1), 2, 0));
		assertNull(dialog());

		// pull to refresh, then the timer, each show what the server counts now
		eventAction("551", "clr");
		// Clearing event 551 on the server does not change the row by itself; the badge keeps its
		// old 2 until a pull fetches the new count of 1.
		assertEquals("2", text(row(1), R.id.ne_tree_total_alarms));
		pull();
		waitBadge(1, "1");
		assertEquals("orange", row(1).findViewById(R.id.ne_tree_icon).getTag());
		eventAction("552", "clr");
		// Advancing the main looper by exactly the interval stored in Preferences fires the
		// refresh timer once. That refresh picks up the second clear, so the badge goes from 1 to
		// 0 and the icon turns green.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Preferences.getInstance().getRefreshTimeInterval()));
		waitBadge(1, "0");
		assertEquals("green", row(1).findViewById(R.id.ne_tree_icon).getTag());

		// a system opens its regions, with their counts per severity
		tap(0);
		waitShown("NETreeFragment-1");
		assertEquals("North Network", main.getTitle());
		assertEquals("East Region,West Region", names());
		// A region's second line lists its five severity counts, and 2+4+4+3+2 = 15 matches its
		// badge.
		assertEquals("Critical: 2, Major: 4, Minor: 4, Warning: 3, Info: 2", text(row(0), R.id.ne_tree_secondLine));
		assertEquals("15", text(row(0), R.id.ne_tree_total_alarms));

		// the star adds and removes a favourite
		View star = row(1).findViewById(R.id.ne_tree_icon);
		star.performClick();
		// The star stores West Region's pkID 11 and the NeData itself in Preferences, and the
		// second tap empties the id list again.
		assertEquals(Arrays.asList(11), Preferences.getInstance().getFavoritesId());
		assertEquals("West Region", Preferences.getInstance().getFavorites().get(0).getName());
		assertTrue(star.isSelected());
		star.performClick();
		assertTrue(Preferences.getInstance().getFavoritesId().isEmpty());
		assertFalse(star.isSelected());

		// region > site > an NE that is no container opens its events
		tap(0);
		waitShown("NETreeFragment-10");
		assertEquals("Harbor Site,Riverside Site", names());
		tap(0);
		waitShown("NETreeFragment-100");
		assertEquals("HAR-Router-1,HAR-Switch-1", names());
		tap(0);
		// HAR-Router-1 (pkID 1001) is not a container, so tapping it opens EventsListFragment
		// tagged with its id instead of another tree level.
		assertTrue(shown() instanceof EventsListFragment);
		assertEquals("EventsListFragment-1001", shown().getTag());
	}

	@Test
	public void childMenuFiltersSortsAndLinks() throws Exception {
		openMain();
		// The top level has no options menu; the sort, filter and link items exist only on a child
		// level.
		assertEquals(0, menu().size());
		tap(0);
		waitShown("NETreeFragment-1");
		// Choosing a sort reloads the level, which is why the test waits for its tag again. The
		// choice is also stored, with Z-A kept as item 1.
		chooseMenu(R.id.menu_preferences_list_sorting_z_a);
		waitShown("NETreeFragment-1");
		assertEquals("West Region,East Region", names());
		assertEquals(1, Preferences.getInstance().getNeTreeSortingCheckedItem());
		// Turning warning and then info off leaves only East Region. Critical stays checked, and
		// so does the Z-A sort chosen before.
		chooseMenu(R.id.menu_preferences_severity_filter_warning);
		chooseMenu(R.id.menu_preferences_severity_filter_info);
		waitShown("NETreeFragment-1");
		assertEquals("East Region", names());
		Menu menu = menu();
		assertFalse(menu.findItem(R.id.menu_preferences_severity_filter_info).isChecked());
		assertTrue(menu.findItem(R.id.menu_preferences_severity_filter_critical).isChecked());
		assertTrue(menu.findItem(R.id.menu_preferences_list_sorting_z_a).isChecked());
		// a system or region links to its events and map only
		assertFalse(menu.findItem(R.id.menu_link_to_live_view).isVisible());
		assertFalse(menu.findItem(R.id.menu_link_to_report_view).isVisible());
		assertTrue(menu.findItem(R.id.menu_link_to_map_view).isVisible());

		tap("East Region");
		waitShown("NETreeFragment-10");
		// The Z-A order stored earlier carries over to the next level, so Riverside Site comes
		// before Harbor Site.
		assertEquals("Riverside Site,Harbor Site", names());
		tap("Harbor Site");
		waitShown("NETreeFragment-100");
		// The three arrays are parallel: the link item, the fragment class it must open and the
		// tag it is shown under. Only the event and live views carry the site's pkID 100 in their
		// tag.
		int[] links = { R.id.menu_link_to_event_view, R.id.menu_link_to_live_view, R.id.menu_link_to_map_view, R.id.menu_link_to_report_view };
		Class<?>[] opened = { EventsListFragment.class, LiveViewTabPagerFragment.class, GMapFragment.class, MultiFragmentReports.class };
		String[] tags = { "EventsListFragment-100", "LiveViewTabPagerFragment-100", "GMapFragment", "MultiFragmentReports" };
		for (int i = 0; i < links.length; i++) {
			assertTrue(menu().findItem(links[i]).isVisible());
			chooseMenu(links[i]);
			assertEquals(opened[i], shown().getClass());
			assertEquals(tags[i], shown().getTag());
			// Every view except the last is popped to get back to the site. The reports view stays
			// open so that its pager can be checked after the loop.
			if (i < links.length - 1) {
				main.getSupportFragmentManager().popBackStack();
				waitShown("NETreeFragment-100");
			}
		}
		// the reports load their modules
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ViewPager) main.findViewById(R.id.generic_jazzy_pager)).getAdapter() != null;
			}
		});
	}

	/**
	 * Wraps the given comma-separated NE objects in a successful envelope,
	 * {"success":true,"data":[...]}, and hands it to JSONParser.parseNeData. This lets a test
	 * build a level without the server.
	 */
	private static Result parse(String data) throws Exception {
		return JSONParser.parseNeData(new JSONObject("{\"success\":true,\"data\":[" + data + "]}"));
	}

	@Test
	public void parsesAlarmCountsAndStatus() throws Exception {
		@SuppressWarnings("unchecked")
		List<NeData> nes = (List<NeData>) parse("{\"name\":\"a\",\"metaDataHolder\":{\"alarm_counts\":\"2,0,1,0,5\"},\"status\":\"critical\"},"
				+ "{\"name\":\"b\",\"metaDataHolder\":{\"alarm_counts\":\"3,1\"},\"status\":\"MAJOR\"},"
				+ "{\"name\":\"c\",\"metaDataHolder\":{\"alarm_counts\":\"\"},\"status\":\"Minor\"},"
				+ "{\"name\":\"d\",\"status\":\"warning\"},{\"name\":\"e\",\"status\":\"normal\"},{\"name\":\"f\"}").getData();
		// Expected counts per NE, in critical, major, minor, warning, info order. A short list
		// such as "3,1" is padded with zeros, and an empty or missing alarm_counts gives all
		// zeros.
		int[][] counts = { { 2, 0, 1, 0, 5 }, { 3, 1, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } };
		// Status is matched regardless of case (critical, MAJOR, Minor). Both "normal" and a
		// missing status give the green indicator.
		int[] icons = { R.drawable.indicator_red, R.drawable.indicator_orange, R.drawable.indicator_yellow, R.drawable.indicator_cyan,
				R.drawable.indicator_green, R.drawable.indicator_green };
		for (int i = 0; i < counts.length; i++) {
			Alarms a = nes.get(i).getAlarms();
			assertEquals(nes.get(i).getName(), Arrays.toString(counts[i]),
					Arrays.toString(new int[] { a.getCritical(), a.getMajor(), a.getMinor(), a.getWarning(), a.getInfo() }));
			// totalAlarmsCount must equal the sum of the five counts, for example 2+0+1+0+5 = 8
			// for NE a.
			assertEquals(counts[i][0] + counts[i][1] + counts[i][2] + counts[i][3] + counts[i][4], a.totalAlarmsCount());
			assertEquals(nes.get(i).getName(), icons[i], nes.get(i).getStatusIcon());
		}
	}

	@Test
	public void filterAndFourSortOrders() throws Exception {
		// The counts are chosen so that each order differs. Charlie has 200 critical and 211
		// alarms in all, Bravo has 200 critical only, alpha has 500 major and no critical, and
		// Delta has no counts.
		Result result = parse("{\"name\":\"Charlie\",\"pkID\":3,\"metaDataHolder\":{\"category\":\"Router\",\"alarm_counts\":\"200,2,0,0,9\"}},"
				+ "{\"name\":\"Bravo\",\"pkID\":2,\"metaDataHolder\":{\"category\":\"Router\",\"alarm_counts\":\"200,0,0,0,0\"}},"
				+ "{\"name\":\"alpha\",\"pkID\":1,\"metaDataHolder\":{\"category\":\"Router\",\"alarm_counts\":\"0,500,0,0,0\"}},"
				+ "{\"name\":\"Delta\",\"pkID\":4,\"metaDataHolder\":{\"category\":\"Switch\"}}");
		NeData site = new NeData();
		site.setName("Test Site");
		site.setCategory("Site");
		site.setPkID(900);
		openMain();
		// show places a new NETreeFragment under the tag "site", passing it the made-up site
		// together with the parsed result.
		show(new NETreeFragment(), "site", site, result);
		waitShown("site");
		// The default alphabetical order is case-sensitive, so every capitalised name comes before
		// "alpha".
		assertEquals("Bravo,Charlie,Delta,alpha", names());
		int[] sorts = { R.id.menu_preferences_list_sorting_z_a, R.id.menu_preferences_list_sorting_criticality,
				R.id.menu_preferences_list_sorting_total_alarms };
		// Z-A reverses the default order. Criticality puts most critical first, and on the 200 tie
		// Charlie leads Bravo because of its 2 majors. Total alarms orders them 500, 211, 200, 0.
		String[] sorted = { "alpha,Delta,Charlie,Bravo", "Charlie,Bravo,alpha,Delta", "alpha,Charlie,Bravo,Delta" };
		for (int i = 0; i < sorts.length; i++) {
			chooseMenu(sorts[i]);
			waitShown("site");
			assertEquals(sorted[i], names());
		}
		// some severities on: an NE stays when it has alarms of one of them, in the chosen order
		int[] severities = { R.id.menu_preferences_severity_filter_critical, R.id.menu_preferences_severity_filter_major,
				R.id.menu_preferences_severity_filter_minor, R.id.menu_preferences_severity_filter_warning,
				R.id.menu_preferences_severity_filter_info };
		// Each choice switches one more severity off, and the total-alarms order is kept. Turning
		// critical off drops Bravo (critical only) and Delta (no alarms). Turning major off leaves
		// only Charlie, kept by its 9 info. Once all five are off, no filter applies and every NE
		// is back.
		String[] filtered = { "alpha,Charlie", "Charlie", "Charlie", "Charlie", "alpha,Charlie,Bravo,Delta" };
		for (int i = 0; i < severities.length; i++) {
			chooseMenu(severities[i]);
			waitShown("site");
			assertEquals(filtered[i], names());
		}
		assertFalse(Preferences.getInstance().getNe_tree_IsInfoEnabled());
	}

	@Test
	public void bigCountBadgeAndRecycledSystemRows() throws Exception {
		// Big has 10500 critical alarms, which the badge shows as "10k+".
		StringBuilder data = new StringBuilder("{\"name\":\"Big\",\"pkID\":1,\"metaDataHolder\":{\"category\":\"Router\",\"alarm_counts\":\"10500,0,0,0,0\"}}");
		// Thirty more NEs with pkIDs 10 to 39; those below 25 are Routers and the rest WSystem.
		// The list therefore has to scroll, and row views get reused across the two kinds.
		for (int i = 10; i < 40; i++) {
			data.append(",{\"name\":\"N" + i + "\",\"pkID\":" + i + ",\"metaDataHolder\":{\"category\":\"" + (i < 25 ? "Router" : "WSystem") + "\"}}");
		}
		NeData site = new NeData();
		site.setName("Test Site");
		site.setCategory("Site");
		site.setPkID(900);
		openMain();
		show(new NETreeFragment(), "site", site, parse(data.toString()));
		waitShown("site");
		assertEquals("10k+", text(row(0), R.id.ne_tree_total_alarms));
		// a system's row, recycled from a router's, has no star to tap
		list().setSelection(list().getHeaderViewsCount() + 20);
		idle();
		list().setSelection(list().getHeaderViewsCount() + 30);
		idle();
		// Row 30 is N39, a WSystem. Tapping its icon must not add a favourite, so the ids, never
		// set in this test, stay null.
		row(30).findViewById(R.id.ne_tree_icon).performClick();
		assertNull(Preferences.getInstance().getFavoritesId());
	}

	@Test
	public void sessionExpiredOn401OtherFailureIsInternalException() throws Exception {
		// A token the server rejects makes the very first level load fail with 401, which shows
		// "Unauthorized" and the Session Expired dialog.
		Preferences.getInstance().setAuthToken("expired");
		startMain();
		waitShown("NE TREE");
		assertEquals("Unauthorized", text(shown().getView(), R.id.error_message1));
		assertEquals("Session Expired", dialogTitle());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertNull(Preferences.getInstance().getAuthToken());
		assertEquals(LoginActivity_.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());

		openMain();
		// The token is spoiled only after the top level has loaded, so the 401 comes from the
		// child level. There the dialog also offers Retry as its negative button.
		Preferences.getInstance().setAuthToken("expired");
		tap("North Network");
		waitShown("NETreeFragment-1");
		assertEquals("Session Expired", dialogTitle());
		assertEquals("Retry", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		// With a valid login but the server stopped, the failure is not a 401, and it is titled
		// "Internal Exception" instead.
		logIn();
		server.stop();
		startMain();
		waitForAlert();
		assertEquals("Internal Exception", dialogTitle());
	}

	@Test
	public void aFilterChosenWhileTheLevelLoadsDoesNotCrash() throws Exception {
		// A default handler collects uncaught exceptions from any thread instead of ending the
		// run, and the list must still be empty at the end.
		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			openMain();
			synchronized (server) { // the level's download waits for the server
				// The filter is chosen while the child level's download is still held, so the
				// filter change lands before the level has its data.
				tap(0);
				chooseMenu(R.id.menu_preferences_severity_filter_info);
			}
			waitShown("NETreeFragment-1");
			// The held tasks are released only after the level is shown. The old handler is
			// restored in finally so that later tests are unaffected.
			holdTasks().countDown();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
		assertEquals(new ArrayList<Throwable>(), crashes);
	}

	@Test
	public void aLevelLeftWhileLoadingStartsNoTimer() throws Exception {
		openMain();
		synchronized (server) { // the level's download still runs when the user leaves
			tap(0);
			// Drawer 0 leaves for the search screen while the child level's download is still
			// pending.
			drawer(0);
		}
		holdTasks().countDown();
		idle();
		// After a tick the last query is compared by identity. A timer started for the level that
		// was left would have sent a new query and replaced it.
		Map<String, String> last = server.getLastQuery();
		tick();
		assertSame(last, server.getLastQuery());
	}

	@Test
	public void failedUpdatesShowNoDialogAndEndTheRefresh() throws Exception {
		openMain();
		server.stop();
		// With the server down, a timer refresh fails without a dialog. A pull instead reports
		// "Internal Exception" and must still end its refreshing state.
		tick();
		assertFalse(alertShown());
		pull();
		waitForAlert();
		assertEquals("Internal Exception", dialogTitle());
		assertFalse(find(shown().getView(), PullToRefreshListView.class, null).isRefreshing());
	}

	@Test
	public void aReplacedDownloadLeavesTheNewOnesConnectionOpen() throws Exception {
		openMain();
		// With event 551 cleared, a refresh that completes shows 1 on the second row. That is how
		// the test sees that the second pull finished.
		eventAction("551", "clr");
		CountDownLatch gate = holdTasks();
		NETreeFragment tree = (NETreeFragment) shown();
		tree.onRefresh(null); // a pull, replaced before it runs by another
		tree.onRefresh(null);
		synchronized (server) { // the new download waits for the server while the old one's cancel runs
			gate.countDown();
			// The pause gives the old task's cancel time to run while the new download is still
			// blocked on the held monitor; idle then runs what the main looper has queued.
			Thread.sleep(500);
			idle();
		}
		// The badge reaching 1 with no alert shows that cancelling the first pull did not close
		// the connection the second pull uses.
		waitBadge(1, "1");
		assertFalse(alertShown());
	}
}
