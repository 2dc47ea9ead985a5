package com.obmetra.email;

import android.util.Patterns;

public class EmailAddressValidator {
	public boolean isValid(CharSequence text) {
		return Patterns.EMAIL_ADDRESS.matcher(text).matches();
	}
}
