package com.obmetra.email;

import android.util.Patterns;

/**
 * Checks the syntax of a plain e-mail address (user@domain).
 */
public class EmailAddressValidator {
	public boolean isValid(CharSequence text) {
		return Patterns.EMAIL_ADDRESS.matcher(text).matches();
	}
}
