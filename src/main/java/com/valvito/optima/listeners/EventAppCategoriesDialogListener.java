/*
 * Callback through which a dialog reports the selected categories as one string.
 */
package com.valvito.optima.listeners;

public interface EventAppCategoriesDialogListener {
	public void selectedCategories(String categories);
}
