/*
 * Tests app pieces outside their usual navigation. Two pager fragments are placed in the main
 * activity and their module pages are pulled to refresh, two dialog fragments are shown and
 * closed, and the favorites table helper runs on an in-memory database. Each UI test goes through
 * open, which calls logIn and startMain. When given a fragment, open adds it under the tag "piece"
 * so later checks can find it; the database test needs neither.
 */
package com.valvito.optima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valvito.optima.db.TableFavorites;
import com.valvito.optima.dialogs.AlertDialogFragment;
import com.valvito.optima.dialogs.LocationSettingsDialogFragment;
import com.valvito.optima.fragments.ModsPagerFragment;
import com.valvito.optima.fragments.TestTabPagerFragment;

import java.util.concurrent.Callable;

import org.junit.Test;

public class UnopenedPiecesTest extends OptimaTestCase {

	/**
	 * With null, the activity is only started, which is all the dialog test needs. Otherwise the
	 * fragment replaces the current one under tag "piece", and idle() runs pending main-thread
	 * work so its views exist before the caller looks them up.
	 */
	private void open(Fragment fragment) throws Exception {
		logIn();
		startMain();
		if (fragment != null) {
			main.replaceFragment(fragment, "piece", false);
			idle();
		}
	}

	/** Pulls down the list of the pager's current page and waits until its refresh has ended. */
	private void pullToRefresh(ViewPager pager) throws Exception {
		// The current page's fragment is reached through the adapter, and its view must already
		// exist or findViewById cannot be reached.
		Fragment page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
		ListView list = (ListView) page.getView().findViewById(android.R.id.list);
		// Every module page must hold ten reports, the last being the page title plus "-Report-9",
		// e.g. "Modules-2-Report-9" on page 2.
		assertEquals(10, list.getAdapter().getCount());
		assertEquals(pager.getAdapter().getPageTitle(pager.getCurrentItem()) + "-Report-9", list.getAdapter().getItem(9));
		// Dragging the list down by its own height is what starts the refresh. The attacher must
		// report refreshing right away, and waitFor then polls until it reports done.
		drag(list, list.getHeight());
		final uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher attacher = main.getPullToRefreshAttacher();
		assertTrue(attacher.isRefreshing());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !attacher.isRefreshing();
			}
		});
	}

	@Test
	public void modsPagerShowsModulePagesThatPullToRefresh() throws Exception {
		open(new ModsPagerFragment());
		ViewPager pager = (ViewPager) main.findViewById(R.id.generic_jazzy_pager);
		// Pages are titled by index, so three pages end with "Modules-2".
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("Modules-2", pager.getAdapter().getPageTitle(2));
		pullToRefresh(pager);
	}

	@Test
	public void testTabPagerShowsTabsOfModulePages() throws Exception {
		open(new TestTabPagerFragment());
		ViewPager pager = (ViewPager) main.findViewById(R.id.test_tab_jazzy_pager);
		// The indicator's first child holds one view per tab, four of them here.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.test_tab_page_indicator)).getChildAt(0);
		assertEquals(4, tabs.getChildCount());
		// The tab text is upper-cased before comparing, so the check holds whether or not the
		// indicator shows capitals.
		assertEquals("MODULES-3", ((TextView) tabs.getChildAt(3)).getText().toString().toUpperCase());
		// After idle() runs the click, tapping the third tab must move the pager to index 2, and
		// that page is the one then pulled.
		tabs.getChildAt(2).performClick();
		idle();
		assertEquals(2, pager.getCurrentItem());
		pullToRefresh(pager);
	}

	@Test
	public void locationSettingsDialogShowsTextAndCloses() throws Exception {
		open(null);
		// Shown under tag "loc" so dialog("loc") finds it; after closing, that lookup must give
		// null.
		LocationSettingsDialogFragment.newInstance("Turn on location", "Location", true).show(main.getSupportFragmentManager(), "loc");
		idle();
		Dialog dialog = dialog("loc").getDialog();
		TextView text = (TextView) dialog.findViewById(R.id.text_dialog);
		assertEquals("Turn on location", text.getText().toString());
		// Only the horizontal gravity bits are compared: this text is left-aligned, while the
		// alert's is centred.
		assertEquals(Gravity.LEFT, text.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.close_dialog).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertNull(dialog("loc"));
	}

	@Test
	public void alertDialogClosesAndPopsTheBackStackOnlyWhenAsked() throws Exception {
		open(new ModsPagerFragment());
		// The back stack depth is recorded after "piece" was added. The first close must leave it
		// unchanged and the second must drop it by one.
		int entries = main.getSupportFragmentManager().getBackStackEntryCount();
		AlertDialogFragment.newInstance("Something happened", "Alert").show(main.getSupportFragmentManager(), "alert");
		idle();
		Dialog dialog = dialog("alert").getDialog();
		TextView text = (TextView) dialog.findViewById(R.id.text_dialog);
		assertEquals("Something happened", text.getText().toString());
		assertEquals(Gravity.CENTER_HORIZONTAL, text.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		dialog.findViewById(R.id.close_dialog).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals(entries, main.getSupportFragmentManager().getBackStackEntryCount());
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("piece"));

		// Shown again with the extra arguments false and true, closing now pops one back stack
		// entry, and the "piece" fragment goes with it.
		AlertDialogFragment.newInstance("Something happened", "Alert", false, true).show(main.getSupportFragmentManager(), "alert");
		idle();
		dialog("alert").getDialog().findViewById(R.id.close_dialog).performClick();
		idle();
		assertEquals(entries - 1, main.getSupportFragmentManager().getBackStackEntryCount());
		assertNull(main.getSupportFragmentManager().findFragmentByTag("piece"));
	}

	@Test
	public void tableFavoritesCreatesAndUpgradesItsTable() {
		// SQLiteDatabase.create(null) gives an in-memory database, so each run starts with no
		// tables.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		TableFavorites.onCreate(db);
		db.insertOrThrow(TableFavorites.TABLE_NAME, null, favorite("1001", "HAR-Router-1"));
		Cursor c = db.query(TableFavorites.TABLE_NAME, null, null, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("HAR-Router-1", c.getString(c.getColumnIndexOrThrow(TableFavorites.COLUMN_NAME)));
		// favorite puts 2 into every count column, so the critical alarm count reads back 2.
		assertEquals(2, c.getInt(c.getColumnIndexOrThrow(TableFavorites.COLUMN_ALARMS_CRITICAL)));
		assertEquals(13, c.getColumnCount());
		c.close();
		// After upgrading from 1 to 2 the table is empty, yet the next insert must still succeed,
		// so the table is there again and takes the same columns.
		TableFavorites.onUpgrade(db, 1, 2);
		assertEquals(0, db.query(TableFavorites.TABLE_NAME, null, null, null, null, null, null).getCount());
		db.insertOrThrow(TableFavorites.TABLE_NAME, null, favorite("1002", "HAR-Switch-1"));
		db.close();
	}

	/**
	 * Builds one row: id and name as given, category "Router", and 2 for each of the five alarm
	 * counts and the child count.
	 */
	private static ContentValues favorite(String id, String name) {
		ContentValues values = new ContentValues();
		values.put(TableFavorites.COLUMN_ID, id);
		values.put(TableFavorites.COLUMN_NAME, name);
		values.put(TableFavorites.COLUMN_CATEGORY, "Router");
		for (String column : new String[] { TableFavorites.COLUMN_ALARMS_CRITICAL, TableFavorites.COLUMN_ALARMS_MAJOR,
				TableFavorites.COLUMN_ALARMS_MINOR, TableFavorites.COLUMN_ALARMS_WARNING, TableFavorites.COLUMN_ALARMS_INFO,
				TableFavorites.COLUMN_CHILDREN_COUNT }) {
			values.put(column, 2);
		}
		return values;
	}
}
