package com.obmetra.email;

import android.content.Context;

import com.obmetra.email.mail.Message;

/**
 * Told by MessagingController of its work; every method does nothing
 * here, subclasses pick what they need.
 */
public class MessagingListener {
	public void sendMessageCompleted(Account account, Message message) {
	}

	public void checkMailStarted(Context context, Account account) {
	}

	public void checkMailFinished(Context context, Account account) {
	}

	public void checkMailFailed(Context context, Account account, String reason) {
	}

	/**
	 * @param unheardPtt local PTT messages not yet deleted
	 * @param newPtt PTT messages fetched by this check
	 * @param newAny messages of any kind fetched by this check
	 */
	public void synchronizeMailboxFinished(Account account, String folder,
			int unheardPtt, int newPtt, int newAny) {
	}
}
