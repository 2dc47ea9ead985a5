package com.obmetra.email;

import android.content.Context;

import com.obmetra.email.service.MailService;

public class EmailSettings {

	public static void setServicesEnabled(Context context) {
		setServicesEnabled(context, Preferences.getPreferences(context).getAccounts().length > 0);
	}

	public static void setServicesEnabled(Context context, boolean enabled) {
		if (enabled) {
			MailService.actionReschedule(context, true);
		} else {
			MailService.actionCancel(context);
		}
	}
}
