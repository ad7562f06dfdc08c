// Stand-in for ChartView's AbstractSeries (not served): only the point constructors the app calls.
package com.nordavo.chartview;

public abstract class AbstractSeries {

	public static abstract class AbstractPoint {
		private double mX;
		private double mY;

		public AbstractPoint() {
		}

		public AbstractPoint(double x, double y) {
			mX = x;
			mY = y;
		}
	}
}
