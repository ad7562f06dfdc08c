/*
 * Robolectric tests of the search screen, reached through drawer entry 0. A keyword is typed into
 * the search box and submitted as an IME search action. The tests then check the listed NEs, their
 * status icons and where tapping each one leads. The second test holds the server's monitor so
 * that two searches overlap, then stops the server to check the failure message.
 */
package com.valvito.optima.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.valvito.optima.OptimaTestCase;
import com.valvito.optima.R;

import org.junit.Test;

public class SearchFragmentTest extends OptimaTestCase {

	/**
	 * Sets the text and fires IME_ACTION_SEARCH on the box, as the keyboard's search key would.
	 */
	private void search(String keyword) {
		EditText box = (EditText) shown().getView().findViewById(R.id.search_text);
		box.setText(keyword);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	@Test
	public void keywordListsMatchingNesThatOpen() throws Exception {
		openMain();
		drawer(0);
		assertTrue(shown() instanceof SearchFragment);
		assertEquals("Search", main.getTitle());

		// An empty keyword gives only an AppMsg prompt, and the test does not wait for any
		// results.
		search("");
		assertEquals("Please enter a keyword to search", appMsg());
		search("nowhere");
		waitShown("SEARCH");
		assertEquals("No NEs found", text(shown().getView(), R.id.error_message1));

		// Matching ignores case: "SITE" finds the Site names and "router" finds the Router ones.
		search("SITE");
		waitShown("SEARCH");
		assertEquals("Harbor Site,Riverside Site,Bayview Site,Delta Site", names());
		assertEquals("Site", text(row(1), R.id.search_ne_category));
		int[] icons = { R.drawable.indicator_red, R.drawable.indicator_yellow, R.drawable.indicator_cyan, R.drawable.indicator_red };
		for (int i = 0; i < icons.length; i++) {
			ImageView icon = (ImageView) row(i).findViewById(R.id.search_status_icon);
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		tap("Bayview Site");
		// A site opens a tree level tagged with its pkID, while a router opens its events.
		waitShown("NETreeFragment-110");
		assertEquals("BAY-Router-1", names());

		main.getSupportFragmentManager().popBackStack();
		waitShown("SEARCH");
		search("router");
		waitShown("SEARCH");
		assertEquals("HAR-Router-1,BAY-Router-1", names());
		tap("BAY-Router-1");
		assertTrue(shown() instanceof EventsListFragment);
		assertEquals("EventsListFragment-1101", shown().getTag());
	}

	@Test
	public void secondSearchKeepsItsConnectionAndFailureShows() throws Exception {
		openMain();
		drawer(0);
		// the first search still waits for the server when the second starts
		synchronized (server) {
			// The first search is held on the server's monitor, and the sleep gives it time to
			// start. The list must end up showing the second search's results.
			search("site");
			Thread.sleep(300);
			search("router");
		}
		waitShown("SEARCH");
		assertEquals("HAR-Router-1,BAY-Router-1", names());

		server.stop();
		search("site");
		waitShown("SEARCH");
		assertEquals("Search Failed!", text(shown().getView(), R.id.error_message1));
	}
}
