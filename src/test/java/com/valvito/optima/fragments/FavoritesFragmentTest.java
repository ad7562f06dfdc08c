/*
 * Robolectric tests of the favourites screen. Each test seeds the shared Preferences singleton
 * with favourite NEs, opens the main activity, switches to the third drawer entry and checks the
 * names listed there. The first test copies real levels from the test server through
 * OptimaServerImpl before the activity starts. It then follows a site into its tree level and a
 * router into its events, removes one favourite through the star's confirm dialog, and finally
 * clears them all. The second test checks that favourites replaced in Preferences while the
 * activity is paused are listed after it resumes.
 */
package com.valvito.optima.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.valvito.optima.OptimaTestCase;
import com.valvito.optima.R;
import com.valvito.optima.beans.NeData;
import com.valvito.optima.beans.Preferences;
import com.valvito.optima.connection.OptimaServerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FavoritesFragmentTest extends OptimaTestCase {

	@SuppressWarnings("unchecked")
	@Test
	public void storedFavouritesOpenAndAreRemoved() throws Exception {
		logIn();
		OptimaServerImpl impl = new OptimaServerImpl(RuntimeEnvironment.getApplication());
		// Takes only the first NE of level "10" (Harbor Site, as the names assert shows) and then
		// every NE of level "100", giving three favourites in that order. The casts rely on
		// getData() holding a List of NeData.
		ArrayList<NeData> favorites = new ArrayList<NeData>(((List<NeData>) impl.getData("10").getData()).subList(0, 1));
		favorites.addAll((List<NeData>) impl.getData("100").getData());
		impl.closeConnection();
		Preferences.getInstance().setFavorites(favorites);
		// The ids must line up with the favourites list, because removing the third row later is
		// expected to drop 1002 from the ids as well.
		Preferences.getInstance().setFavoritesId(new ArrayList<Integer>(Arrays.asList(100, 1001, 1002)));

		startMain();
		waitShown("NE TREE");
		// Drawer index 2 opens the favourites screen, which is shown under the tag "FAVORITES".
		drawer(2);
		waitShown("FAVORITES");
		assertEquals("Favorites", main.getTitle());
		assertEquals("Harbor Site,HAR-Router-1,HAR-Switch-1", names());
		assertEquals("Router", text(row(1), R.id.favorites_ne_category));

		// A site opens its own tree level, tagged with its pkID 100, while tapping a router
		// further down opens its events directly.
		tap("Harbor Site");
		waitShown("NETreeFragment-100");
		assertEquals("HAR-Router-1,HAR-Switch-1", names());
		main.getSupportFragmentManager().popBackStack();
		waitShown("FAVORITES");
		tap("HAR-Router-1");
		assertEquals("EventsListFragment-1001", shown().getTag());
		main.getSupportFragmentManager().popBackStack();
		waitShown("FAVORITES");

		// the star asks, then removes that one
		row(2).findViewById(R.id.favorites_icon).performClick();
		assertEquals("Remove favorite item?", shadowOf(dialog()).getMessage().toString());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Harbor Site,HAR-Router-1", names());
		assertEquals(Arrays.asList(100, 1001), Preferences.getInstance().getFavoritesId());

		chooseMenu(R.id.favorites_delete_all);
		assertEquals("Delete All Favorites", dialogTitle());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(Preferences.getInstance().getFavorites().isEmpty());
		assertTrue(Preferences.getInstance().getFavoritesId().isEmpty());
		TextView error = (TextView) shown().getView().findViewById(R.id.error_message1);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals("No Favorites Available", error.getText().toString());
		assertFalse(menu().findItem(R.id.favorites_delete_all).isEnabled());
	}

	@Test
	public void favouritesReplacedWhileAwayAreShown() throws Exception {
		ArrayList<NeData> favorites = new ArrayList<NeData>();
		for (int i = 1; i <= 3; i++) {
			NeData ne = new NeData();
			ne.setName("NE" + i);
			ne.setCategory("Router");
			favorites.add(ne);
		}
		// Only the first two of the three NEs are stored before the screen opens, so NE3 can
		// appear only by way of the pause and resume path.
		Preferences.getInstance().setFavorites(new ArrayList<NeData>(favorites.subList(0, 2)));
		openMain();
		drawer(2);
		waitShown("FAVORITES");
		assertEquals("NE1,NE2", names());
		// the stored list is replaced by a longer one while the screen is away
		controller.pause();
		Preferences.getInstance().setFavorites(favorites);
		controller.resume();
		idle();
		// The third row appears only if the fragment reads Preferences again on resume rather than
		// keeping the list it built first.
		assertEquals("NE1,NE2,NE3", names());
		assertEquals("NE3", text(row(2), R.id.favorites_ne_name));
	}
}
