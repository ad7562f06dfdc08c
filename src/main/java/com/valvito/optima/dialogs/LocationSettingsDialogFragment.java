/*
 * Shows a message dialog with a title and one close button. The text, the title and an optional
 * left-alignment flag travel in the arguments Bundle, so they survive recreation. onCreate reads
 * them into fields, and onCreateView applies them to the inflated layout. Like the other dialogs,
 * the show overrides catch IllegalStateException, and one of them retries with a commit that
 * allows state loss.
 */
package com.valvito.optima.dialogs;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.valvito.optima.R;
import com.valvito.optima.listeners.CustomButtonOnTouchListener;

public class LocationSettingsDialogFragment extends SherlockDialogFragment {
	
	String dialog_text;
	String title;
	/**
	 * Stays false when the two-argument factory is used, because onCreate reads it only if the key
	 * is present.
	 */
	boolean leftAligned;
	
	public static LocationSettingsDialogFragment newInstance(String dialog_text, String title) {
		LocationSettingsDialogFragment f = new LocationSettingsDialogFragment();	
		Bundle args = new Bundle();
	    args.putString("dialog_text", dialog_text);
	    args.putString("title", title);
	    f.setArguments(args);
		return f;		
	}

	public static LocationSettingsDialogFragment newInstance(String dialog_text, String title, boolean leftAligned) {
		LocationSettingsDialogFragment f = new LocationSettingsDialogFragment();	
		Bundle args = new Bundle();
	    args.putString("dialog_text", dialog_text);
	    args.putString("title", title);
	    args.putBoolean("leftAligned", leftAligned);
	    f.setArguments(args);
		return f;		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialog_text = getArguments().getString("dialog_text");
		title = getArguments().getString("title");
		if (getArguments().containsKey("leftAligned"))
			leftAligned = getArguments().getBoolean("leftAligned");
		// Theme 0 keeps the default dialog frame, so the title set in onCreateView has a place to
		// appear.
		setStyle(DialogFragment.STYLE_NORMAL, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_alert, container, false);
		TextView tv = (TextView) v.findViewById(R.id.text_dialog);
		tv.setText(dialog_text);
		if (leftAligned)
			tv.setGravity(Gravity.LEFT);
		
		Button button = (Button) v.findViewById(R.id.close_dialog);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LocationSettingsDialogFragment.this.dismiss();
			}
		});
		
		/*Try to match the colour as much as possible*/
		int color = 0xff415a68;
		// DARKEN keeps, channel by channel, the darker of the filter colour and the button
		// background, which tints the default background toward that colour.
		button.getBackground().setColorFilter(color, PorterDuff.Mode.DARKEN);
		
		// For changing the text color when the button is pressed
		button.setOnTouchListener(new CustomButtonOnTouchListener());
		
		// Sets the starting text colour; the touch listener above changes it while the button is
		// pressed.
		button.setTextColor(Color.WHITE);
		
		getDialog().setTitle(title);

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
		if(manager!=null){
			try{
				super.show(manager, tag);
			}
			catch(IllegalStateException e){
				System.out.println("Caught!!!!");
			}
		}
	}

	/**
	 * Adds this dialog under tag and commits, allowing state loss when the flag is true, and
	 * returns the commit id.
	 */
	public int show(FragmentTransaction transaction, String tag, boolean allowStateLoss) {
        transaction.add(this, tag);
        return allowStateLoss ? transaction.commitAllowingStateLoss() : transaction.commit();
    }
}
