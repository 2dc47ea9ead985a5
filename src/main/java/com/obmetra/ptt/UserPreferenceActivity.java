/*
 * Edits one account's ringtone and vibrate flags plus app-wide insistent, autoplay and
 * history-size settings in a preference screen. The account arrives as a serialized intent extra,
 * and its values and the general settings are copied into the preference widgets on creation. They
 * are reloaded from storage on resume and written back from the widgets on pause and on the Back
 * key.
 */
package com.obmetra.ptt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.RingtonePreference;
import android.view.KeyEvent;

import com.obmetra.email.Account;
import com.obmetra.email.Preferences;

public class UserPreferenceActivity
extends PreferenceActivity
{
	private static final String EXTRA_ACCOUNT = "account";

	
    /**
     * The account must be Serializable, since onCreate reads it back with getSerializableExtra.
     */
    public static void actionSettings(Context context, Account account)
    {
        Intent i = new Intent(context, UserPreferenceActivity.class);
        i.putExtra(EXTRA_ACCOUNT, account);
        
        context.startActivity(i);
    }
	
    
	private static final String PREFERENCE_RINGTONE = "account_ringtone";
	private static final String PREFERENCE_VIBRATE = "account_vibrate";

	private static final String PREFERENCE_INSISTENT = "general_insistent";
	private static final String PREFERENCE_AUTOPLAY_MSGS = "general_autoplay_msgs";
	private static final String PREFERENCE_HISTORY_SIZE = "general_history_size";
	
    
	private Account mAccount;
	private RingtonePreference mAccountRingtone;
	private CheckBoxPreference mAccountVibrate;
	
	private GeneralSettings _generalSettings;
	private CheckBoxPreference mGeneralInsistent;
	private CheckBoxPreference mGeneralAutoPlayMsgs;
	private ListPreference mGeneralHistorySize;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Assumes the intent came from actionSettings; without the extra mAccount is null and the
		// calls below fail.
		mAccount = (Account)getIntent().getSerializableExtra(EXTRA_ACCOUNT);
		
        addPreferencesFromResource(R.xml.user_preferences);
        
        // Account ringtone
        mAccountRingtone = (RingtonePreference) findPreference(PREFERENCE_RINGTONE);
        
        // The account's ringtone is written into the preference's SharedPreferences because
        // RingtonePreference reads its current value from there; saveSettings reads it back the
        // same way.
        SharedPreferences prefs = mAccountRingtone.getPreferenceManager().getSharedPreferences();
        prefs.edit().putString(PREFERENCE_RINGTONE, mAccount.getRingtone()).commit();

        // Account vibrate
        mAccountVibrate = (CheckBoxPreference)findPreference(PREFERENCE_VIBRATE);
        mAccountVibrate.setChecked(mAccount.isVibrate());


        _generalSettings = new GeneralSettings(Preferences.getPreferences(this));
        
        // General insistent
        mGeneralInsistent = (CheckBoxPreference)findPreference(PREFERENCE_INSISTENT);
        mGeneralInsistent.setChecked(_generalSettings.isInsistent());

        
        // General autoplay
        mGeneralAutoPlayMsgs = (CheckBoxPreference)findPreference(PREFERENCE_AUTOPLAY_MSGS);
        mGeneralAutoPlayMsgs.setChecked(_generalSettings.isAutoPlayMsgs());

        // General history size
        mGeneralHistorySize = (ListPreference)findPreference(PREFERENCE_HISTORY_SIZE);
        // The list stores sizes as strings, so the int is converted and its matching entry label
        // is shown as the summary.
        mGeneralHistorySize.setValue(String.valueOf(_generalSettings.getHistorySize()));
        mGeneralHistorySize.setSummary(mGeneralHistorySize.getEntry());
        
        mGeneralHistorySize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			// Updates the summary and value itself and returns false so the framework does not
			// apply the change a second time. The new value must be one of the list's values, or
			// the index is -1 and the array lookup throws.
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
		        final String summary = newValue.toString();
		        int index = mGeneralHistorySize.findIndexOfValue(summary);
		        mGeneralHistorySize.setSummary(mGeneralHistorySize.getEntries()[index]);
		        mGeneralHistorySize.setValue(summary);
				return false;
			}
		});
	}

	
	/**
	 * Reloads stored state so changes made elsewhere while paused are not overwritten by the next
	 * save.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		Preferences savePrefs = Preferences.getPreferences(this);
		mAccount.refresh(savePrefs);
		
		_generalSettings.refresh(savePrefs);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		saveSettings();
	}
	
	/**
	 * Copies widget state into the account and general settings objects first, then persists both
	 * through Preferences.
	 */
	private void saveSettings()
	{
        mAccount.setVibrate(mAccountVibrate.isChecked());

        SharedPreferences prefs = mAccountRingtone.getPreferenceManager().getSharedPreferences();
        mAccount.setRingtone(prefs.getString(PREFERENCE_RINGTONE, null));

        _generalSettings.setInsistent(mGeneralInsistent.isChecked());
        _generalSettings.setAutoPlayMsgs(mGeneralAutoPlayMsgs.isChecked());
        // The list value must be a numeric string, or parseInt throws NumberFormatException.
        _generalSettings.setHistorySize(Integer.parseInt(mGeneralHistorySize.getValue()));
        
		Preferences savePrefs = Preferences.getPreferences(this);
        mAccount.save(savePrefs);
        _generalSettings.save(savePrefs);
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Saves before passing Back on; onPause then saves the same values again.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
	        saveSettings();
		}
		return super.onKeyDown(keyCode, event);
	}
}
