/*
 * Warms up a WalkieTalkie activity's UI, background state and media subsystems, and reacts to
 * phone call state changes. primeGuiStuff runs on the UI thread: it can switch to the History tab
 * with a toast, registers a PhoneListener for call state, and touches the recording dialog.
 * primeBackgroundStuff queues work on the activity's email checker that primes media, the history
 * and block lists, service state and saved settings. doOnDestroy unregisters the listener that
 * primeGuiStuff stored.
 */
package com.obmetra.ptt;

import android.content.res.AssetFileDescriptor;
import android.media.MediaRecorder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import com.obmetra.email.EmailSettings;
import com.obmetra.email.Preferences;
import com.obmetra.email.service.MailService;
import com.obmetra.ptt.audio.PlaybackHelper;
import com.obmetra.ptt.state.BlockFromList;
import com.obmetra.ptt.state.HistoryList;

public class WalkieTalkiePrimeCache {
	WalkieTalkie _activity;

	WalkieTalkiePrimeCache(WalkieTalkie activity) {
		_activity = activity;
	}

	public void primeGuiStuff(final boolean bLaunchedFromNotification) {
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				if (bLaunchedFromNotification) {
					_activity._tabHost.setCurrentTabByTag(WalkieTalkie.TAB.History.toString());
					// show a toast message
					Toast toast = Toast.makeText(_activity, R.string.retrieving_messages, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0 /* x */, 0 /* y */);
					toast.show();
				}
				// The instance is kept in _phoneListener so doOnDestroy can pass the same object
				// with LISTEN_NONE.
				_phoneListener = new PhoneListener();
				TelephonyHelper.getSingleton(_activity).getTelephonyManager().listen(_phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
				// Showing and at once dismissing the dialog makes the activity create it now, so
				// it is already built when recording starts.
				_activity.showDialog(WalkieTalkie.DIALOG_RECORDING);
				_activity.dismissDialog(WalkieTalkie.DIALOG_RECORDING);

			}
		});
	}

	public void primeBackgroundStuff(final boolean bPreventPrimeMediaServices) {
		// Prime a few things in the background...
		_activity.getEmailChecker().submit(new Runnable() {
			public void run() {
				// Passing true skips only the media warm-up; the singleton and settings steps
				// still run.
				if (!bPreventPrimeMediaServices) primeMediaServices();

				// prime history list
				HistoryList.getSingleton();
				// prime block from list
				BlockFromList.getSingleton();

				// set the service state
				EmailSettings.setServicesEnabled(_activity);

				// save settings if the installed version changed
				if (_activity.getGeneralSettings().updateLastInstalledVersion(_activity))
					_activity.getGeneralSettings().save(Preferences.getPreferences(_activity));
			}
		});
	}

	protected void primeMediaServices() {
		// prime them...
		try {
			// Each failure here is ignored, so a missing resource does not stop the later steps.
			AssetFileDescriptor afd = _activity.getResources().openRawResourceFd(R.raw.eot);
			afd.close();
			afd = _activity.getResources().openRawResourceFd(R.raw.tilt);
			afd.close();
		} catch (Exception ex) {}

		// let's try to preload the playback record and release
		try {
			AssetFileDescriptor afd = _activity.getResources().openRawResourceFd(R.raw.eot);
			PlaybackHelper player = new PlaybackHelper(_activity, afd);
			try {
				player.startPlaying();
			} finally {
				player.stopPlaying();
			}
		} catch (Exception ex) {}

		// This step has no try, so an exception here leaves the background Runnable.
		MediaRecorder mr = new MediaRecorder();
		mr.release();
	}

	PhoneListener _phoneListener;

	class PhoneListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Each branch posts its work with runOnUiThread; any state other than the three
			// handled is ignored.
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				_activity.runOnUiThread(new Runnable() {
					public void run() {
						_activity.listeners.fire.notifyPhoneBusy(false);
					}
				});
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
			case TelephonyManager.CALL_STATE_RINGING:
				_activity.runOnUiThread(new Runnable() {
					public void run() {
						MailService.cancelNotifications(_activity);
						_activity.getEmailChecker().cancelPlayback();
						_activity.listeners.fire.notifyPhoneBusy(true);
					}
				});
				break;
			}
		}
	};

	public void doOnDestroy() {
		// Null when primeGuiStuff never ran, so there is nothing to unregister.
		if (_phoneListener != null) {
			TelephonyHelper.getSingleton(_activity).getTelephonyManager().listen(_phoneListener, PhoneStateListener.LISTEN_NONE);
		}
	}
}
