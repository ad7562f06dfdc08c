// Stand-in for Android-Validator's Form (not served): valid only when every field passes; every
// field is checked so each shows its own error.
package com.throrinstudio.android.common.libs.validator;

import java.util.ArrayList;

public class Form {

	private final ArrayList<Validate> mValidates = new ArrayList<Validate>();

	public void addValidates(Validate validate) {
		mValidates.add(validate);
	}

	public boolean validate() {
		boolean valid = true;
		for (Validate validate : mValidates) {
			valid &= validate.isValid();
		}
		return valid;
	}
}
