/*
 * Shows a dialog of radio buttons for choosing a time range for events, with two date fields that
 * are visible only for the custom choice. When OK is pressed, the choice goes to the target
 * fragment's EventTimelineDialogListener and is stored in Constants.sLastSelectedTimeOption.
 * setDefaultChecked reads that stored value the next time the view is built, so the same button
 * starts out checked. Tapping a date field opens a SelectDateFragment, and its callback writes the
 * picked date into the field as month/day/year text. The show overrides catch
 * IllegalStateException, and one of them retries with a commit that allows state loss.
 */
package com.valvito.optima.dialogs;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.throrinstudio.android.common.libs.validator.Form;
import com.throrinstudio.android.common.libs.validator.Validate;
import com.throrinstudio.android.common.libs.validator.validator.NotEmptyValidator;
import com.valvito.optima.R;
import com.valvito.optima.fragments.EventsListFragment;
import com.valvito.optima.listeners.EventTimelineDialogListener;
import com.valvito.optima.util.Constants;

import java.io.Serializable;

/**
 * Serializable because the inner date listeners are non-static Serializable classes: serializing
 * one also serializes its hidden reference to this dialog, and that needs this class to be
 * Serializable.
 */
public class EventTimelineDialogFragment extends SherlockDialogFragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener, Serializable{

	private static final long serialVersionUID = -8594293407449888431L;
	private EventTimelineDialogListener listener;
	private RadioGroup radioGroup;
	private EditText fromEditText;
	private EditText toEditText;
	private Button okButton;
	/**
	 * Holds one NotEmptyValidator for each date field, and only the custom choice in onClick
	 * checks it.
	 */
	private Form mForm;
	
	/**
	 * The caller is kept as the target fragment, which the fragment manager points at the live
	 * caller again when the system rebuilds this fragment without this factory.
	 */
	public static EventTimelineDialogFragment newInstance(EventsListFragment eventsListFragment) {
		EventTimelineDialogFragment fragment = new EventTimelineDialogFragment();
		
		fragment.listener = eventsListFragment;
		Bundle b = new Bundle();
		fragment.setTargetFragment(eventsListFragment, 0);
		fragment.setArguments(b);
		return fragment;
	}
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Theme 0 keeps the default dialog frame and its title area, which onCreateView fills with
		// a fixed title.
		setStyle(STYLE_NORMAL,0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Read back from the target on every view creation, because the field set in
		// newInstance does not survive recreation.
		listener = (EventTimelineDialogListener) getTargetFragment();
		
		View v = inflater.inflate(R.layout.event_timeline, container, false);
		radioGroup = (RadioGroup) v.findViewById(R.id.event_timeline_radiogroup);
		fromEditText = (EditText) v.findViewById(R.id.event_timeline_custom_from);
		toEditText = (EditText) v.findViewById(R.id.event_timeline_custom_to);
		okButton = (Button) v.findViewById(R.id.event_timeline_button_ok);
		
		// A tap opens a date picker and does not edit the field directly, so the text always comes
		// from populateFromSetDate or populateToSetDate.
		fromEditText.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				selectFromDate();
			}
			
		});
		
		toEditText.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				selectToDate();
			}
			
		});
		
		// Each validator gets the activity as context and its own error string, so an empty field
		// shows its own message.
		Validate toValidate = new Validate(toEditText);
		Validate fromValidate = new Validate(fromEditText);

		toValidate.addValidator(new NotEmptyValidator(getSherlockActivity(), R.string.event_timeline_to_date_error));
    	fromValidate.addValidator(new NotEmptyValidator(getSherlockActivity(), R.string.event_timeline_from_date_error));
    	
    	mForm = new Form();

		mForm.addValidates(toValidate);
		mForm.addValidates(fromValidate);
		
		okButton.setOnClickListener(this);
		radioGroup.setOnCheckedChangeListener(this);
		
		this.getDialog().setTitle("Select Time Interval");
		
		// Runs after the check-change listener is set, so the restored check fires
		// onCheckedChanged and shows or hides the date fields to match; the other order would
		// leave the layout's own visibility.
		setDefaultChecked();
		
		return v;
	}
	
	/**
	 * Maps the stored option back to a radio id, the reverse of onClick. If the stored value
	 * matches none of the constants, nothing is checked, and it must be non-null because equals is
	 * called on it.
	 */
	public void setDefaultChecked(){
		if(Constants.sLastSelectedTimeOption.equals(Constants.EVENT.TIMELINE.ALL_SELECTOR)){
			radioGroup.check(R.id.event_timeline_radio_all);
		}
		else if(Constants.sLastSelectedTimeOption.equals(Constants.EVENT.TIMELINE.CUSTOM)){
			radioGroup.check(R.id.event_timeline_radio_custom);
		}
		else if(Constants.sLastSelectedTimeOption.equals(Constants.EVENT.TIMELINE.MOST_RECENT_SELECTOR)){
			radioGroup.check(R.id.event_timeline_radio_most_recent);
		}
		else if(Constants.sLastSelectedTimeOption.equals(Constants.EVENT.TIMELINE.THIS_MONTH)){
			radioGroup.check(R.id.event_timeline_radio_this_month);
		}
		else if(Constants.sLastSelectedTimeOption.equals(Constants.EVENT.TIMELINE.THIS_WEEK)){
			radioGroup.check(R.id.event_timeline_radio_this_week);
		}
		else if(Constants.sLastSelectedTimeOption.equals(Constants.EVENT.TIMELINE.TODAY)){
			radioGroup.check(R.id.event_timeline_radio_today);
		}
		else if(Constants.sLastSelectedTimeOption.equals(Constants.EVENT.TIMELINE.YESTERDAY)){
			radioGroup.check(R.id.event_timeline_radio_yesterday);
		}
	}

	@Override
	public int show(FragmentTransaction transaction, String tag) {
		Integer x=null;
		try{
			x = super.show(transaction, tag);
		}
		catch(IllegalStateException e){
			System.out.println("Exception Caught!!!!");
			// The retry builds a new transaction from this fragment's fragment manager and commits
			// it with state loss allowed.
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
	 * Adds this dialog under tag and commits. With allowStateLoss true it uses
	 * commitAllowingStateLoss, which still commits after the host has saved its state.
	 */
	public int show(FragmentTransaction transaction, String tag, boolean allowStateLoss) {
        transaction.add(this, tag);
        return allowStateLoss ? transaction.commitAllowingStateLoss() : transaction.commit();
    }
	

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
	
	public void selectFromDate() {
	    // The picker is shown through the activity's support fragment manager, and
	    // OnFromDateSetListener sends its result back to this dialog.
	    DialogFragment newFragment = SelectDateFragment.newInstance(new OnFromDateSetListener());
	    newFragment.show(getSherlockActivity().getSupportFragmentManager(), "DatePicker");
	}
		
	public void populateFromSetDate(int year, int month, int day) {
	    // Expects a 1-based month and writes month/day/year with no zero padding, so a
	    // single-digit month or day stays one character.
	    fromEditText.setText(new StringBuilder().append(month).append("/").append(day).append("/").append(year));
	}
	
	private class OnFromDateSetListener implements DatePickerDialog.OnDateSetListener, Serializable{

		private static final long serialVersionUID = 4026884341472082427L;

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// DatePicker months are zero-based, so a picked month 0 is written as 1.
			populateFromSetDate(year, month+1, day);
		}
		
	}
	
	public void selectToDate() {
	    DialogFragment newFragment = SelectDateFragment.newInstance(new OnToDateSetListener());
	    newFragment.show(getSherlockActivity().getSupportFragmentManager(), "Pick To Date");
	}
		
	public void populateToSetDate(int year, int month, int day) {
	    toEditText.setText(new StringBuilder().append(month).append("/").append(day).append("/").append(year));
	}
	
	private class OnToDateSetListener implements DatePickerDialog.OnDateSetListener, Serializable{

		private static final long serialVersionUID = 9033115051240532121L;

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			populateToSetDate(year, month+1, day);
		}
		
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any id other than custom, including -1 for a cleared group, hides both fields with GONE
		// so they take no space.
		if(checkedId == R.id.event_timeline_radio_custom){
			toEditText.setVisibility(View.VISIBLE);
			fromEditText.setVisibility(View.VISIBLE);
		}
		else{
			toEditText.setVisibility(View.GONE);
			fromEditText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// The custom choice closes the dialog only when both date fields pass validation;
		// otherwise the dialog stays open with the validator errors.
		int checkedId = radioGroup.getCheckedRadioButtonId();
		if(checkedId == R.id.event_timeline_radio_custom){
			if(mForm.validate()){
				// Passes the raw month/day/year text from both fields without parsing it.
				listener.selectedCustomDate(fromEditText.getText().toString(),toEditText.getText().toString());
				Constants.sLastSelectedTimeOption = Constants.EVENT.TIMELINE.CUSTOM;
				this.dismiss();
			}
		}
		else{
			if(checkedId == R.id.event_timeline_radio_this_month){
				Constants.sLastSelectedTimeOption = Constants.EVENT.TIMELINE.THIS_MONTH;
				listener.selectedOption(Constants.EVENT.TIMELINE.THIS_MONTH);
			}
			else if(checkedId == R.id.event_timeline_radio_this_week){
				listener.selectedOption(Constants.EVENT.TIMELINE.THIS_WEEK);
				Constants.sLastSelectedTimeOption = Constants.EVENT.TIMELINE.THIS_WEEK;
			}
			else if(checkedId == R.id.event_timeline_radio_today){
				listener.selectedOption(Constants.EVENT.TIMELINE.TODAY);
				Constants.sLastSelectedTimeOption = Constants.EVENT.TIMELINE.TODAY;
			}
			else if(checkedId == R.id.event_timeline_radio_all){
				listener.selectedOption(Constants.EVENT.TIMELINE.ALL_SELECTOR);
				Constants.sLastSelectedTimeOption = Constants.EVENT.TIMELINE.ALL_SELECTOR;
			}
			else if(checkedId == R.id.event_timeline_radio_yesterday){
				listener.selectedOption(Constants.EVENT.TIMELINE.YESTERDAY);
				Constants.sLastSelectedTimeOption = Constants.EVENT.TIMELINE.YESTERDAY;
			}
			else if(checkedId == R.id.event_timeline_radio_most_recent){
				listener.selectedOption(Constants.EVENT.TIMELINE.MOST_RECENT_SELECTOR);
				Constants.sLastSelectedTimeOption = Constants.EVENT.TIMELINE.MOST_RECENT_SELECTOR;
			}
			// Reached for every non-custom id. If no button is checked (id -1), the dialog closes
			// without calling the listener or changing the stored option.
			this.dismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
