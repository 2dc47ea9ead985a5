package com.obmetra.email;

import android.widget.TextView;

public class Utility {
	/** True when the view holds some text other than blanks. */
	public static boolean requiredFieldValid(TextView view) {
		return view.getText().toString().trim().length() > 0;
	}
}
