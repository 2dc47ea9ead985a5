package com.obmetra.email;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.Serializable;
import java.util.UUID;

public class Account implements Serializable {
	private static final long serialVersionUID = 1L;

	String mUuid;
	String mName;
	String mEmail;
	String mStoreUri;
	String mTransportUri;
	String mLocalStoreUri;
	String mRingtone;
	boolean mVibrate;

	public Account(Context context) {
		mUuid = UUID.randomUUID().toString();
		mLocalStoreUri = "local://localhost"
				+ new File(context.getFilesDir(), "localstore/" + mUuid).getAbsolutePath();
		mRingtone = "content://settings/system/notification_sound";
	}

	Account(Preferences preferences, String uuid) {
		mUuid = uuid;
		refresh(preferences);
	}

	public void refresh(Preferences preferences) {
		SharedPreferences prefs = preferences.getSharedPreferences();
		mName = prefs.getString(mUuid + ".name", null);
		mEmail = prefs.getString(mUuid + ".email", null);
		mStoreUri = prefs.getString(mUuid + ".storeUri", null);
		mTransportUri = prefs.getString(mUuid + ".transportUri", null);
		mLocalStoreUri = prefs.getString(mUuid + ".localStoreUri", mLocalStoreUri);
		mRingtone = prefs.getString(mUuid + ".ringtone", mRingtone);
		mVibrate = prefs.getBoolean(mUuid + ".vibrate", false);
	}

	public void save(Preferences preferences) {
		SharedPreferences prefs = preferences.getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		String uuids = prefs.getString("accountUuids", "");
		if (!("," + uuids + ",").contains("," + mUuid + ",")) {
			editor.putString("accountUuids", uuids.length() == 0 ? mUuid : uuids + "," + mUuid);
		}
		editor.putString(mUuid + ".name", mName);
		editor.putString(mUuid + ".email", mEmail);
		editor.putString(mUuid + ".storeUri", mStoreUri);
		editor.putString(mUuid + ".transportUri", mTransportUri);
		editor.putString(mUuid + ".localStoreUri", mLocalStoreUri);
		editor.putString(mUuid + ".ringtone", mRingtone);
		editor.putBoolean(mUuid + ".vibrate", mVibrate);
		editor.commit();
	}

	public void delete(Preferences preferences) {
		SharedPreferences prefs = preferences.getSharedPreferences();
		StringBuilder uuids = new StringBuilder();
		for (String uuid : prefs.getString("accountUuids", "").split(",")) {
			if (uuid.length() > 0 && !uuid.equals(mUuid)) {
				uuids.append(uuids.length() > 0 ? "," : "").append(uuid);
			}
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("accountUuids", uuids.toString());
		for (String key : new String[] { "name", "email", "storeUri", "transportUri",
				"localStoreUri", "ringtone", "vibrate" }) {
			editor.remove(mUuid + "." + key);
		}
		editor.commit();
	}

	public String getUuid() {
		return mUuid;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	public String getStoreUri() {
		return mStoreUri;
	}

	public void setStoreUri(String storeUri) {
		mStoreUri = storeUri;
	}

	public String getTransportUri() {
		return mTransportUri;
	}

	public void setTransportUri(String transportUri) {
		mTransportUri = transportUri;
	}

	public String getLocalStoreUri() {
		return mLocalStoreUri;
	}

	public String getRingtone() {
		return mRingtone;
	}

	public void setRingtone(String ringtone) {
		mRingtone = ringtone;
	}

	public boolean isVibrate() {
		return mVibrate;
	}

	public void setVibrate(boolean vibrate) {
		mVibrate = vibrate;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Account && ((Account)o).mUuid.equals(mUuid);
	}

	@Override
	public int hashCode() {
		return mUuid.hashCode();
	}
}
