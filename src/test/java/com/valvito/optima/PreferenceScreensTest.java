/*
 * Checks the three preference screens reached from the profile. Each click or list choice must
 * change the shared Preferences instance and be written to the cache file by the time the screen
 * pauses. A screen rebuilt from the stored copy must show the same values again. The second test
 * checks what a fresh Preferences shows, and that the connection-timeout choice sets both
 * timeouts. The helpers find a preference's row by its key in the screen's list and choose a list
 * entry by its visible text in the dialog it opens.
 */
package com.valvito.optima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.valvito.optima.beans.NeData;
import com.valvito.optima.beans.Preferences;

public class PreferenceScreensTest extends OptimaTestCase {

	@Test
	public void eachSettingChangesPreferencesAndIsKept() throws Exception {
		// Setting Preferences.setInstance happens only at the end, so all three screens edit this
		// same object.
		Preferences prefs = Preferences.getInstance();
		// One favorite and its id give the delete-favorites action something to empty.
		prefs.setFavorites(new ArrayList<NeData>(Arrays.asList(new NeData())));
		prefs.setFavoritesId(new ArrayList<Integer>(Arrays.asList(1001)));

		ActivityController<MyProfileOptimaInfoActivity> info = Robolectric.buildActivity(MyProfileOptimaInfoActivity.class).setup();
		assertEquals("localhost:" + server.getPort(), info.get().findPreference("optima_host").getSummary());
		// Choosing the "2 minutes" entry must store 120000 ms, 2 × 60 × 1000, as the refresh
		// interval.
		choose(info.get(), "auto_update", "2 minutes");
		click(info.get(), "delete_favorites");
		// Confirms the dialog that the delete_favorites row opens.
		answer(DialogInterface.BUTTON_POSITIVE);
		// Pausing before the checks lets the screen save its changes, which are read back from the
		// file further down.
		info.pause();
		assertEquals(120000, (int) prefs.getRefreshTimeInterval());
		assertTrue(prefs.getFavorites().isEmpty() && prefs.getFavoritesId().isEmpty());

		ActivityController<MyProfileNeTreePrefActivity> tree = Robolectric.buildActivity(MyProfileNeTreePrefActivity.class).setup();
		// The "Highest Criticality" entry is stored as checked item 2.
		choose(tree.get(), "ne_tree_sorting", "Highest Criticality");
		// Each checkbox click flips its default true to false, while major is left untouched to
		// show that only clicked boxes change.
		click(tree.get(), "critical");
		click(tree.get(), "ne_tree_total_alarms_count");
		tree.pause();
		assertEquals(2, prefs.getNeTreeSortingCheckedItem());
		assertFalse(prefs.getNe_tree_IsCriticalEnabled());
		assertFalse(prefs.getNe_tree_IsTotalAlarmsEnabled());
		assertTrue(prefs.getNe_tree_IsMajorEnabled());

		ActivityController<MyProfileEventViewPrefActivity> events = Robolectric.buildActivity(MyProfileEventViewPrefActivity.class).setup();
		choose(events.get(), "events_per_page", "20");
		// events_major goes from true to false, and cleared, the one event filter that starts
		// unchecked, goes to true.
		click(events.get(), "events_major");
		click(events.get(), "cleared");
		events.pause();
		assertEquals(20, (int) prefs.getEventsPerPage());
		assertFalse(prefs.getEvent_IsMajorEnabled());
		assertTrue(prefs.getEvent_IsClearEnabled());

		// Read after the last screen pauses, so the file must hold the changes made on all three
		// screens.
		Preferences stored = stored(events.get());
		assertEquals(120000, (int) stored.getRefreshTimeInterval());
		assertTrue(stored.getFavoritesId().isEmpty());
		assertEquals(2, stored.getNeTreeSortingCheckedItem());
		assertFalse(stored.getNe_tree_IsTotalAlarmsEnabled());
		assertEquals(20, (int) stored.getEventsPerPage());
		assertTrue(stored.getEvent_IsClearEnabled());

		// Making the stored copy current checks that each screen takes its initial values from
		// Preferences.
		Preferences.setInstance(stored);
		PreferenceActivity again = Robolectric.buildActivity(MyProfileOptimaInfoActivity.class).setup().get();
		// The 2-minute interval comes back as list value "1", not as its millisecond count.
		assertEquals("1", ((ListPreference) again.findPreference("auto_update")).getValue());
		again = Robolectric.buildActivity(MyProfileNeTreePrefActivity.class).setup().get();
		assertEquals("2", ((ListPreference) again.findPreference("ne_tree_sorting")).getValue());
		assertFalse(((CheckBoxPreference) again.findPreference("critical")).isChecked());
		again = Robolectric.buildActivity(MyProfileEventViewPrefActivity.class).setup().get();
		assertEquals("20", ((ListPreference) again.findPreference("events_per_page")).getValue());
		assertFalse(((CheckBoxPreference) again.findPreference("events_major")).isChecked());
		assertTrue(((CheckBoxPreference) again.findPreference("cleared")).isChecked());
	}

	@Test
	public void freshPreferencesShowDefaultsAndTimeoutSetsBoth() throws Exception {
		// The base class installs a fresh Preferences before each test, so these are the untouched
		// defaults.
		PreferenceActivity events = Robolectric.buildActivity(MyProfileEventViewPrefActivity.class).setup().get();
		assertEquals("50", ((ListPreference) events.findPreference("events_per_page")).getValue());
		for (String key : new String[] { "events_critical", "events_major", "events_minor", "events_warning", "events_info", "pending", "acknowledged", "cleared" }) {
			// The key serves as the failure message, and every event filter except cleared starts
			// checked.
			assertEquals(key, !key.equals("cleared"), ((CheckBoxPreference) events.findPreference(key)).isChecked());
		}
		PreferenceActivity tree = Robolectric.buildActivity(MyProfileNeTreePrefActivity.class).setup().get();
		assertEquals("A to Z", ((ListPreference) tree.findPreference("ne_tree_sorting")).getEntry());
		for (String key : new String[] { "ne_tree_total_alarms_count", "critical", "major", "minor", "warning", "info" }) {
			assertTrue(key, ((CheckBoxPreference) tree.findPreference(key)).isChecked());
		}
		Preferences prefs = Preferences.getInstance();
		PreferenceActivity info = Robolectric.buildActivity(MyProfileOptimaInfoActivity.class).setup().get();
		assertEquals("1 minute", ((ListPreference) info.findPreference("auto_update")).getEntry());
		// The list shows "5 minutes" while the socket timeout holds 300000 ms, 5 × 60 × 1000.
		assertEquals("5 minutes", ((ListPreference) info.findPreference("connection_timeout")).getEntry());
		assertEquals(300000, (int) prefs.getSocketTimeout());

		// One choice sets both the connection and the socket timeout: 30 minutes gives 30 × 60000
		// = 1800000 ms.
		choose(info, "connection_timeout", "30 minutes");
		assertEquals(1800000, (int) prefs.getConnectionTimeout());
		assertEquals(1800000, (int) prefs.getSocketTimeout());
	}

	/**
	 * Walks the adapter for the Preference with this key. Because click passes the position
	 * straight to the ListView, this relies on the list having no header rows. A missing key fails
	 * with the key as its message.
	 */
	private static int position(PreferenceActivity a, String key) {
		ListAdapter adapter = a.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
				return i;
			}
		}
		throw new AssertionError(key);
	}

	/**
	 * For a checkbox the click toggles it, and for a list preference it opens the choice dialog.
	 */
	static void click(PreferenceActivity a, String key) {
		click(a.getListView(), position(a, key));
	}

	/**
	 * Opens the list preference, finds the entry text among its entries and clicks that index in
	 * the latest dialog's list.
	 */
	static void choose(PreferenceActivity a, String key, String entry) {
		click(a, key);
		int i = Arrays.asList(((ListPreference) a.findPreference(key)).getEntries()).indexOf(entry);
		click(dialog().getListView(), i);
	}
}
