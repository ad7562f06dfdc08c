// Stand-in for Android-Validator's AbstractValidator (not served): a check of one field's text.
package com.throrinstudio.android.common.libs.validator;

public abstract class AbstractValidator {

	public abstract boolean isValid(String value);

	public abstract String getMessage();
}
