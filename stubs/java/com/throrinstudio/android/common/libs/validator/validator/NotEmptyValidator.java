// Stand-in for Android-Validator's NotEmptyValidator (not served): empty text fails;
// LoginActivity lets a host of only spaces through to its own check.
package com.throrinstudio.android.common.libs.validator.validator;

import android.content.Context;

import com.throrinstudio.android.common.libs.validator.AbstractValidator;

public class NotEmptyValidator extends AbstractValidator {

	private final String mMessage;

	public NotEmptyValidator(Context context, int messageRes) {
		mMessage = context.getString(messageRes);
	}

	@Override
	public boolean isValid(String value) {
		return value.length() > 0;
	}

	@Override
	public String getMessage() {
		return mMessage;
	}
}
