package com.obmetra.registration;

import android.content.Context;

public class RegistrationSettings
{
	/** This app's item number in registration keys and on the licence server. */
	public static final int ITEM_NUMBER = 3;

	/**
	 * Whether this build sells its upgrade through the app store's in-app billing (and trusts
	 * the purchase it records) rather than through the PayPal page and registration keys.
	 */
	static final boolean LOCAL = true;

	public static boolean isLocal(Context context)
	{
		return LOCAL;
	}
}
