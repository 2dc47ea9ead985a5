package com.obmetra.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.ptt.GeneralSettings;
import com.obmetra.ptt.WebCamUtils;
import com.obmetra.registration.RegKey.KEY_RESULT;

import java.io.File;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class RegistrationManager
{
	public static final String TAG = RegistrationManager.class.getSimpleName();
	static final String PREFS_NAME = "registration";
	static final String PREF_REG_KEY = "regKey";
	static final String PREF_DEVICE_INSTANCE_ID = "deviceInstanceId";
	static final String MARKET_INSTALLER = "com.android.vending";
	static final int SERVER_TIMEOUT = 10000;

	static RegistrationManager g_singleton;
	static boolean g_bFailedCheck;

	Context _context;

	public static synchronized RegistrationManager getSingleton(Context context)
	{
		if (g_singleton == null)
		{
			g_singleton = new RegistrationManager();
		}
		g_singleton._context = context.getApplicationContext();
		return g_singleton;
	}

	static SharedPreferences getPreferences(Context context)
	{
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public boolean isRegistered()
	{
		String strKey = getPreferences(_context).getString(PREF_REG_KEY, null);
		return strKey != null && checkKey(strKey) == KEY_RESULT.VALID;
	}

	static KEY_RESULT checkKey(String strKey)
	{
		RegKey key;
		try
		{
			key = RegKey.decode(strKey);
		}
		catch (RegKeyException e)
		{
			return KEY_RESULT.INVALID_FORMAT;
		}
		if (key.getItemNumber() != RegistrationSettings.ITEM_NUMBER)
		{
			return KEY_RESULT.WRONG_ITEM;
		}
		if (key.getDateEnd().getTime() < System.currentTimeMillis())
		{
			return KEY_RESULT.EXPIRED;
		}
		return KEY_RESULT.VALID;
	}

	public KEY_RESULT enterRegKey(String strKey)
	{
		KEY_RESULT result = checkKey(strKey);
		if (result == KEY_RESULT.VALID)
		{
			String strUrl = PaypalActivity.REG_KEY_EXT_URL + "?k=" + EncodingUtils.urlEncode(strKey)
					+ getDeviceAndVersionParams(_context);
			String strResult = WebCamUtils.loadWebCamTextApache(strUrl, getRegKeyU(), getRegKeyP(), SERVER_TIMEOUT);
			if (strResult == null)
			{
				result = KEY_RESULT.KEY_SERVER_NOT_AVAILABLE;
			}
			else if (strResult.trim().startsWith("FAIL"))
			{
				result = KEY_RESULT.INVALID_FORMAT;
			}
			else
			{
				getPreferences(_context).edit().putString(PREF_REG_KEY, strKey).commit();
			}
		}
		Log.d(TAG, "enterRegKey: " + result);
		return result;
	}

	public void eraseRegistration()
	{
		getPreferences(_context).edit().remove(PREF_REG_KEY).commit();
	}

	static String getDeviceAndVersionParams(Context context)
	{
		return "&z=" + EncodingUtils.urlEncode(getDeviceInstanceId(context))
				+ "&v=" + EncodingUtils.urlEncode(GeneralSettings.getVersionNumber(context));
	}

	static class Listener implements RegistrationListener
	{
		private static final long serialVersionUID = 1L;

		public boolean notifyPayment(final String strItem, final String strTx)
		{
			if (!String.valueOf(RegistrationSettings.ITEM_NUMBER).equals(strItem))
			{
				return false;
			}
			final RegistrationManager regMgr = g_singleton;
			final KEY_RESULT[] result = new KEY_RESULT[1];
			// the server is asked off the calling (UI) thread
			Thread t = new Thread()
			{
				public void run()
				{
					String strUrl = PaypalActivity.REG_KEY_NEG_URL + "?i=" + EncodingUtils.urlEncode(strItem)
							+ "&t=" + EncodingUtils.urlEncode(strTx) + getDeviceAndVersionParams(regMgr._context);
					String strKey = WebCamUtils.loadWebCamTextApache(strUrl, getRegKeyU(), getRegKeyP(), SERVER_TIMEOUT);
					if (strKey != null)
					{
						result[0] = regMgr.enterRegKey(strKey.trim());
					}
				}
			};
			t.start();
			try
			{
				t.join();
			}
			catch (InterruptedException e)
			{
				return false;
			}
			return result[0] == KEY_RESULT.VALID;
		}

		public KEY_RESULT notifyKey(String strKey)
		{
			return g_singleton.enterRegKey(strKey);
		}
	}

	public RegistrationListener getRegistrationListener()
	{
		return new Listener();
	}

	public void rec(final long delayMillis, final String info)
	{
		final Context context = _context;
		Thread t = new Thread()
		{
			public void run()
			{
				try
				{
					Thread.sleep(delayMillis);
					String strUrl = PaypalActivity.REG_KEY_UP_URL + "?i=" + EncodingUtils.urlEncode(info)
							+ getDeviceAndVersionParams(context);
					WebCamUtils.loadWebCamTextApache(strUrl, getRegKeyU(), getRegKeyP(), SERVER_TIMEOUT);
				}
				catch (Exception ignore)
				{
				}
			}
		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.setDaemon(true);
		t.start();
	}

	public static String getC(Context context)
	{
		long crc = 0;
		try
		{
			crc = FileUtils.checksumCRC32(new File(context.getPackageCodePath()));
		}
		catch (Exception e)
		{
			Log.w(TAG, "failed to read package file", e);
		}
		return Long.toHexString(crc);
	}

	public static String getRegKeyU()
	{
		return PaypalActivity.REG_KEY_U_E;
	}

	public static String getRegKeyP()
	{
		return PaypalActivity.REG_KEY_P_E;
	}

	public static synchronized String getDeviceInstanceId(Context context)
	{
		SharedPreferences prefs = getPreferences(context);
		String strId = prefs.getString(PREF_DEVICE_INSTANCE_ID, null);
		if (strId == null)
		{
			strId = UUID.randomUUID().toString();
			prefs.edit().putString(PREF_DEVICE_INSTANCE_ID, strId).commit();
		}
		return strId;
	}

	public static void setFailedDoubleCheck(boolean value)
	{
		g_bFailedCheck = value;
	}

	public static boolean getFailedCheck()
	{
		return g_bFailedCheck;
	}

	public static boolean isInstalledFromMarket(Context context)
	{
		return MARKET_INSTALLER.equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
	}
}
