package com.obmetra.email.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.obmetra.email.Account;
import com.obmetra.email.MessagingController;
import com.obmetra.email.Preferences;
import com.obmetra.email.mail.Folder;
import com.obmetra.email.mail.Message;
import com.obmetra.email.mail.MessagingException;
import com.obmetra.email.mail.store.LocalStore;
import com.obmetra.ptt.R;

public class AccountSettings extends AccountSetupBasics {
	private static final String LOG_TAG = AccountSettings.class.getSimpleName();
	private static final String EXTRA_ACCOUNT = "account";

	private Account mAccount;

	public static void actionSettings(Context context, Account account) {
		Intent i = new Intent(context, AccountSettings.class);
		i.putExtra(EXTRA_ACCOUNT, account);
		context.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAccount = (Account)getIntent().getSerializableExtra(EXTRA_ACCOUNT);

		findViewById(R.id.account_name_row).setVisibility(View.VISIBLE);
		mNameView.setText(mAccount.getName());
		mEmailView.setText(mAccount.getEmail());

		final Uri store = Uri.parse(mAccount.getStoreUri());
		final String userInfo = store.getEncodedUserInfo();
		mPasswordView.setText(Uri.decode(userInfo.substring(userInfo.indexOf(':') + 1)));
		mTypeView.check("pop3".equals(store.getScheme()) ? R.id.account_type_pop3 : R.id.account_type_imap);
		setServer(store, mIncomingHostView, mIncomingPortView);
		setServer(Uri.parse(mAccount.getTransportUri()), mOutgoingHostView, mOutgoingPortView);
	}

	private static void setServer(Uri uri, EditText hostView, EditText portView) {
		hostView.setText(uri.getHost());
		if (uri.getPort() != -1) {
			portView.setText(String.valueOf(uri.getPort()));
		}
	}

	private static String mailbox(String storeUri) {
		final Uri uri = Uri.parse(storeUri);
		final String userInfo = uri.getEncodedUserInfo();
		return uri.getScheme() + "://" + userInfo.substring(0, userInfo.indexOf(':'))
				+ "@" + uri.getHost() + ":" + uri.getPort();
	}

	@Override
	protected void onSave() {
		final String oldMailbox = mailbox(mAccount.getStoreUri());
		mAccount.setName(mNameView.getText().toString().trim());
		setServers(mAccount);
		if (!oldMailbox.equals(mailbox(mAccount.getStoreUri()))) {
			// another mailbox's uids may repeat the old one's: its next check must fetch it whole
			try {
				Folder inbox = MessagingController.getInstance(getApplication()).openLocalInbox(mAccount);
				for (Message message : inbox.getMessages(null)) {
					((LocalStore.LocalMessage)message).destroy();
				}
			} catch (MessagingException e) {
				Log.e(LOG_TAG, "failed to drop the old mailbox's messages", e);
			}
		}
		mAccount.save(Preferences.getPreferences(this));
		finish();
	}
}
