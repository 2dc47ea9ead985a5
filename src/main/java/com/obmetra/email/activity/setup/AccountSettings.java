package com.obmetra.email.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.obmetra.email.Account;
import com.obmetra.email.Preferences;
import com.obmetra.ptt.R;

public class AccountSettings extends AccountSetupBasics {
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

	@Override
	protected void onSave() {
		mAccount.setName(mNameView.getText().toString().trim());
		setServers(mAccount);
		mAccount.save(Preferences.getPreferences(this));
		finish();
	}
}
