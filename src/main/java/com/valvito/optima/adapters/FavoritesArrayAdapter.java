/*
 * Lists favorite network elements, each row showing name, category and a star icon. Tapping the
 * star opens a yes/no dialog; yes removes the element from the shared Preferences favorites and
 * then calls notifyDataSetChanged. Count, items and rows all come from the adapter's own values
 * field, and whenever a change is announced while that list is empty, the fragment is told to show
 * its error message.
 */
package com.valvito.optima.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvito.optima.R;
import com.valvito.optima.beans.NeData;
import com.valvito.optima.beans.Preferences;
import com.valvito.optima.fragments.FavoritesFragment;
import com.valvito.optima.util.Util;

import java.util.List;

public class FavoritesArrayAdapter extends ArrayAdapter<NeData> {

	private Context context;
	private List<NeData> values;
	private Preferences preferences;
	private FavoritesFragment favoritesFragment;

	public FavoritesArrayAdapter(Context context, List<NeData> values,
			FavoritesFragment favoritesFragment) {
		super(context, R.layout.favorites_icons_list, values);
		this.context = context;
		this.values = values;
		// The shared instance is used, so removals made here change the favorites that other code
		// reads.
		this.preferences = Preferences.getInstance();
		this.favoritesFragment = favoritesFragment;
	}

	public List<NeData> getValues() {
		return values;
	}

	/**
	 * Only this field is replaced; getCount and getItem read it. The rows are then rebuilt through
	 * the overridden notifyDataSetChanged.
	 */
	public void setValues(List<NeData> values) {
		this.values = values;
		this.notifyDataSetChanged();
	}

	/**
	 * Overridden so count and items follow the values field, which setValues can swap out.
	 */
	@Override
	public int getCount() {
		return values.size();
	}

	@Override
	public NeData getItem(int position) {
		return values.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final NeData neData = values.get(position);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.favorites_icons_list, parent, false);
		}

		TextView favoritesNeName = (TextView) convertView.findViewById(R.id.favorites_ne_name);
		TextView favoritesNeCategory = (TextView) convertView.findViewById(R.id.favorites_ne_category);
		ImageView icon = (ImageView) convertView.findViewById(R.id.favorites_icon);

		favoritesNeName.setText(neData.getName());
		favoritesNeCategory.setText(neData.getCategory());

		favoritesNeCategory.setSelected(true);
		favoritesNeName.setSelected(true);

		icon.setImageResource(R.drawable.ic_action_star_10_yellow);

		icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showAlertSingle(neData);

			}
		});

		Util.d(this, neData.toString());

		return convertView;
	}

	protected void removeFromFavorites(NeData neData) {

		// getFavorites and getFavoritesId are treated as parallel lists: the id's index is used to
		// remove the entry at that same place from both. An id not in the list, or a null id list,
		// leaves both unchanged.
		if (preferences.getFavoritesId() != null
				&& preferences.getFavoritesId().contains(neData.getPkID())) {
			int index = preferences.getFavoritesId().indexOf(neData.getPkID());
			preferences.getFavorites().remove(index);
			preferences.getFavoritesId().remove(index);
		}

	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

		// Runs after the base notify, so the rows are refreshed before the error message is shown
		// for an empty list.
		if (values.isEmpty()) {
			favoritesFragment.showError(FavoritesFragment.ERROR_MESSAGE);
		}

	}

	public void showAlertSingle(final NeData neData) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				context);
		alertDialogBuilder.setMessage("Remove favorite item?");
		// Cancelable lets the back key dismiss the dialog without removing anything.
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						removeFromFavorites(neData);
						// Refreshes the rows and, if values is now empty, shows the fragment's
						// error.
						notifyDataSetChanged();
					}
				});
		alertDialogBuilder.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}

}
