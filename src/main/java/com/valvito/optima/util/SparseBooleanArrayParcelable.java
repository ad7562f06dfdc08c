/*
 * Lets a SparseBooleanArray travel in a Parcel: writeToParcel writes this array with
 * writeSparseBooleanArray, and CREATOR reads one back with readSparseBooleanArray and copies its
 * entries into a new instance.
 */
package com.valvito.optima.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

/**
 * A SparseBooleanArray that can be put in a Bundle.
 */
public class SparseBooleanArrayParcelable extends SparseBooleanArray implements Parcelable {

	public static final Parcelable.Creator<SparseBooleanArrayParcelable> CREATOR = new Parcelable.Creator<SparseBooleanArrayParcelable>() {
		@Override
		public SparseBooleanArrayParcelable createFromParcel(Parcel source) {
			return new SparseBooleanArrayParcelable(source.readSparseBooleanArray());
		}

		@Override
		public SparseBooleanArrayParcelable[] newArray(int size) {
			return new SparseBooleanArrayParcelable[size];
		}
	};

	public SparseBooleanArrayParcelable(SparseBooleanArray array) {
		// Copies entry by entry with keyAt and valueAt for indexes 0 to size-1, so the new object
		// keeps its own entries rather than sharing the given array.
		for (int i = 0; i < array.size(); i++) {
			put(array.keyAt(i), array.valueAt(i));
		}
	}

	@Override
	public int describeContents() {
		// 0 means the written content holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSparseBooleanArray(this);
	}
}
