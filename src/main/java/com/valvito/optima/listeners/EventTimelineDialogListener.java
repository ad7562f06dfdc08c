/*
 * Callback for a dialog's choice: a named option, or custom start and end dates as strings.
 */
package com.valvito.optima.listeners;

public interface EventTimelineDialogListener {
	public void selectedOption(String option);
	
	public void selectedCustomDate(String startDate, String endDate);
}
