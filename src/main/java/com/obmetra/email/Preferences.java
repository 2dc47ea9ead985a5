package com.obmetra.email;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class Preferences {
	static Preferences sPreferences;

	SharedPreferences mSharedPreferences;

	private Preferences(Context context) {
		mSharedPreferences = context.getSharedPreferences("AndroidMail.Main", Context.MODE_PRIVATE);
	}

	public static synchronized Preferences getPreferences(Context context) {
		if (sPreferences == null) {
			sPreferences = new Preferences(context.getApplicationContext());
		}
		return sPreferences;
	}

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
