package com.obmetra.registration;

import android.content.Context;

public class RegistrationSettings
{
	/** This app's item number in registration keys and on the licence server. */
	public static final int ITEM_NUMBER = 3;

	/**
	 * Whether this build sells its upgrade only through the app store's in-app billing (and
	 * trusts the purchase it records) rather than through the PayPal page and registration keys;
	 * an install from the app store uses its billing either way.
	 */
	static final boolean LOCAL = false;

	public static boolean isLocal(Context context)
	{
		return LOCAL;
	}
}
