package com.obmetra.inappbilling;

import android.content.Context;
import android.content.SharedPreferences;

public class OneTimeUpgradeTracker {
	static final String PREFS_NAME = "inapp_upgrade";
	static final String PREF_UPGRADED = "upgraded";

	static OneTimeUpgradeTracker g_singleton;

	boolean _bUpgraded;

	public static synchronized OneTimeUpgradeTracker getSingleton(Context context) {
		if (g_singleton == null) {
			g_singleton = new OneTimeUpgradeTracker();
			g_singleton._bUpgraded = getPreferences(context).getBoolean(PREF_UPGRADED, false);
		}
		return g_singleton;
	}

	static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public synchronized boolean isUpgraded() {
		return _bUpgraded;
	}

	public synchronized void setUpgraded(boolean value) {
		_bUpgraded = value;
	}

	public synchronized void saveToPreferences(Context context) {
		getPreferences(context).edit().putBoolean(PREF_UPGRADED, _bUpgraded).commit();
	}
}
