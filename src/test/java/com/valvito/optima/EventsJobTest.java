/*
 * Drives the events list and event details screens under Robolectric, reaching them by tapping
 * through the NE tree and checking rows, menus and messages against the server's stored events.
 * Each step performs an action, then calls waitNewRows with the old adapter to get the replaced
 * one before asserting. The last test also holds the server's lock and stops the server to check
 * how requests overlap with the refresh timer and how a failed call is reported.
 */
package com.valvito.optima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.EditText;

import com.valvito.optima.beans.Preferences;
import com.valvito.optima.fragments.EventsListFragment;

import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

/** Jobs 7 (events list) and 8 (event details), reached through the NE tree. */
public class EventsJobTest extends OptimaTestCase {

	/** North Network > East Region > Harbor Site > HAR-Router-1, tapped as a user does. */
	private EventsListFragment openEventsByTree() throws Exception {
		// waitShown blocks until the router's events list fragment is on screen, so the cast of
		// shown() finds it.
		openMain();
		tap("North Network", "East Region", "Harbor Site", "HAR-Router-1");
		waitShown("EventsListFragment-1001");
		return (EventsListFragment) shown();
	}

	@Test
	public void eventsListJob() throws Exception {
		// With five per page the expected ids fill pages of 5, 5 and 1, which is 11 events and so
		// "/3" total pages.
		Preferences.getInstance().setEventsPerPage(5);
		EventsListFragment f = openEventsByTree();
		View v = f.getView();
		EditText page = (EditText) v.findViewById(R.id.events_list_page_number);
		View left = v.findViewById(R.id.events_list_left_page_button);
		View right = v.findViewById(R.id.events_list_right_page_button);
		Adapter a = rows();
		assertEquals("HAR-Router-1 - Events", main.getTitle().toString());
		assertEquals("501 502 503 504 505", ids(a));
		assertEquals("/3", text(v, R.id.events_list_total_pages));
		assertEquals("Uplink ge-0/0/1 down", text(row(0), R.id.event_description));
		String details = text(row(0), R.id.event_details);
		assertEquals("Event Class: Link, Source: HAR-Router-1, Event ID: 501, Status: Pending",
				details.substring(details.indexOf("Event Class")));
		// No previous page exists on page 1, so the left button is hidden.
		assertEquals(View.GONE, left.getVisibility());

		right.performClick();
		a = waitNewRows(a);
		assertEquals("507 508 510 512 513", ids(a));
		assertEquals("2", page.getText().toString());
		// A long click jumps to the last page, page 3 with only 514, where the right button is
		// hidden; the long click on the left button returns to page 1.
		right.performLongClick();
		a = waitNewRows(a);
		assertEquals("514", ids(a));
		assertEquals(View.GONE, right.getVisibility());
		left.performLongClick();
		a = waitNewRows(a);
		assertEquals("501 502 503 504 505", ids(a));

		// An empty entry and an out-of-range one (4 of 3 pages) only show a message. After the bad
		// number the field is reset to "1", and assertSame shows the adapter was not replaced, so
		// nothing was reloaded.
		page.setText("");
		page.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals("Please enter a page number", appMsg());
		page.setText("4");
		page.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals("Please enter a valid page number", appMsg());
		assertEquals("1", page.getText().toString());
		assertSame(a, rows());
		page.setText("3");
		page.onEditorAction(EditorInfo.IME_ACTION_GO);
		a = waitNewRows(a);
		assertEquals("514", ids(a));
		left.performClick();
		a = waitNewRows(a);
		assertEquals("507 508 510 512 513", ids(a));

		// On page 2, rows 1 and 2 are events 508 and 510. Acknowledging them changes only those
		// two on the server, leaving 512 Pending, and afterwards the list is back on page 1 with
		// action mode closed.
		select(1, 2);
		assertEquals("2", actionMode());
		findText("Acknowledge").performClick();
		a = waitNewRows(a);
		for (int id : new int[] { 508, 510 }) {
			assertEquals("Acknowledged", server.getEvent(id).getString("userStatus"));
			assertEquals("admin", server.getEvent(id).getJSONObject("ackBy").getString("modifierName"));
		}
		assertEquals("Pending", server.getEvent(512).getString("userStatus"));
		assertEquals("501 502 503 504 505", ids(a));
		assertNull(actionMode());
	}

	/** Title and text of every row the details list shows. */
	private Map<String, String> details() {
		Map<String, String> m = new HashMap<String, String>();
		Adapter a = rows();
		for (int i = 0; i < a.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for each position, so rows
			// off screen are read as well.
			View r = a.getView(i, null, list());
			m.put(text(r, R.id.event_details_firstLine), text(r, R.id.event_details_secondLine));
		}
		return m;
	}

	/** Visibility of Acknowledge, Clear and Generate Ticket. */
	private String actions() {
		Menu sub = menu().getItem(0).getSubMenu();
		// Joins the three visibilities, for example "true true false" once a ticket exists.
		return sub.getItem(0).isVisible() + " " + sub.getItem(1).isVisible() + " " + sub.getItem(2).isVisible();
	}

	@Test
	public void eventDetailsJob() throws Exception {
		openEventsByTree();
		tap(1);
		waitShown("EventDetailsFragment-502");
		assertEquals("BGP peer AS65010 lost", main.getTitle().toString());
		Map<String, String> m = details();
		assertEquals("502", m.get("Event ID"));
		assertEquals("Major", m.get("Severity"));
		assertEquals("Pending", m.get("User Status"));
		assertEquals("HAR-Router-1", m.get("Source"));
		assertEquals("1", m.get("Repeat Count"));
		assertEquals(new Date(server.getEvent(502).getLong("lastReceivedTime")).toString(), m.get("Last Received"));
		// Before any action the event has no ticket and no acknowledgement, so neither row is
		// listed.
		assertFalse(m.containsKey("Trouble Ticket"));
		assertFalse(m.containsKey("Acknowledged"));
		assertEquals("true true true", actions());

		Adapter a = rows();
		// Each action below turns off its own menu item: the ticket hides Generate Ticket, the
		// acknowledge hides Acknowledge, and the clear, followed by pull, hides all three.
		chooseMenu(R.id.event_details_generate_ticket);
		a = waitNewRows(a);
		assertEquals(5001, server.getEvent(502).getInt("troubleTicketID"));
		assertEquals("5001", details().get("Trouble Ticket"));
		assertEquals("true true false", actions());

		chooseMenu(R.id.event_details_action_acknowledge);
		a = waitNewRows(a);
		assertEquals("Acknowledged", server.getEvent(502).getString("userStatus"));
		assertEquals("admin", details().get("Acknowledged By"));
		assertEquals("Event Acknowledged", appMsg());
		assertEquals("false true false", actions());

		eventAction("502", "clr");
		pull();
		waitNewRows(a);
		assertEquals("Cleared", details().get("User Status"));
		assertEquals("false false false", actions());
	}

	@Test
	public void eventDetailsRequestsAndTimer() throws Exception {
		openEventsByTree();
		tap(0);
		waitShown("EventDetailsFragment-501");
		Adapter a = rows();
		// the timer's read still waits for the server when Acknowledge is chosen
		synchronized (server) {
			// Running 60 s of main looper time fires the details timer. Its read stays blocked on
			// the server's lock while Acknowledge is chosen, and the sleeps let both requests
			// reach the server before idle() runs the queued main-thread work.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
			Thread.sleep(300);
			chooseMenu(R.id.event_details_action_acknowledge);
			Thread.sleep(300);
			idle();
		}
		waitNewRows(a);
		assertEquals("Acknowledged", server.getEvent(501).getString("userStatus"));

		// behind the search screen the details are not read again
		drawer(0);
		// The last query is kept, and after 60 s more of looper time and a one-second wait,
		// assertSame shows that no new request replaced it.
		Map<String, String> query = server.getLastQuery();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		Thread.sleep(1000);
		idle();
		assertSame(query, server.getLastQuery());

		// Popping the back stack returns to the details, where the timer may read again.
		main.getSupportFragmentManager().popBackStack();
		waitShown("EventDetailsFragment-501");
		// With the server stopped, Clear must fail; the test waits until the loading spinner is no
		// longer visible and then checks the connection error message.
		server.stop();
		chooseMenu(R.id.event_details_action_clear);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown().getView().findViewById(R.id.loadingSpinner).getVisibility() != View.VISIBLE;
			}
		});
		assertEquals("Sorry, there was problem connection to the server!", appMsg());
	}
}
