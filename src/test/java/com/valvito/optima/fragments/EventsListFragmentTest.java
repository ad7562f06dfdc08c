/*
 * Drives EventsListFragment in the main activity against the test server's events for ne 1001,
 * checking rows by their event ids. Filters are kept in Preferences and take effect when a menu
 * item reloads page 1. filter sets them all and returns the reloaded adapter, and tests compare
 * adapters through waitNewRows to know a reload has landed. Further tests cover the time and
 * category dialogs, also after the activity is recreated, the action mode across pause and resume,
 * actions on selected rows, and pull and timer refreshes.
 */
package com.valvito.optima.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valvito.optima.OptimaTestCase;
import com.valvito.optima.R;
import com.valvito.optima.adapters.EventsListArrayAdapter;
import com.valvito.optima.beans.NeData;
import com.valvito.optima.beans.Preferences;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.Test;

/** The rules the events list rests on: page count, filter codes, dialogs, actions, refreshes. */
public class EventsListFragmentTest extends OptimaTestCase {

	/** Opens HAR-Router-1's events as NETreeFragment does. */
	private EventsListFragment open() throws Exception {
		// Only pkID and name are set on the NeData; the fragment is passed to show under tag "E"
		// and taken back from shown() once waitShown sees that tag.
		openMain();
		NeData ne = new NeData();
		ne.setPkID(1001);
		ne.setName("HAR-Router-1");
		show(new EventsListFragment(), "E", ne, null);
		waitShown("E");
		return (EventsListFragment) shown();
	}

	private String total() {
		// The total reads "/" plus the page count, e.g. "/3".
		return text(shown().getView(), R.id.events_list_total_pages);
	}

	/**
	 * Sets the filters (severities from "CMmWI", statuses from "PAX"), then taps the filter menu
	 * item menuItem, which flips its own setting and reloads page 1.
	 */
	private Adapter filter(String sev, String stat, int menuItem) throws Exception {
		Preferences p = Preferences.getInstance();
		p.setEvent_IsCriticalEnabled(sev.contains("C"));
		p.setEvent_IsMajorEnabled(sev.contains("M"));
		p.setEvent_IsMinorEnabled(sev.contains("m"));
		p.setEvent_IsWarningEnabled(sev.contains("W"));
		p.setEvent_IsInfoEnabled(sev.contains("I"));
		p.setEvent_IsPendingEnabled(stat.contains("P"));
		p.setEvent_IsAcknowledgedEnabled(stat.contains("A"));
		p.setEvent_IsClearEnabled(stat.contains("X"));
		// The old adapter is kept so waitNewRows can tell when the reload has replaced it.
		Adapter old = rows();
		chooseMenu(menuItem);
		return waitNewRows(old);
	}

	@Test
	public void pageCountAndFilterCodes() throws Exception {
		// 14 events at 5 per page give 3 pages.
		Preferences.getInstance().setEventsPerPage(5);
		EventsListFragment f = open();
		View right = f.getView().findViewById(R.id.events_list_right_page_button);
		assertEquals("/3", total());

		// The tapped item flips its own setting, so "C" with no status plus a tap on clear asks
		// for critical cleared events. That is only 506, one page, so the right button hides and
		// the clear item shows checked.
		assertEquals("506", ids(filter("C", "", R.id.events_list_status_filter_clear)));
		assertEquals("/1", total());
		assertEquals(View.GONE, right.getVisibility());
		assertTrue(menu().findItem(R.id.events_list_status_filter_clear).isChecked());
		assertFalse(menu().findItem(R.id.events_list_severity_filter_major).isChecked());
		// Likewise: major or minor acknowledged, then warning or info pending.
		assertEquals("503 507 513", ids(filter("Mm", "", R.id.events_list_status_filter_acknowledge)));
		assertEquals("504 505 514", ids(filter("WI", "", R.id.events_list_status_filter_pending)));
		// none chosen sends no filter at all
		filter("", "P", R.id.events_list_status_filter_pending);
		// Tapping pending turns off the only chosen status, leaving both filters empty.
		assertEquals(14, ((EventsListArrayAdapter) rows()).getValues().getTotalCount());
		assertEquals("/3", total());
		// 10 events at 5 per page make exactly 2 pages
		filter("CMmWI", "PA", R.id.events_list_severity_filter_info);
		// Tapping info turns it off again, so four severities with pending and acknowledged match
		// 10 events, and the right button shows.
		assertEquals("/2", total());
		assertEquals(View.VISIBLE, right.getVisibility());
		// Acknowledged info events match none: the list is empty, still one page, and the
		// empty-list text shows.
		assertEquals(0, filter("I", "", R.id.events_list_status_filter_acknowledge).getCount());
		assertEquals("/1", total());
		assertNotNull(findText("No Events To Display"));
	}

	/**
	 * Opens the picker from the field, sets it to c's date, and confirms, which writes the date
	 * into the field.
	 */
	private void pickDate(View field, String tag, Calendar c) {
		field.performClick();
		idle();
		((DatePickerDialog) dialog(tag).getDialog()).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	static String mdy(Calendar c) {
		// Calendar months start at 0, hence the +1, and nothing is zero-padded: MONTH 0 with
		// DAY_OF_MONTH 7 gives "1/7/" plus the year.
		return (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH) + "/" + c.get(Calendar.YEAR);
	}

	@Test
	public void timeIntervalDialog() throws Exception {
		open();
		Adapter a = rows();
		chooseMenu(R.id.events_list_filter_time);
		View v = dialog("EventTimelineDialog").getView();
		// Most recent plus OK reloads with the first five events, 501 to 505, and dismisses the
		// dialog.
		v.findViewById(R.id.event_timeline_radio_most_recent).performClick();
		v.findViewById(R.id.event_timeline_button_ok).performClick();
		a = waitNewRows(a);
		assertEquals("501 502 503 504 505", ids(a));
		assertNull(dialog("EventTimelineDialog"));

		chooseMenu(R.id.events_list_filter_time);
		v = dialog("EventTimelineDialog").getView();
		// On reopening, the last chosen option is still checked.
		assertEquals(R.id.event_timeline_radio_most_recent,
				((RadioGroup) v.findViewById(R.id.event_timeline_radiogroup)).getCheckedRadioButtonId());
		v.findViewById(R.id.event_timeline_radio_custom).performClick();
		EditText from = (EditText) v.findViewById(R.id.event_timeline_custom_from);
		EditText to = (EditText) v.findViewById(R.id.event_timeline_custom_to);
		// OK with custom chosen but no dates sets an error on each field and keeps the dialog open
		// without reloading, so the adapter stays the same.
		v.findViewById(R.id.event_timeline_button_ok).performClick();
		idle();
		assertEquals("Please select the start date", String.valueOf(from.getError()));
		assertEquals("Please select the end date", String.valueOf(to.getError()));
		assertTrue(dialog("EventTimelineDialog").getDialog().isShowing());
		assertEquals(a, rows());

		// 10 to 3 days ago holds only 510 (4 days old) of the shown events, at any time of day
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -10);
		pickDate(from, "DatePicker", c);
		assertEquals(mdy(c), from.getText().toString());
		c.add(Calendar.DAY_OF_MONTH, 7);
		// The to picker opens under a different tag from the from picker.
		pickDate(to, "Pick To Date", c);
		assertEquals(mdy(c), to.getText().toString());
		v.findViewById(R.id.event_timeline_button_ok).performClick();
		a = waitNewRows(a);
		assertEquals("510", ids(a));
	}

	@Test
	public void timeIntervalDialogReachesTheListAfterRecreation() throws Exception {
		open();
		chooseMenu(R.id.events_list_filter_time);
		// Recreating while the dialog is open checks that the restored dialog still reloads the
		// restored list. main is read again from the controller because the old activity is gone.
		controller.recreate();
		main = controller.get();
		waitShown("E");
		Adapter a = rows();
		View v = dialog("EventTimelineDialog").getView();
		v.findViewById(R.id.event_timeline_radio_most_recent).performClick();
		v.findViewById(R.id.event_timeline_button_ok).performClick();
		assertEquals("501 502 503 504 505", ids(waitNewRows(a)));
	}

	/** The check box of the category row named name in the open dialog. */
	private CheckBox category(String name) {
		// The check box sits in the row two parents above the TextView that shows the category's
		// name.
		View r = (View) find(dialog("EventAppCategoriesDialog").getView(), TextView.class, name).getParent().getParent();
		return (CheckBox) r.findViewById(R.id.app_category_checkbox);
	}

	private void openCategories() throws Exception {
		chooseMenu(R.id.events_list_app_categories);
		// Waits until the dialog's list has an adapter, then runs the main looper 100 ms further
		// before rows are read.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ListView) dialog("EventAppCategoriesDialog").getView().findViewById(android.R.id.list))
						.getAdapter() != null;
			}
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Test
	public void appCategoriesDialog() throws Exception {
		open();
		Adapter a = rows();
		openCategories();
		// No category is chosen at first.
		assertFalse(category("Network").isChecked() || category("Power").isChecked() || category("Environment").isChecked() || category("Security").isChecked());
		category("Power").performClick();
		category("Security").performClick();
		dialog("EventAppCategoriesDialog").getView().findViewById(R.id.event_app_categories_button_ok).performClick();
		a = waitNewRows(a);
		// Power and Security give 503 508 512 513. The dialog keeps both on reopening, and
		// unticking Power leaves 508 and 513.
		assertEquals("503 508 512 513", ids(a));

		openCategories();
		assertTrue(category("Power").isChecked() && category("Security").isChecked());
		assertFalse(category("Network").isChecked());
		category("Power").performClick();
		dialog("EventAppCategoriesDialog").getView().findViewById(R.id.event_app_categories_button_ok).performClick();
		a = waitNewRows(a);
		assertEquals("508 513", ids(a));
	}

	@Test
	public void selectionSurvivesPauseAndActionsSkipDoneEvents() throws Exception {
		open();
		Adapter a = rows();
		long acked = server.getEvent(503).getLong("ackTime");
		// Row 3 is picked twice and ends unselected, so two rows remain and the action mode reads
		// "2".
		select(1, 2, 3, 3);
		assertEquals("2", actionMode());
		// Pausing ends the action mode; resuming reloads and brings it back with the same
		// selection.
		controller.pause();
		idle();
		assertNull(actionMode());
		controller.resume();
		a = waitNewRows(a);
		assertEquals("2", actionMode());
		// no timer refresh while rows are selected
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		// The real sleep gives any reload started off the main thread time to land; the adapter
		// must still be the same object.
		Thread.sleep(1000);
		idle();
		assertSame(a, rows());

		// 503 is already acknowledged by operator: only 502 is sent
		findText("Acknowledge").performClick();
		a = waitNewRows(a);
		// Only 502 gets admin's acknowledgement. 503 keeps operator and its first ackTime, and the
		// action mode ends after the reload.
		assertEquals("admin", server.getEvent(502).getJSONObject("ackBy").getString("modifierName"));
		assertEquals("operator", server.getEvent(503).getJSONObject("ackBy").getString("modifierName"));
		assertEquals(acked, server.getEvent(503).getLong("ackTime"));
		assertNull(actionMode());

		// Rows 2 and 3 are now 503 and 504; once cleared they leave the list, and nine events
		// remain.
		select(2, 3);
		findText("Clear").performClick();
		a = waitNewRows(a);
		assertEquals("Cleared", server.getEvent(503).getString("userStatus"));
		assertEquals("Cleared", server.getEvent(504).getString("userStatus"));
		assertEquals("501 502 505 507 508 510 512 513 514", ids(a));
	}

	@Test
	public void selectionMadeDuringTimerRefreshIsKept() throws Exception {
		open();
		Adapter a = rows();
		// the timer's reload still waits for the server when two rows are selected
		synchronized (server) {
			// The lock on server is held while the 60 seconds pass and the rows are picked. The
			// action mode must still count 2 after the delayed reload lands.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
			select(1, 2);
		}
		waitNewRows(a);
		assertEquals("2", actionMode());
	}

	@Test
	public void pullAndTimerRefresh() throws Exception {
		Preferences.getInstance().setEventsPerPage(5);
		EventsListFragment f = open();
		Adapter a = rows();
		View v = f.getView();
		EditText page = (EditText) v.findViewById(R.id.events_list_page_number);
		// 501 is cleared on the server directly; after 60 seconds the timer reloads page 1 without
		// it, and 507 moves into the first five.
		eventAction("501", "clr");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		a = waitNewRows(a);
		assertEquals("502 503 504 505 507", ids(a));

		// On page 2 the timer brings no reload: after 502 is cleared and 120 seconds pass, the
		// adapter is unchanged and the page field stays enabled.
		v.findViewById(R.id.events_list_right_page_button).performClick();
		a = waitNewRows(a);
		eventAction("502", "clr");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
		assertTrue(page.isEnabled());
		assertEquals(a, rows());

		// A pull reloads from page 1, which now lacks both 501 and 502.
		pull();
		a = waitNewRows(a);
		assertEquals("1", page.getText().toString());
		assertEquals("503 504 505 507 508", ids(a));
	}
}
