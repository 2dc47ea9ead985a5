package com.obmetra.email.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.obmetra.email.Account;
import com.obmetra.email.MessagingController;
import com.obmetra.email.MessagingListener;
import com.obmetra.email.Preferences;
import com.obmetra.ptt.GeneralSettings;
import com.obmetra.ptt.R;
import com.obmetra.ptt.WalkieTalkie;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Checks the accounts' mail at their check interval (AlarmManager) and
 * posts a notification for new PTT messages while the main screen is not
 * in front.
 */
public class MailService extends Service {
	public static final String LOG_TAG = MailService.class.getSimpleName();
	static final String ACTION_CHECK_MAIL = "com.obmetra.email.intent.action.MAIL_SERVICE_WAKEUP";
	static final String ACTION_RESCHEDULE = "com.obmetra.email.intent.action.MAIL_SERVICE_RESCHEDULE";
	static final String ACTION_CANCEL = "com.obmetra.email.intent.action.MAIL_SERVICE_CANCEL";
	static final String EXTRA_CHECK_NOW = "checkNow";
	static final String CHANNEL_ID = "new_messages";
	static final int NOTIFICATION_ID_NEW_MESSAGES = 1;

	/**
	 * Schedules the next mail check; with checkNow, checks first.
	 */
	public static void actionReschedule(Context context, boolean checkNow) {
		Intent i = new Intent(context, MailService.class);
		i.setAction(ACTION_RESCHEDULE);
		i.putExtra(EXTRA_CHECK_NOW, checkNow);
		context.startService(i);
	}

	/**
	 * Cancels the scheduled mail checks and the notification.
	 */
	public static void actionCancel(Context context) {
		Intent i = new Intent(context, MailService.class);
		i.setAction(ACTION_CANCEL);
		context.startService(i);
	}

	public static void cancelNotifications(Context context) {
		NotificationManager nm = (NotificationManager)context.getSystemService(
				Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFICATION_ID_NEW_MESSAGES);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_CHECK_MAIL.equals(action)
				|| (ACTION_RESCHEDULE.equals(action) && intent.getBooleanExtra(EXTRA_CHECK_NOW, false))) {
			checkMail(startId);
		} else {
			if (ACTION_CANCEL.equals(action)) {
				getAlarmManager().cancel(getCheckMailIntent());
				cancelNotifications(this);
			} else {
				reschedule();
			}
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	void checkMail(final int startId) {
		Account[] accounts = Preferences.getPreferences(this).getAccounts();
		if (accounts.length == 0) {
			reschedule();
			stopSelf(startId);
			return;
		}
		final AtomicInteger pending = new AtomicInteger(accounts.length);
		MessagingListener listener = new MessagingListener() {
			@Override
			public void synchronizeMailboxFinished(Account account, String folder,
					int unheardPtt, int newPtt, int newAny) {
				WalkieTalkie wt = WalkieTalkie.getInstance();
				if (newPtt > 0 && (wt == null || wt.isPaused())) {
					notifyNewMessages(account, unheardPtt);
				}
			}

			@Override
			public void checkMailFinished(Context context, Account account) {
				done();
			}

			@Override
			public void checkMailFailed(Context context, Account account, String reason) {
				done();
			}

			void done() {
				if (pending.decrementAndGet() == 0) {
					reschedule();
					stopSelf(startId);
				}
			}
		};
		for (Account account : accounts) {
			MessagingController.getInstance(getApplication()).checkMail(this, account, listener);
		}
	}

	/**
	 * Sets the alarm for the next check at the shortest interval of the
	 * accounts; none when no account checks automatically.
	 */
	void reschedule() {
		int minutes = -1;
		for (Account account : Preferences.getPreferences(this).getAccounts()) {
			int interval = account.getAutomaticCheckIntervalMinutes();
			if (interval > 0 && (minutes < 0 || interval < minutes)) {
				minutes = interval;
			}
		}
		PendingIntent pi = getCheckMailIntent();
		if (minutes < 0) {
			getAlarmManager().cancel(pi);
		} else {
			Log.d(LOG_TAG, "next mail check in " + minutes + " minutes");
			getAlarmManager().set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + minutes * 60 * 1000L, pi);
		}
	}

	AlarmManager getAlarmManager() {
		return (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	}

	PendingIntent getCheckMailIntent() {
		Intent i = new Intent(this, MailService.class);
		i.setAction(ACTION_CHECK_MAIL);
		return PendingIntent.getService(this, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	void notifyNewMessages(Account account, int unheard) {
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		String text = getString(R.string.notification_new_messages, unheard);
		builder.setSmallIcon(R.drawable.notify_icon_new_message)
				.setTicker(text)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(this, 0,
						WalkieTalkie.actionHandleAccountIntent(this, account),
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		if (account.getRingtone() != null) {
			builder.setSound(Uri.parse(account.getRingtone()));
		}
		if (account.isVibrate()) {
			builder.setDefaults(Notification.DEFAULT_VIBRATE);
		}
		Notification notification = builder.build();
		if (new GeneralSettings(Preferences.getPreferences(this)).isInsistent()) {
			notification.flags |= Notification.FLAG_INSISTENT;
		}
		nm.notify(NOTIFICATION_ID_NEW_MESSAGES, notification);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
