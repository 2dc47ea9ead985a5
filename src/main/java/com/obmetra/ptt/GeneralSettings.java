package com.obmetra.ptt;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.obmetra.email.Preferences;

import java.io.Serializable;

public class GeneralSettings implements Serializable {
	private static final long serialVersionUID = 1L;
	
	static final int HISTORY_MAX_SIZE = 60;
	static final int HISTORY_MIN_SIZE = 20;

	public static final String LOG_TAG = GeneralSettings.class.getSimpleName();
    final static String UNKNOWN_VERSION = "?";
	
	String mLastInstalledVersion;	
	boolean mInsistent;
	boolean mAutoPlayMsgs;
	int mHistorySize;
			
	public GeneralSettings(Context context) {
		mLastInstalledVersion = UNKNOWN_VERSION;
		mInsistent = false;
		mAutoPlayMsgs = true;
		mHistorySize = HISTORY_MIN_SIZE;
	}
	
	public GeneralSettings(Preferences prefs) {
		refresh(prefs);
	}
	
	public void refresh(Preferences prefs) {
		mLastInstalledVersion = prefs.getSharedPreferences()
		.getString("lastInstalledVersion", UNKNOWN_VERSION);
		mInsistent = prefs.getSharedPreferences()
			.getBoolean("insistent", true);
		mAutoPlayMsgs = prefs.getSharedPreferences()
			.getBoolean("autoPlayMsgs", true);
		mHistorySize = prefs.getSharedPreferences()
			.getInt("historySize", HISTORY_MIN_SIZE);
	}
	
	public String getLastInstalledVersion() {
		return mLastInstalledVersion;
	}

	/**
	 * Replace the last installed version with the current version 
	 * if it differs with current version.
	 */	
	public boolean updateLastInstalledVersion(Activity act) {
		String sysVersion = GeneralSettings.getVersionNumber(act);
		if (sysVersion.equals(mLastInstalledVersion)) {
			return false;
		} else {
			mLastInstalledVersion = sysVersion;
			return true;
		}
	}

	public boolean isInsistent() {
		return mInsistent;
	}

	public void setInsistent(boolean insistent) {
		mInsistent = insistent;
	}	
	
	public boolean isAutoPlayMsgs() {
		return mAutoPlayMsgs;
	}

	public void setAutoPlayMsgs(boolean autoPlayMsgs) {
		mAutoPlayMsgs = autoPlayMsgs;
	}	
	
	public int getHistorySize() {
		return mHistorySize;
	}

	public void setHistorySize(int historySize) {
		mHistorySize = historySize;
		mHistorySize = Math.min(mHistorySize, HISTORY_MAX_SIZE);
		mHistorySize = Math.max(mHistorySize, HISTORY_MIN_SIZE);
	}

	public void delete(Preferences prefs) {
		SharedPreferences.Editor editor = prefs.getSharedPreferences().edit();
		editor.remove("insistent");
		editor.remove("autoPlayMsgs");
		editor.remove("historySize");
		editor.commit();
	}

	public void save(Preferences prefs) {
		SharedPreferences.Editor editor = prefs.getSharedPreferences().edit();
		editor.putString("lastInstalledVersion", mLastInstalledVersion);
		editor.putBoolean("insistent", mInsistent);
		editor.putBoolean("autoPlayMsgs", mAutoPlayMsgs);
		editor.putInt("historySize", mHistorySize);
		editor.commit();
	}
	
	public static String getVersionNumber(Context context) {
		String version = UNKNOWN_VERSION;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "Package name not found", e);
		}
		return version;
	}	
	
}
