package com.valvito.optima.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Date picker dialog opened on today's date. The picked date goes to the listener given to
 * newInstance, which must be Serializable since it is kept in the arguments.
 */
public class SelectDateFragment extends SherlockDialogFragment {

	public static SelectDateFragment newInstance(DatePickerDialog.OnDateSetListener listener) {
		SelectDateFragment fragment = new SelectDateFragment();
		Bundle b = new Bundle();
		b.putSerializable("listener", (Serializable) listener);
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar today = Calendar.getInstance();
		return new DatePickerDialog(getActivity(),
				(DatePickerDialog.OnDateSetListener) getArguments().getSerializable("listener"),
				today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
	}
}
