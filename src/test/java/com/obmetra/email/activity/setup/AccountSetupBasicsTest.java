package com.obmetra.email.activity.setup;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.obmetra.email.Account;
import com.obmetra.email.Preferences;
import com.obmetra.ptt.AppTestBase;
import com.obmetra.ptt.R;
import com.obmetra.ptt.WalkieTalkie;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AccountSetupBasicsTest {
	private static void type(AccountSetupBasics a, int id, String text) {
		((EditText)a.findViewById(id)).setText(text);
	}

	@Before
	public void setUp() throws Exception {
		AppTestBase.setStatic(Preferences.class, "sPreferences", null);
	}

	@Test
	public void savesNewAccountAndEditsIt() {
		AccountSetupBasics a = Robolectric.setupActivity(AccountSetupBasics.class);
		Button save = (Button)a.findViewById(R.id.account_save);
		type(a, R.id.account_password, "p@ss word");
		type(a, R.id.account_incoming_host, "localhost");
		type(a, R.id.account_incoming_port, "3110");
		type(a, R.id.account_outgoing_host, "localhost");
		type(a, R.id.account_outgoing_port, "3025");
		assertFalse(save.isEnabled());
		type(a, R.id.account_email, "joe");
		assertFalse(save.isEnabled());
		type(a, R.id.account_email, "joe@example.com");
		assertTrue(save.isEnabled());
		a.findViewById(R.id.account_type_pop3).performClick();
		save.performClick();

		Account[] accounts = Preferences.getPreferences(a).getAccounts();
		assertEquals(1, accounts.length);
		Account account = accounts[0];
		assertEquals("joe", account.getName());
		assertEquals("joe@example.com", account.getEmail());
		assertEquals("pop3://joe%40example.com:p%40ss%20word@localhost:3110", account.getStoreUri());
		assertEquals("smtp://joe%40example.com:p%40ss%20word@localhost:3025", account.getTransportUri());
		Intent next = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(WalkieTalkie.class.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());

		AccountSettings.actionSettings(a, account);
		Intent edit = Shadows.shadowOf(a).getNextStartedActivity();
		AccountSettings s = Robolectric.buildActivity(AccountSettings.class, edit).setup().get();
		assertEquals("p@ss word", ((EditText)s.findViewById(R.id.account_password)).getText().toString());
		type(s, R.id.account_name, "Joe Bloggs");
		type(s, R.id.account_incoming_port, "3995");
		s.findViewById(R.id.account_save).performClick();
		account.refresh(Preferences.getPreferences(s));
		assertEquals("Joe Bloggs", account.getName());
		assertEquals("pop3://joe%40example.com:p%40ss%20word@localhost:3995", account.getStoreUri());
		assertEquals("smtp://joe%40example.com:p%40ss%20word@localhost:3025", account.getTransportUri());
	}
}
