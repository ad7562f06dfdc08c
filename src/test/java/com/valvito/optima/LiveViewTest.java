/*
 * Robolectric tests of the live view screen, reached from the Harbor Site level of the network
 * tree through the options menu. The UI tests walk the same path: openHarborSite, then the menu
 * item, then waitForText until the tab pager shows the server's first group. From there they check
 * how categories, groups and items are laid out, how each level's adapter replaces its pages
 * through setData, and how the refresh timer behaves. They also check the Retry and Go Back dialog
 * shown on a failed update. The last two tests drive LiveViewItem.setRenderedValue and
 * JSONParser.parseLiveData directly, with no screen.
 */
package com.valvito.optima;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.valvito.optima.adapters.LiveViewGroupFragmentAdapter;
import com.valvito.optima.adapters.LiveViewItemArrayAdapter;
import com.valvito.optima.adapters.LiveViewTabFragmentAdapter;
import com.valvito.optima.beans.LiveViewCategory;
import com.valvito.optima.beans.LiveViewGroup;
import com.valvito.optima.beans.LiveViewItem;
import com.valvito.optima.beans.Preferences;
import com.valvito.optima.beans.Result;
import com.valvito.optima.connection.JSONParser;
import com.valvito.optima.fragments.LiveViewTabPagerFragment;
import com.valvito.optima.fragments.NETreeFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class LiveViewTest extends OptimaTestCase {

	/**
	 * Opens the main screen and walks the tree three levels down to the site, returning only once
	 * the router row is listed, so the site's menu is ready for the live view item.
	 */
	private void openHarborSite() throws Exception {
		openMain();
		tap("North Network", "East Region", "Harbor Site");
		waitForRow("HAR-Router-1");
	}

	private void waitForText(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Requiring the shown fragment to be the tab pager keeps text still on the tree
				// screen underneath from meeting the condition too early.
				return shown() instanceof LiveViewTabPagerFragment && texts(shown().getView()).contains(text);
			}
		});
	}

	/**
	 * The dialog is returned so that callers can compare two failures by identity and answer it.
	 */
	private AlertDialog waitForConnectionError() throws Exception {
		AlertDialog d = waitForAlert();
		assertEquals("Connection Error", shadowOf(d).getTitle());
		assertEquals("Go Back", d.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals("Retry", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		return d;
	}

	@Test
	public void leavingTheLiveViewStopsItsRefreshUntilItIsBack() throws Exception {
		openHarborSite();
		chooseMenu(R.id.menu_link_to_live_view);
		waitForText("Site status");
		drawer(0);
		// The query map is compared by identity, not by content, so an equal repeated request
		// would still count as a new one.
		Map<String, String> last = server.getLastQuery();
		tick();
		// The same query object after a tick means no request went out while the drawer's screen
		// covered the live view.
		assertSame(last, server.getLastQuery());
		// Popping the back stack brings the live view back; its refresh must then send a new
		// query.
		main.getSupportFragmentManager().popBackStack();
		waitForText("Site status");
		tick();
		assertNotSame(last, server.getLastQuery());
	}

	@Test
	public void liveViewShowsCategoriesGroupsAndItems() throws Exception {
		openHarborSite();
		chooseMenu(R.id.menu_link_to_live_view);
		waitForText("Site status");
		assertEquals("Harbor Site - LiveView", main.getTitle().toString());
		List<String> shown = texts(shown().getView());
		// The first two texts are the tab titles, one per category, in the server's order.
		assertEquals(Arrays.asList("Status", "Environment"), shown.subList(0, 2));
		// first group of the first tab: its items and the item of its set, as the server rendered them
		ListView alarms = find(shown().getView(), ListView.class, "Site status");
		assertEquals(Arrays.asList("Site status", "Critical", "Active alarms", "14 active", "Front Door", "Critical"),
				texts(alarms));
		// The first row's icon is checked by colour against the red info drawable, since the row
		// shows a critical state.
		assertTrue(sameColour(((BitmapDrawable) ((ImageView) alarms.getChildAt(0).findViewById(R.id.liveview_icon))
				.getDrawable()).getBitmap(), R.drawable.ic_action_info_red));
		// the second tab pages through two groups; a measure carries text and percentage
		assertTrue(shown.containsAll(Arrays.asList("Climate", "Load", "Temperature", "Battery", "CPU", "Memory")));
		ArrayList<View> tab = new ArrayList<View>();
		shown().getView().findViewsWithText(tab, "Environment", View.FIND_VIEWS_WITH_TEXT);
		// The tab is switched by clicking its title view, and idle lets the pager finish settling
		// before its current item is read.
		tab.get(0).performClick();
		idle();
		ViewPager tabs = (ViewPager) shown().getView().findViewById(R.id.liveview_tab_jazzy_pager);
		assertEquals(1, tabs.getCurrentItem());
		// The group pager is reached three parents up from the list holding CPU, so this depends
		// on how a group page nests its list.
		ViewPager groups = (ViewPager) find(shown().getView(), ListView.class, "CPU").getParent().getParent().getParent();
		assertEquals(2, groups.getAdapter().getCount());
		groups.setCurrentItem(1);
		idle();
		// Page 1 of the group pager is the second group of the Environment tab.
		assertEquals("Load", groups.getAdapter().getPageTitle(groups.getCurrentItem()));
		ListView load = find(shown().getView(), ListView.class, "CPU");
		LiveViewItem cpu = (LiveViewItem) load.getAdapter().getItem(0);
		assertEquals(cpu.getText(), texts(load).get(1));
		// The percentage is the shown text without '%', rounded: for example "37.6%" gives 38.
		assertEquals(Math.round(Double.parseDouble(cpu.getText().replace("%", ""))), cpu.getPercentage());
	}

	/** One category of these groups, as the server's live data gives it. */
	@SuppressWarnings("unchecked")
	private static List<LiveViewCategory> live(String groups) throws Exception {
		// Wraps the given groups in one successful category, so each test builds only the part it
		// replaces; org.json accepts the single quotes.
		return (List<LiveViewCategory>) JSONParser.parseLiveData(new JSONObject("{'success':true,'data':[{'liveViewGroup':[" + groups + "]}]}")).getData();
	}

	@Test
	public void newDataReplacesShownPages() throws Exception {
		openHarborSite();
		chooseMenu(R.id.menu_link_to_live_view);
		waitForText("Site status");
		ViewPager tabs = (ViewPager) shown().getView().findViewById(R.id.liveview_tab_jazzy_pager);
		((LiveViewTabFragmentAdapter) tabs.getAdapter()).setData(live("{'title':'Fresh'}"));
		waitForText("Fresh");
		assertFalse(texts(shown().getView()).contains("Site status"));
		// Each level is swapped in turn, tabs first, then the group pager found again under the
		// new page, then the list of items.
		ViewPager groups = (ViewPager) find(shown().getView(), ListView.class, null).getParent().getParent().getParent();
		((LiveViewGroupFragmentAdapter) groups.getAdapter()).setData(live("{'title':'Other'}").get(0).getLiveViewGroupList());
		waitForText("Other");
		ListView items = find(shown().getView(), ListView.class, null);
		((LiveViewItemArrayAdapter) items.getAdapter()).setData(live("{'liveViewItem':[{'liveViewRender':{'label':'A'}},"
				+ "{'liveViewRender':{'label':'B'}}]}").get(0).getLiveViewGroupList().get(0).getLiveViewItemList());
		waitForText("B");
	}

	@Test
	public void connectionErrorOffersRetryAndGoBack() throws Exception {
		openHarborSite();
		String token = Preferences.getInstance().getAuthToken();
		// An expired token makes the live data request fail; the real token is put back before
		// Retry, so the retry succeeds.
		Preferences.getInstance().setAuthToken("expired");
		chooseMenu(R.id.menu_link_to_live_view);
		AlertDialog first = waitForConnectionError();
		Preferences.getInstance().setAuthToken(token);
		answer(AlertDialog.BUTTON_NEGATIVE);
		waitForText("Site status");
		// the refresh timer fails the same way; Go Back leaves for the tree level it came from
		Preferences.getInstance().setAuthToken("expired");
		// Advancing the main looper by one refresh interval fires the timer, and with the expired
		// token again it must fail the same way.
		shadowOf(Looper.getMainLooper()).idleFor(Preferences.getInstance().getRefreshTimeInterval(), TimeUnit.MILLISECONDS);
		AlertDialog second = waitForConnectionError();
		assertNotSame(first, second);
		// the failed update stops the timer, so no other alert stacks up while this one waits
		tick();
		// After a further tick the dialog shown is still the second one, so no third alert was
		// created.
		assertSame(second, dialog());
		Preferences.getInstance().setAuthToken(token);
		// Go Back, with a valid token, ends on the tree fragment titled with the site it came
		// from.
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(shown() instanceof NETreeFragment);
		assertEquals("Harbor Site", main.getTitle().toString());
	}

	@Test
	public void renderedValueSetsColourTextAndPercentage() {
		LiveViewItem item = new LiveViewItem();
		// A full rendered value: the code #FF3030 maps to the name red, the text keeps its inner
		// colon and space, and percentage=75 gives 75.
		item.setRenderedValue("color:#FF3030,text:Up: 3 links,percentage=75");
		assertEquals("red", item.getColor());
		assertEquals("Up: 3 links", item.getText());
		assertEquals(75, item.getPercentage());
		// a code outside the table and a plain name are kept as given; unnamed fields keep their value
		item.setRenderedValue("color:#123456");
		assertEquals("#123456", item.getColor());
		// The empty entry, the unknown name foo and percentage with no sign all leave the earlier
		// values as they were.
		item.setRenderedValue("color:green,,foo:bar,percentage");
		assertEquals("green", item.getColor());
		assertEquals("Up: 3 links", item.getText());
		assertEquals(75, item.getPercentage());
		// each name has its own sign: ':' for color and text, '=' for percentage, and ':' is read first
		item.setRenderedValue("percentage:10,color=blue, text:x,text:a=b");
		assertEquals(75, item.getPercentage());
		assertEquals("green", item.getColor());
		// The text is everything after the first ':', so a later '=' stays in the value; the last
		// text entry wins over the one before it.
		assertEquals("a=b", item.getText());
		try {
			// Entries are applied left to right with no rollback: text is already late when 75%
			// fails to parse as a number.
			item.setRenderedValue("text:late,percentage=75%");
			fail();
		} catch (NumberFormatException e) {
			assertEquals("late", item.getText());
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void parseLiveDataReadsCategoriesGroupsSetsAndItems() throws Exception {
		// One category holds one group with one set of one item plus an empty set, and two items
		// of its own; a second category is empty.
		Result r = JSONParser.parseLiveData(new JSONObject("{'success':true,'data':[{'title':'T','liveViewGroup':["
				+ "{'title':'G','liveViewSet':[{'liveViewItem':[{'liveViewRender':{'label':'S'}}]},{}],"
				+ "'liveViewItem':[{'label':'ignored','liveViewRender':{'label':'I','renderType':'TEXT'},"
				+ "'renderedValue':'text:on'},{}]}]},{}]}"));
		List<LiveViewCategory> categories = (List<LiveViewCategory>) r.getData();
		assertEquals(2, categories.size());
		assertNull(categories.get(1).getTitle());
		assertTrue(categories.get(1).getLiveViewGroupList().isEmpty());
		LiveViewGroup group = categories.get(0).getLiveViewGroupList().get(0);
		assertEquals("G", group.getTitle());
		List<LiveViewItem> items = group.getLiveViewItemList();
		// The group's own two items come first and the set's item is appended after them; the
		// empty set adds nothing.
		assertEquals(3, items.size());
		// The label is taken from liveViewRender, not from the item's own label field.
		assertEquals("I", items.get(0).getLabel());
		assertEquals("TEXT", items.get(0).getRenderType());
		assertEquals("on", items.get(0).getText());
		assertNull(items.get(1).getLabel());
		assertEquals("S", items.get(2).getLabel());
		// a failure keeps its message and no data; "success" is required, and a success needs the array
		r = JSONParser.parseLiveData(new JSONObject("{'success':false,'message':'Unknown NE 7','data':[{}]}"));
		assertFalse(r.isSuccess());
		assertEquals("Unknown NE 7", r.getMessage());
		assertNull(r.getData());
		// A missing success flag and a data object in place of an array both throw JSONException.
		for (String bad : new String[] { "{'data':[]}", "{'success':true,'data':{}}" }) {
			try {
				JSONParser.parseLiveData(new JSONObject(bad));
				fail(bad);
			} catch (JSONException e) {
				// expected
			}
		}
	}
}
