/*
 * Lists the favorite network elements held by the Preferences singleton and opens a tree or an
 * event list for the one the user taps. The adapter is built once in onActivityCreated; onResume
 * passes the current favorites to that adapter and switches between the list and the error text.
 * Delete-all asks for confirmation, clears both favorites collections in place, and invalidates
 * the menu so that onPrepareOptionsMenu can disable the item.
 */
package com.valvito.optima.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.valvito.optima.R;
import com.valvito.optima.adapters.FavoritesArrayAdapter;
import com.valvito.optima.beans.NeData;
import com.valvito.optima.beans.Preferences;

import java.util.ArrayList;

public class FavoritesFragment extends SherlockListFragment implements AdapterView.OnItemClickListener {

	/**
	 * Text shown by showError whenever there are no favorites.
	 */
	public static final String ERROR_MESSAGE = "No Favorites Available";
	private Preferences preferences;
	private FavoritesArrayAdapter mAdapter;

	private ListView mListView;
	private TextView mLoading;
	private ProgressBar mSpinner;
	private TextView mErrorMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		preferences = Preferences.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.generic_listview, container, false);
		mListView = (ListView) view.findViewById(android.R.id.list);
		mSpinner = (ProgressBar) view.findViewById(R.id.loadingSpinner);
		mLoading = (TextView) view.findViewById(R.id.loadingMessage);
		mErrorMessage = (TextView) view.findViewById(R.id.error_message1);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getSherlockActivity() != null) {
			Activity activity = getSherlockActivity();
			activity.setTitle("Favorites");
			ArrayList<NeData> list = preferences.getFavorites();

			// With no favorites, no adapter or click listener is set, so onResume and
			// onPrepareOptionsMenu skip their adapter work.
			if (list == null || list.isEmpty()) {
				showError(ERROR_MESSAGE);
			} else {
				mAdapter = new FavoritesArrayAdapter(activity, list, this);
				mListView.setAdapter(mAdapter);
				mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				mListView.setOnItemClickListener(this);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.favorites, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.favorites_delete_all:
			showAlert();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		NeData neData = mAdapter.getItem(position);
		String category = neData.getCategory();
		// WSystem, Region and Site entries open NETreeFragment; every other category opens
		// EventsListFragment. Both receive the entry under "mParentNeData".
		if (category.equals("WSystem") || category.equals("Region") || category.equals("Site")) {
			Fragment newFragment = new NETreeFragment();
			Bundle args = new Bundle();
			args.putSerializable("mParentNeData", neData);
			newFragment.setArguments(args);
			// The tag is the class name plus the entry's pkID, for example "NETreeFragment-42" for
			// an id of 42.
			replaceFragment(newFragment, newFragment.getClass().getSimpleName() + "-" + neData.getPkID());
		} else {
			Fragment newFragment = new EventsListFragment();
			Bundle args = new Bundle();
			args.putSerializable("mParentNeData", neData);
			newFragment.setArguments(args);
			replaceFragment(newFragment, newFragment.getClass().getSimpleName() + "-" + neData.getPkID());
		}
	}
	
	/**
	 * Adding the transaction to the back stack under the same tag lets Back return to this list.
	 */
	public void replaceFragment(Fragment newFragment, String tag) {
		FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, newFragment, tag);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(tag);
		ft.commit();
	}

	public void startLoading() {
		mListView.setVisibility(View.INVISIBLE);
		mLoading.setVisibility(View.VISIBLE);
		mSpinner.setVisibility(View.VISIBLE);
		mErrorMessage.setVisibility(View.GONE);
	}

	public void doneLoading() {
		mListView.setVisibility(View.VISIBLE);
		mLoading.setVisibility(View.GONE);
		mSpinner.setVisibility(View.GONE);
		mErrorMessage.setVisibility(View.GONE);
	}

	/**
	 * Hides the list and the spinner and shows the message in their place.
	 */
	public void showError(String message) {
		mListView.setVisibility(View.INVISIBLE);
		mErrorMessage.setText(message);
		mErrorMessage.setVisibility(View.VISIBLE);
		mLoading.setVisibility(View.GONE);
		mSpinner.setVisibility(View.GONE);
	}

	public void showAlert() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getSherlockActivity());
		alertDialogBuilder.setTitle("Delete All Favorites");
		alertDialogBuilder.setMessage("Do you want to delete all your favorites?");
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Only the Yes button clears the favorites; No and the back key just dismiss the
				// dialog.
				deleteAllFavorites();
			}
		});
		alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	public void deleteAllFavorites() {
		// Both collections are cleared in place and only if they exist; the adapter is then told
		// to redraw.
		if (preferences.getFavorites() != null) preferences.getFavorites().clear();
		if (preferences.getFavoritesId() != null) preferences.getFavoritesId().clear();
		if (mAdapter != null) mAdapter.notifyDataSetChanged();
		showError(ERROR_MESSAGE);
		// Makes onPrepareOptionsMenu run again so the delete-all item reflects the now empty
		// adapter.
		getSherlockActivity().invalidateOptionsMenu(); // update the
														// "delete all" menu
														// on the ActionBar
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Fetched again so that changes made on other screens appear when the user returns.
		preferences = Preferences.getInstance();
		// When the first load found no favorites, the adapter is still null and this whole step is
		// skipped.
		if(mAdapter != null){
			if (preferences.getFavorites() != null && !preferences.getFavorites().isEmpty()) {
				doneLoading();
				mAdapter.setValues(preferences.getFavorites());
			} else showError(ERROR_MESSAGE);
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Item 0 is enabled only when the adapter holds at least one favorite. With no adapter,
		// the item keeps its inflated state.
		if (mAdapter != null) {
			if (mAdapter.getValues() != null && !mAdapter.getValues().isEmpty()){
				menu.getItem(0).setEnabled(true);
			}else{
				menu.getItem(0).setEnabled(false);
			}
		}
		super.onPrepareOptionsMenu(menu);
	}
}
