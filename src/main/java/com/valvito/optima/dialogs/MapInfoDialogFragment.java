/*
 * Shows a dialog with no title that lists the strings in Constants.MAP_INFO_DIALOG_LIST_ITEMS,
 * with an icon on the first two rows. Tapping a row passes the row's string and the stored NeData
 * to the MapInfoDialogListener and closes the dialog. The NeData travels in the arguments and the
 * listener is the target fragment, so onCreateView can read both back after recreation;
 * setRetainInstance also keeps the instance itself. Like the other dialogs, the show overrides
 * catch IllegalStateException, and one of them retries with a commit that allows state loss.
 */
package com.valvito.optima.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.valvito.optima.R;
import com.valvito.optima.beans.NeData;
import com.valvito.optima.fragments.GMapFragment;
import com.valvito.optima.util.Constants;

import java.util.Arrays;

public class MapInfoDialogFragment extends SherlockDialogFragment implements AdapterView.OnItemClickListener {

	private MapInfoDialogListener mListener;
	private ListView mListView;
	private MapInfoDialogArrayAdapter mAdapter;
	private NeData neData;
	
	/**
	 * The NeData goes into the arguments and the GMapFragment becomes the target fragment, so
	 * both can be read back after recreation.
	 */
	public static MapInfoDialogFragment newInstance(GMapFragment gMapFragment,NeData neData) {
		MapInfoDialogFragment f = new MapInfoDialogFragment();
		// These direct assignments serve only a fresh instance; onCreateView replaces them from
		// the target fragment and the arguments whenever they are present.
		f.mListener=gMapFragment;
		f.neData=neData;
		Bundle b = new Bundle();
		b.putSerializable("neData", neData);
		f.setTargetFragment(gMapFragment, 0);
		f.setArguments(b);
		return f;
	}

	public MapInfoDialogFragment() {
	}
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Keeps this instance across activity recreation so its fields stay set, and
		// STYLE_NO_TITLE removes the dialog title area.
		setRetainInstance(true);
		setStyle(STYLE_NO_TITLE, 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without arguments, as when the no-arg constructor is used alone, the fields keep
		// whatever they already hold.
		if(getArguments()!=null){
			if(getTargetFragment()!=null){
				mListener = (MapInfoDialogListener) getTargetFragment();
			}
			if(getArguments().containsKey("neData")){
				neData = (NeData) getArguments().getSerializable("neData");
			}
		}
		View v = inflater.inflate(R.layout.maps_info_dialog, container, false);
		mListView = (ListView) v.findViewById(android.R.id.list);
		// The adapter is rebuilt on each view creation from the constant list, so the rows always
		// come from that array in its order.
		mAdapter = new MapInfoDialogArrayAdapter(getSherlockActivity());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		return v;
	}

	@Override
	public int show(FragmentTransaction transaction, String tag) {
		Integer x=null;
		try{
			x = super.show(transaction, tag);
		}
		catch(IllegalStateException e){
			System.out.println("Exception Caught!!!!");
			x = show(getFragmentManager().beginTransaction(), tag, true);
		}
		return x;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// A null manager shows nothing, and an IllegalStateException is printed and swallowed.
		if(manager!=null){
			try{
				super.show(manager, tag);
			}
			catch(IllegalStateException e){
				System.out.println("Caught!!!!");
			}
		}
	}

	public int show(FragmentTransaction transaction, String tag, boolean allowStateLoss) {
        transaction.add(this, tag);
        return allowStateLoss ? transaction.commitAllowingStateLoss() : transaction.commit();
    }
	

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItem(position) is the tapped row's string from the constant list, sent along with the
		// NeData that came with this dialog.
		mListener.selectedOption(mAdapter.getItem(position),neData);
		dismiss();
	}
	
	/**
	 * Static, so it holds no reference to the dialog; it keeps the context only so it can get a
	 * LayoutInflater.
	 */
	private static class MapInfoDialogArrayAdapter extends ArrayAdapter<String>{
		private Context context;
		public MapInfoDialogArrayAdapter(Context context) {
			super(context, R.layout.generic_icons_list, Arrays.asList(Constants.MAP_INFO_DIALOG_LIST_ITEMS));
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			String value = getItem(position);
			View rowView = convertView;
			// A recycled convertView is reused, so each row element below is set again rather than
			// left at its layout default.
			if(rowView == null) {
				rowView = inflater.inflate(R.layout.generic_icons_list, parent, false);
			}

			// Only the first line and the left icon are used, so the second line and the right
			// icon are hidden on every row.
			rowView.findViewById(R.id.generic_secondLine).setVisibility(View.GONE);
			rowView.findViewById(R.id.generic_right_icon).setVisibility(View.GONE);
			TextView firstLine = (TextView) rowView.findViewById(R.id.generic_firstLine);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.generic_icon);

			firstLine.setText(value);
			// The single-argument setTextSize uses scaled pixels, so 30 follows the user's
			// font-size setting.
			firstLine.setTextSize(30);
			
			// The icon is chosen by matching the first two array entries; rows for any other entry
			// get no icon set here.
			if(value.equals(Constants.MAP_INFO_DIALOG_LIST_ITEMS[0])){
				imageView.setBackgroundResource(R.drawable.ic_action_navigate_blue);
			}
			else if(value.equals(Constants.MAP_INFO_DIALOG_LIST_ITEMS[1])){
				imageView.setBackgroundResource(R.drawable.ic_action_signal_red);
			}

			return rowView;
		}
	}
	/**
	 * The target fragment must implement this interface, because onCreateView casts it to this
	 * type.
	 */
	public interface MapInfoDialogListener{
		public void selectedOption(String selection,NeData neData);
	}
}
