/*
 * Shows a one-button message dialog whose text, title and two optional flags travel in the
 * fragment's arguments Bundle, so they survive fragment recreation. onCreate reads them back into
 * fields, and onCreateView applies them to an inflated layout with a styled close button. The show
 * overrides keep an IllegalStateException from escaping: the transaction form retries with a
 * commit that tolerates state loss, and the manager form drops the error. Dismissal can also pop
 * the activity's back stack.
 */
package com.valvito.optima.dialogs;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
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

public class AlertDialogFragment extends SherlockDialogFragment {

	/**
	 * Filled only in onCreate from the arguments; both flags stay false when their keys are
	 * absent.
	 */
	String dialog_text, title;
	boolean leftAligned, closeParentFragmentOnDismiss;

	/**
	 * This form stores only text and title, so leftAligned and closeParentFragmentOnDismiss both
	 * end up false.
	 */
	public static AlertDialogFragment newInstance(String dialog_text,
			String title) {
		AlertDialogFragment f = new AlertDialogFragment();

		Bundle args = new Bundle();
		args.putString("dialog_text", dialog_text);
		args.putString("title", title);
		f.setArguments(args);
		return f;
	}

	public static AlertDialogFragment newInstance(String dialog_text,
			String title, boolean leftAligned) {
		AlertDialogFragment f = new AlertDialogFragment();

		Bundle args = new Bundle();
		args.putString("dialog_text", dialog_text);
		args.putString("title", title);
		args.putBoolean("leftAligned", leftAligned);
		f.setArguments(args);
		return f;
	}
	
	public static AlertDialogFragment newInstance(String dialog_text,
			String title, boolean leftAligned, boolean closeParentFragmentOnDismiss) {
		AlertDialogFragment f = new AlertDialogFragment();

		Bundle args = new Bundle();
		args.putString("dialog_text", dialog_text);
		args.putString("title", title);
		args.putBoolean("leftAligned", leftAligned);
		args.putBoolean("closeParentFragmentOnDismiss", closeParentFragmentOnDismiss);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialog_text = getArguments().getString("dialog_text");
		title = getArguments().getString("title");
		// The containsKey checks keep the false defaults for instances built by the shorter
		// factories.
		if (getArguments().containsKey("leftAligned")) {
			leftAligned = getArguments().getBoolean("leftAligned");
		}
		if (getArguments().containsKey("closeParentFragmentOnDismiss")) {
			closeParentFragmentOnDismiss = getArguments().getBoolean("closeParentFragmentOnDismiss");
		}
		// Theme 0 lets the framework pick the default theme for STYLE_NORMAL.
		setStyle(STYLE_NORMAL, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_alert, container, false);
		TextView tv = (TextView) v.findViewById(R.id.text_dialog);
		tv.setText(dialog_text);
		// Only left alignment is applied; otherwise the gravity from the layout stays.
		if (leftAligned) {
			tv.setGravity(Gravity.LEFT);
		}
		Button button = ((Button) v.findViewById(R.id.close_dialog));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		// DARKEN keeps the darker of the background and the opaque colour 0xFF415A68 in each
		// channel, tinting the button.
		button.getBackground().setColorFilter(
				0xFF415A68,
				PorterDuff.Mode.DARKEN);
		button.setOnTouchListener(new CustomButtonOnTouchListener());
		button.setTextColor(Color.WHITE);
		// The title is set on the Dialog object itself, so getDialog must be non-null here, which
		// holds when the fragment is shown as a dialog.
		getDialog().setTitle(title);
		return v;
	}

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        final Integer x;
        try {
            x = super.show(transaction, tag);
        } catch (final IllegalStateException e) {
            System.out.println("Exception Caught!!!!");
            return show(getFragmentManager().beginTransaction(), tag, true);
        }
        return x;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // A null manager makes the call a no-op, and an IllegalStateException is printed and
        // swallowed, so the dialog simply does not appear.
        if (manager != null) {
            try {
                super.show(manager, tag);
            } catch (final IllegalStateException e) {
                System.out.println("Caught!!!!");
            }
        }
    }

    /**
     * Adds this fragment under tag and returns the back-stack id from the commit. With
     * allowStateLoss the commit proceeds even after state was saved, but the change can be lost if
     * the activity is restored.
     */
    public int show(FragmentTransaction transaction, String tag, boolean allowStateLoss) {
        transaction.add(this, tag);
        return allowStateLoss ? transaction.commitAllowingStateLoss() : transaction.commit();
    }
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// With closeParentFragmentOnDismiss, dismissal pops the top entry of the activity's support
		// back stack before the base handling runs. This needs an attached activity.
		if (closeParentFragmentOnDismiss) {
			getSherlockActivity().getSupportFragmentManager().popBackStack();
		}
		super.onDismiss(dialog);
	}

}
