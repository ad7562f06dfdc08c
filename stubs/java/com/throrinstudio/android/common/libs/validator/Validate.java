// Stand-in for Android-Validator's Validate (not served): an EditText and its validators; the first
// failing one shows its message as the field's error.
package com.throrinstudio.android.common.libs.validator;

import android.widget.EditText;

import java.util.ArrayList;

public class Validate {

	private final EditText mSource;
	private final ArrayList<AbstractValidator> mValidators = new ArrayList<AbstractValidator>();

	public Validate(EditText source) {
		mSource = source;
	}

	public void addValidator(AbstractValidator validator) {
		mValidators.add(validator);
	}

	public boolean isValid() {
		String value = mSource.getText().toString();
		for (AbstractValidator validator : mValidators) {
			if (!validator.isValid(value)) {
				mSource.setError(validator.getMessage());
				return false;
			}
		}
		mSource.setError(null);
		return true;
	}
}
