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

import com.obmetra.email.Account;
import com.obmetra.email.MessagingController;
import com.obmetra.email.MessagingListener;
import com.obmetra.email.Preferences;
import com.obmetra.ptt.GeneralSettings;
import com.obmetra.ptt.R;
import com.obmetra.ptt.WalkieTalkie;

import java.util.concurrent.atomic.AtomicInteger;

public class MailService extends Service {
	static final String ACTION_CHECK_MAIL = "com.obmetra.email.intent.action.MAIL_SERVICE_WAKEUP";
	static final String ACTION_CANCEL = "com.obmetra.email.intent.action.MAIL_SERVICE_CANCEL";
	static final int CHECK_INTERVAL_MINUTES = 5;
	static final String CHANNEL_ID = "new_messages";
	static final int NOTIFICATION_ID_NEW_MESSAGES = 1;

	/** Always checks now: every caller asks for checkNow. */
	public static void actionReschedule(Context context, boolean checkNow) {
		Intent i = new Intent(context, MailService.class);
		i.setAction(ACTION_CHECK_MAIL);
		context.startService(i);
	}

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
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			getAlarmManager().cancel(getCheckMailIntent());
			cancelNotifications(this);
			stopSelf(startId);
		} else {
			checkMail(startId);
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

	void reschedule() {
		PendingIntent pi = getCheckMailIntent();
		if (Preferences.getPreferences(this).getAccounts().length == 0) {
			getAlarmManager().cancel(pi);
		} else {
			getAlarmManager().set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + CHECK_INTERVAL_MINUTES * 60 * 1000L, pi);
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
