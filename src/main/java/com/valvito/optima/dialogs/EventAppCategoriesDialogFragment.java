/*
 * Presents a dialog listing application categories fetched from the server and passes the user's
 * selection to a listener. onCreateView builds the list with a footer and starts a background
 * fetch. The task switches between loading, list and error views; on success it caches the Result
 * and binds an adapter seeded with the category string given at creation. An Unauthorized failure
 * raises a session-expired prompt that either logs out to the login screen or retries. The
 * listener and initial categories are plain fields set by newInstance, not Bundle arguments.
 */
package com.valvito.optima.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.valvito.optima.LoginActivity_;
import com.valvito.optima.R;
import com.valvito.optima.adapters.AppCategoriesArrayAdapter;
import com.valvito.optima.beans.Preferences;
import com.valvito.optima.beans.Result;
import com.valvito.optima.connection.OptimaServer;
import com.valvito.optima.connection.OptimaServerImpl;
import com.valvito.optima.listeners.EventAppCategoriesDialogListener;
import com.valvito.optima.util.Util;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class EventAppCategoriesDialogFragment extends SherlockDialogFragment implements View.OnClickListener {
	/**
	 * Request for application categories
	 */
	private DownloadAppCategories downloadData = null;
	/**
	 * ListView where each respective categories are placed
	 */
	private ListView mListView;
	/**
	 * Button OK that submit the selected categories
	 */
	private Button okButton;
	/**
	 * Result of the call for the application categories
	 */
	private Result mResult;
	/**
	 * Spinner loading... that shows until is loaded the application categories
	 */
	private ProgressBar mSpinner;
	/**
	 * Loading Message
	 */
	private TextView mLoading;
	/**
	 * Group of application categories that is delivered.
	 */
	private String mAppCategories;
	/**
	 * Contains the error message
	 */
	private TextView mErrorMessage;
	/**
	 * The adapter which binds data from EventAppCategoriesDialogFragment to the ListView. 
	 */
	private AppCategoriesArrayAdapter mAdapter;
	/**
	 * Listener that receives the selected application categories
	 */
	private EventAppCategoriesDialogListener listener;

	/**
	 * Obtained as a singleton in onCreateView and used only to clear the auth token on logout.
	 */
	private Preferences preferences;

	/**
	 * The listener is kept by reference and called from onClick, so it must be non-null before OK
	 * is pressed.
	 */
	public static EventAppCategoriesDialogFragment newInstance(
            EventAppCategoriesDialogListener listener, String appCategories) {
		EventAppCategoriesDialogFragment fragment = new EventAppCategoriesDialogFragment();
		fragment.listener = listener;
		fragment.mAppCategories = appCategories;

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setStyle(STYLE_NORMAL, 0);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.generic_listview, container, false);
		// Inflated with a null parent; the ListView supplies layout params when the view is added
		// as a footer.
		LinearLayout listFooterView = (LinearLayout) inflater.inflate(R.layout.event_app_categories_footer, null);
		
		mListView =((ListView) v.findViewById(android.R.id.list));
		mListView.addFooterView(listFooterView);
		okButton = ((Button) v.findViewById(R.id.event_app_categories_button_ok));
		okButton.setOnClickListener(this);
		mSpinner = (ProgressBar) v.findViewById(R.id.loadingSpinner);
		mLoading = (TextView) v.findViewById(R.id.loadingMessage);
		mErrorMessage = (TextView) v.findViewById(R.id.error_message1);
		
		preferences = Preferences.getInstance();
		
		getDialog().setTitle("Select Application Categories");
		// This first fetch is not stored in downloadData, so cancelDownloadData cannot reach it;
		// only tasks started through downloadData() are tracked.
		new DownloadAppCategories().execute();
		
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
        if (manager != null) {
            try {
                super.show(manager, tag);
            } catch (final IllegalStateException e) {
                System.out.println("Caught!!!!");
            }
        }
    }

    /**
     * Adds this fragment under tag and commits, with or without state loss allowed, returning the
     * commit's back-stack id.
     */
    public int show(FragmentTransaction transaction, String tag, boolean allowStateLoss) {
        transaction.add(this, tag);
        return allowStateLoss ? transaction.commitAllowingStateLoss() : transaction.commit();
    }

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
	}

	@Override
	public void onClick(View v) {
		// mAdapter is assigned only in onPostExecute after a successful fetch, and the listener
		// receives whatever it reports as selected before the dialog closes.
		listener.selectedCategories(this.mAdapter.getSelectedCategories());
		dismiss();
		
	}
	
	/**
	 * Start Loading
	 */
	public void startLoading() {		
		// INVISIBLE rather than GONE keeps the list's space in the layout while the spinner and
		// message show.
		mListView.setVisibility(View.INVISIBLE);
		mLoading.setVisibility(View.VISIBLE);
		mSpinner.setVisibility(View.VISIBLE);
		mErrorMessage.setVisibility(View.GONE);
	}
	/**
	 * Prepare the component to display the data
	 */
	public void doneLoading() {
		mListView.setVisibility(View.VISIBLE);
		mLoading.setVisibility(View.GONE);
		mSpinner.setVisibility(View.GONE);
		mErrorMessage.setVisibility(View.GONE);
	}
	
	/**
	 * Show the error message in the component
	 * @param errorMessage the error message
	 */
	public void showError(String errorMessage) {
		// The list is hidden as well, so the red message replaces both the list and the spinner.
		mErrorMessage.setTextColor(Color.RED);
		mErrorMessage.setText(errorMessage);
		mErrorMessage.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.INVISIBLE);
		mLoading.setVisibility(View.GONE);
		mSpinner.setVisibility(View.GONE);
	}

	/**
	 * Cancels any tracked pending or running task before starting a new one, so at most one
	 * tracked fetch is in flight; the Retry button uses this path.
	 */
	public void downloadData() {
		cancelDownloadData();
		downloadData = new DownloadAppCategories();
		downloadData.execute();
	}
	
	/**
	 * Cancel the call of the application categories.
	 */
	public void cancelDownloadData() {
		// FINISHED tasks are left alone. cancel(true) may interrupt doInBackground, and the task
		// then ends in onCancelled instead of onPostExecute.
		if(downloadData != null && 
				(downloadData.getStatus().equals(AsyncTask.Status.RUNNING) || 
						downloadData.getStatus().equals(AsyncTask.Status.PENDING))){
			downloadData.cancel(true);
		}
	}
	
	public void showAlertChild(){
	
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getSherlockActivity());
		alertDialogBuilder.setTitle("Session Expired"); 
		alertDialogBuilder.setIcon(R.drawable.ic_action_warning_yellow);
		alertDialogBuilder.setMessage("Do you want to logout?").setCancelable(false);
		alertDialogBuilder.setPositiveButton("Logout",
		    new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog,int id) {
		        	// The stored token is cleared before the login activity starts and the host
		        	// activity finishes, so the next session begins without it.
		        	preferences.setAuthToken(null);
		        	Intent i = new Intent();
					i.setClass(getSherlockActivity(), LoginActivity_.class);
					getSherlockActivity().startActivity(i);						
					getSherlockActivity().finish();
		        }
		      });
		
		alertDialogBuilder.setNegativeButton("Retry",new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog,int id) {
		        	downloadData();
		            // The new fetch starts before the prompt closes; the error view stays until
		            // that task's onPreExecute switches back to loading.
		            dialog.cancel();
		        }
		      });
		 
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
	}
	
	/**
	 * AsyncTask used to get the application categories
	 */
	private class DownloadAppCategories extends AsyncTask<Void, Void, Result> {

		/**
		 * Built with the activity current when the task object is constructed; onCancelled closes
		 * its connection.
		 */
		private OptimaServer optimaServer = new OptimaServerImpl(getSherlockActivity());

		protected void onPreExecute() {
			// With ||, loading is shown unless the task is both cancelled and detached from its
			// activity.
			if(!isCancelled() || getSherlockActivity() != null) {
				startLoading();
			}
		}

		protected Result doInBackground(Void... params) {
			Result result = null;
			// Once a successful Result is cached in mResult, later tasks skip the server and
			// return null, which onPostExecute ignores, leaving the views unchanged.
			if(!isCancelled() && mResult == null) {
				try {
	
					if(!isCancelled()) {
						result = optimaServer.getAppCategories();					
					}
					
				} catch (IllegalStateException e) {
					// Each of the three failure types becomes an unsuccessful Result carrying the
					// exception message, so onPostExecute shows it as an error and the exception
					// goes no further.
					Util.e(this, "GetAllSystems IllegalStateException!");
					e.printStackTrace();
					result = new Result();
					result.setMessage(e.getMessage());
					result.setSuccess(false);
				} catch (IOException e) {
					Util.e(this, "GetAllSystems IOException!");
					e.printStackTrace();
					result = new Result();
					result.setSuccess(false);
					result.setMessage(e.getMessage());
				} catch (JSONException e) {
					Util.e(this, "GetAllSystems JSONException!");
					e.printStackTrace();
					result = new Result();
					result.setSuccess(false);
					result.setMessage(e.getMessage());
				}
			}
			
			return result;
		}

		protected void onPostExecute(Result result) {
			// Results are dropped when the task was cancelled, produced null, or the fragment has
			// no activity, since the adapter and views need one.
			if(!isCancelled() && result != null && getSherlockActivity() != null) {
				if (!result.isSuccess()) {
					showError(result.getMessage());					
					
					// Only the exact message Unauthorized opens the session prompt; any other
					// failure just shows the red text.
					if ("Unauthorized".equals(result.getMessage())) {
							showAlertChild();
					}
				} else {
					mResult = result;
					// The result data is cast to a raw List and passed to the adapter together
					// with mAppCategories.
					mAdapter = new AppCategoriesArrayAdapter(getSherlockActivity(), (List) mResult.getData(), mAppCategories);
					mListView.setAdapter(mAdapter);								
					doneLoading();
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Cancelling releases the server connection, unless it is already closed.
			closeOptimaServerConnection();
		}

		public void closeOptimaServerConnection() {
    		if (optimaServer != null && !optimaServer.isConnectionClosed()) {
    			optimaServer.closeConnection();
    		}
    	}
	}
}
