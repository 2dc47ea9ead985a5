/*
 * Wraps the system TelephonyManager in one lazily created shared instance that reports the line-1
 * number and whether a call is active, logging and falling back to a default when a lookup throws.
 */
package com.obmetra.ptt;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

public class TelephonyHelper
{
	public static final String LOG_TAG = TelephonyHelper.class.getSimpleName();
	TelephonyManager _telephonyMgr;
	
	static TelephonyHelper g_singleton = null;

	
	private TelephonyHelper(Context context)
	{
		_telephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	public TelephonyManager getTelephonyManager()
	{
		return _telephonyMgr;
	}
	
	
	/**
	 * Keeps the preset number only if the lookup throws; a null from getLine1Number is returned as
	 * is.
	 */
	public String getPhoneNumber()
	{
		String output = "555-555-1234";
		try
		{
			output = getTelephonyManager().getLine1Number();
		} 
		catch (Exception ex)
		{
			Log.e(LOG_TAG, "failed to get phone number", ex);
		}
		return output;
	}

	/**
	 * True only while the call state is idle; a failed lookup also yields true.
	 */
	public boolean isPhoneCallNotUsed()
	{
		boolean output = true;
		try
		{
			int iCallState = getTelephonyManager().getCallState();
			
			if (iCallState == TelephonyManager.CALL_STATE_IDLE)
			{
				output = true;
			}
			else
			{
				output = false;
			}
		} 
		catch (Exception ex)
		{
			Log.e(LOG_TAG, "failed to check phone status", ex);
		}
		return output;
	}

	/**
	 * Builds the instance on the first call only, so the context passed on later calls is ignored.
	 */
	public static TelephonyHelper getSingleton(Context context)
	{
		if (g_singleton == null)
		{
			g_singleton = new TelephonyHelper(context);
		}
		return g_singleton;
	}
}
