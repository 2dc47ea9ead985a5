package com.obmetra.email;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class Preferences {
	static Preferences sPreferences;

	Context mContext;
	SharedPreferences mSharedPreferences;

	private Preferences(Context context) {
		mContext = context;
		mSharedPreferences = context.getSharedPreferences("AndroidMail.Main", Context.MODE_PRIVATE);
	}

	public static synchronized Preferences getPreferences(Context context) {
		// a new Application (each Robolectric test has one) gets its own preferences
		if (sPreferences == null || sPreferences.mContext != context.getApplicationContext()) {
			sPreferences = new Preferences(context.getApplicationContext());
		}
		return sPreferences;
	}

	/**
	 * The saved accounts, in the order they were first saved.
	 */
	public Account[] getAccounts() {
		ArrayList<Account> accounts = new ArrayList<Account>();
		for (String uuid : mSharedPreferences.getString("accountUuids", "").split(",")) {
			if (uuid.length() > 0) {
				accounts.add(new Account(this, uuid));
			}
		}
		return accounts.toArray(new Account[0]);
	}

	public SharedPreferences getSharedPreferences() {
		return mSharedPreferences;
	}
}
