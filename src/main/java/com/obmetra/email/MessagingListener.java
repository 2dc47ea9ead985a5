package com.obmetra.email;

import android.content.Context;

import com.obmetra.email.mail.Message;

public class MessagingListener {
	public void sendMessageCompleted(Account account, Message message) {
	}

	public void checkMailStarted(Context context, Account account) {
	}

	public void checkMailFinished(Context context, Account account) {
	}

	public void checkMailFailed(Context context, Account account, String reason) {
	}

	public void synchronizeMailboxFinished(Account account, String folder,
			int unheardPtt, int newPtt, int newAny) {
	}
}
