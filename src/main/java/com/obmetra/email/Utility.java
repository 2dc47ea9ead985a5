package com.obmetra.email;

import android.widget.TextView;

public class Utility {
	public static boolean requiredFieldValid(TextView view) {
		return view.getText().toString().trim().length() > 0;
	}
}
