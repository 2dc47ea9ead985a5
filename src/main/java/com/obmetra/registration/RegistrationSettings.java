package com.obmetra.registration;

import android.content.Context;

public class RegistrationSettings
{
	public static final int ITEM_NUMBER = 3;

	/**
	 * Whether this build sells its upgrade only through the app store's in-app billing rather
	 * than through the PayPal page and registration keys: not this one (an install from the app
	 * store uses its billing either way).
	 */
	public static boolean isLocal(Context context)
	{
		return false;
	}
}
