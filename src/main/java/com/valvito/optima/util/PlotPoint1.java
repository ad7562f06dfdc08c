/*
 * Chart point whose y value is the number in the first two characters of a date-time string.
 */
package com.valvito.optima.util;

import com.nordavo.chartview.AbstractSeries;

public class PlotPoint1 extends AbstractSeries.AbstractPoint {

	public PlotPoint1() {

	}
	
	public PlotPoint1(int x, String dateTime) {
		super(x, Integer.parseInt(dateTime.substring(0, 2)));
	}
	
}
