/*
 * Decides whether the full upgrade is unlocked, either through a one-time in-app purchase or
 * through registration, and opens the matching purchase screen. The context overload of isUpgraded
 * trusts the saved in-app flag at first. When the app is not local, it also starts a background
 * server check once per process. A reply starting with "Fail" clears and saves that flag and sends
 * a report. CATALOG is built at class load and feeds both the in-app activity and its intent.
 * startUpgradeActivity uses in-app billing for market or local installs and the PayPal screen
 * otherwise.
 */
package com.obmetra.ptt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obmetra.inappbilling.InAppUpgradeEntry;
import com.obmetra.inappbilling.OneTimeUpgradeActivity;
import com.obmetra.inappbilling.OneTimeUpgradeTracker;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.registration.PaypalActivity;
import com.obmetra.registration.RegistrationListener;
import com.obmetra.registration.RegistrationManager;
import com.obmetra.registration.RegistrationSettings;

public class UpgradeUtils
{
	/**
	 * This is set before the check thread starts, so later calls in the same process never start a
	 * second server check.
	 */
	static boolean _bInAppChecked;
	
	/**
	 * Returns true if either source reports an upgrade; unlike the context overload, it starts no
	 * server check.
	 */
	public static boolean isUpgraded(OneTimeUpgradeTracker tracker, RegistrationManager regMgr)
	{
		boolean output = tracker.isUpgraded();
		output = output || regMgr.isRegistered();
		
		return output;
	}
	
	public static final InAppUpgradeEntry[] CATALOG;
	static
	{
		// The decoded name becomes the single managed product in CATALOG, which is fixed once the
		// class loads.
		String strAppName = EncodingUtils.decodeVar("_EncodedARsZGCwFFwkHFRcVOF5FREI=");
		CATALOG = new InAppUpgradeEntry[] 
		{
			new InAppUpgradeEntry(strAppName, R.string.inapp_full_upgrade_name, 
					InAppUpgradeEntry.Managed.MANAGED)
		}; 
		
	}

	
	public static boolean isUpgraded(final Context context)
	{
		OneTimeUpgradeTracker inapp = OneTimeUpgradeTracker.getSingleton(context);
		boolean output = inapp.isUpgraded();
		
		// The server check runs only when the saved in-app flag is already true and the install is
		// not local; a false flag goes straight to the registration fallback below.
		if ((output) && ( ! RegistrationSettings.isLocal(context)))
		{
			if ( ! _bInAppChecked)
			{
				_bInAppChecked = true;
				
				Thread t = new Thread()
				{
					@Override
					public void run()
					{
						try
						{
							// Waits 20 seconds before contacting the server and ignores any
							// interruption.
							Thread.sleep(20000);
						} 
						catch (Exception ex)
						{
						}
						
						
						// Perform "double-check"
						String strAppVersion = EncodingUtils.urlEncode(GeneralSettings.getVersionNumber(context));
						String strC = RegistrationManager.getC(context);
						String strUrl = PaypalActivity.REG_KEY_CHECKSUM + "?a=" + 3 + 
								"&t=l&v=" + strAppVersion + "&c=" + strC;
						
						// This uses a 10-second timeout. Only a result starting with "Fail"
						// revokes the upgrade; null or any other reply leaves the flag unchanged.
						String strResult = WebCamUtils.loadWebCamTextApache(strUrl, 
								RegistrationManager.getRegKeyU(), RegistrationManager.getRegKeyP(),
								10000);
						if ((strResult != null) && (strResult.startsWith("Fail")))
						{
							String strDeviceInstance = RegistrationManager.getDeviceInstanceId(context);
							strDeviceInstance = EncodingUtils.urlEncode(strDeviceInstance);
							
							OneTimeUpgradeTracker inapp = OneTimeUpgradeTracker.getSingleton(context);
							// The current call has already returned true, so the revoked state is
							// saved for later calls and launches to see.
							inapp.setUpgraded(false);
							inapp.saveToPreferences(context);
							RegistrationManager.setFailedDoubleCheck(true);
							
							
							strUrl = EncodingUtils.decodeVar("_EncodedJg0BARIcRy09MTA7NDs4VDURDgIQEElQ");
							strUrl = EncodingUtils.encodeVar(strUrl + strC);
							// Sends a second request whose response is ignored.
							strUrl = PaypalActivity.APP_CRACKED_URL + "?i=" + 3 
									+ "&d=" + strUrl + "&z=" + strDeviceInstance
									+ "&v=" + strAppVersion + "(" + "l" + ")";
							
							WebCamUtils.loadWebCamTextApache(strUrl, 
									RegistrationManager.getRegKeyU(), RegistrationManager.getRegKeyP(),
									10000);
						}
					}
				};
				t.setPriority(Thread.MIN_PRIORITY);
				// A daemon thread cannot keep the process alive while it sleeps or waits on the
				// network.
				t.setDaemon(true);
				t.start();
				
				
			}
		}
		
		// Registration is consulted only when the in-app flag is false, so either source alone is
		// enough to count as upgraded.
		if ( ! output)
		{
	        RegistrationManager regMgr = RegistrationManager.getSingleton(context);
	        output = regMgr.isRegistered();
		}
		
		return output;
	}

	public static void startActivityForResult(Activity context, int requestCode)
	{
		OneTimeUpgradeActivity.startActivity(context, UpgradeUtils.CATALOG, R.layout.onetimeupgrade, 
				R.string.inapp_full_upgrade_descr, requestCode);
	}

	public static Intent createInAppIntent(Activity context, Intent returnIntent)
	{
		Intent intent = OneTimeUpgradeActivity.createIntent(
			context, 
			UpgradeUtils.CATALOG, 
			R.layout.onetimeupgrade, 
			R.string.inapp_full_upgrade_descr, 
			returnIntent);
		return intent;
	}
	
	
	public static void startUpgradeActivity(Activity context, Intent returnIntent,
			String strTitle, String strUrl,
			RegistrationListener listener)
	{
		// Market and local installs go through in-app billing, which returns to returnIntent. All
		// other installs open PaypalActivity with the given title, URL and listener.
		if (RegistrationManager.isInstalledFromMarket(context) || 
				RegistrationSettings.isLocal(context))
		{
			Intent intent = UpgradeUtils.createInAppIntent(
					context, returnIntent);
			context.startActivity(intent);
			
		}
		else
		{
			PaypalActivity.startActivity(
				context, returnIntent, 
				strTitle, strUrl, listener);
		}
	}
}
