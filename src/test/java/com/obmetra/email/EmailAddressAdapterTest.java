package com.obmetra.email;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.obmetra.email.mail.Address;
import com.obmetra.ptt.stubs.ContactsStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmailAddressAdapterTest {
	@Test
	public void listsContactsWithAnEmail() {
		ContactsStandIn contacts = ContactsStandIn.install();
		long carl = contacts.addContact("Carl", "carl@example.org");
		contacts.addContact("Bob", null);
		long ann = contacts.addContact("Ann", "ann@example.com");
		Context context = RuntimeEnvironment.getApplication();

		EmailAddressAdapter adapter = new EmailAddressAdapter(context);
		adapter.changeCursor(adapter.runQueryOnBackgroundThread(null));
		assertEquals(2, adapter.getCount());
		View row = adapter.getView(0, null, new FrameLayout(context));
		Address address = adapter.unbindView(row);
		assertEquals(Integer.valueOf((int)ann), address.getPersonId());
		assertEquals("ann@example.com", address.getAddress());
		assertEquals("Ann", address.getPersonal());

		assertEquals(Integer.valueOf((int)carl), EmailAddressAdapter.getPersonIdByEmail(context, "Carl@Example.org"));
		assertNull(EmailAddressAdapter.getPersonIdByEmail(context, "bob@example.com"));
	}
}
