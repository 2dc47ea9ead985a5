package com.obmetra.email;

import android.content.Context;

import com.obmetra.email.service.MailService;

public class EmailSettings {

	/**
	 * Turns the mail service on when an account exists, else off.
	 */
	public static void setServicesEnabled(Context context) {
		setServicesEnabled(context, Preferences.getPreferences(context).getAccounts().length > 0);
	}

	/**
	 * On: checks mail now and schedules the next checks. Off: cancels the
	 * scheduled checks and the notification.
	 */
	public static void setServicesEnabled(Context context, boolean enabled) {
		if (enabled) {
			MailService.actionReschedule(context, true);
		} else {
			MailService.actionCancel(context);
		}
	}
}
