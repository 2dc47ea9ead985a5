package com.obmetra.email.activity.setup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.obmetra.email.Account;
import com.obmetra.email.EmailAddressValidator;
import com.obmetra.email.EmailSettings;
import com.obmetra.email.Preferences;
import com.obmetra.email.Utility;
import com.obmetra.ptt.R;
import com.obmetra.ptt.WalkieTalkie;

public class AccountSetupBasics extends Activity implements TextWatcher {
	protected EditText mNameView, mEmailView, mPasswordView;
	protected EditText mIncomingHostView, mIncomingPortView, mOutgoingHostView, mOutgoingPortView;
	protected RadioGroup mTypeView;
	protected Button mSaveButton;

	private final EmailAddressValidator mEmailValidator = new EmailAddressValidator();

	public static void actionNewAccount(Context context) {
		context.startActivity(new Intent(context, AccountSetupBasics.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_setup_basics);

		mNameView = (EditText)findViewById(R.id.account_name);
		mEmailView = (EditText)findViewById(R.id.account_email);
		mPasswordView = (EditText)findViewById(R.id.account_password);
		mTypeView = (RadioGroup)findViewById(R.id.account_type);
		mIncomingHostView = (EditText)findViewById(R.id.account_incoming_host);
		mIncomingPortView = (EditText)findViewById(R.id.account_incoming_port);
		mOutgoingHostView = (EditText)findViewById(R.id.account_outgoing_host);
		mOutgoingPortView = (EditText)findViewById(R.id.account_outgoing_port);
		mSaveButton = (Button)findViewById(R.id.account_save);

		for (EditText view : new EditText[] { mEmailView, mPasswordView,
				mIncomingHostView, mIncomingPortView, mOutgoingHostView, mOutgoingPortView }) {
			view.addTextChangedListener(this);
		}
		mSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSave();
			}
		});
		afterTextChanged(null);
	}

	protected void onSave() {
		final Account account = new Account(this);
		final String email = text(mEmailView);
		account.setName(email.substring(0, email.indexOf('@')));
		setServers(account);
		account.save(Preferences.getPreferences(this));
		EmailSettings.setServicesEnabled(this);
		WalkieTalkie.actionHandleAccount(this, account);
		finish();
	}

	protected void setServers(Account account) {
		final String email = text(mEmailView);
		final String userInfo = Uri.encode(email) + ":" + Uri.encode(mPasswordView.getText().toString());
		final String scheme = mTypeView.getCheckedRadioButtonId() == R.id.account_type_pop3 ? "pop3" : "imap";
		account.setEmail(email);
		account.setStoreUri(scheme + "://" + userInfo + "@" + text(mIncomingHostView) + ":" + text(mIncomingPortView));
		account.setTransportUri("smtp://" + userInfo + "@" + text(mOutgoingHostView) + ":" + text(mOutgoingPortView));
	}

	private static String text(EditText view) {
		return view.getText().toString().trim();
	}

	@Override
	public void afterTextChanged(Editable s) {
		final boolean enable = Utility.requiredFieldValid(mEmailView)
				&& mEmailValidator.isValid(text(mEmailView))
				&& Utility.requiredFieldValid(mPasswordView)
				&& Utility.requiredFieldValid(mIncomingHostView)
				&& Utility.requiredFieldValid(mIncomingPortView)
				&& Utility.requiredFieldValid(mOutgoingHostView)
				&& Utility.requiredFieldValid(mOutgoingPortView);
		mSaveButton.setEnabled(enable);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
