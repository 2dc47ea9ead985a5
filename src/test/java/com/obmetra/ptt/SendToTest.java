package com.obmetra.ptt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Contacts;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obmetra.email.EmailAddressAdapter;
import com.obmetra.email.mail.Address;
import com.obmetra.ptt.state.SendToList;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue E, jobs 2 and 3: the Send To list, the contact picker and adding a contact. */
public class SendToTest extends AppTestBase {

	static ShadowActivity shadow(Activity a) {
		return Shadows.shadowOf(a);
	}

	/** Long-presses a list row and picks an item of the context menu it opens; false if not offered. */
	static boolean contextMenu(ListView list, int position, int itemId) {
		idle();
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem)items.getItem(i)).getItemId() == itemId) {
				menu.getListView().performItemClick(null, i, 0);
				idle();
				return true;
			}
		}
		menu.dismiss();
		return false;
	}

	/** Forgets the state singletons (as a new process would) so they read their files again. */
	static void reload(String... lazySingletons) throws Exception {
		for (String name : lazySingletons) {
			Field f = Class.forName("com.obmetra.ptt.state." + name + "$LazySingleton").getDeclaredField("g_singleton");
			f.setAccessible(true);
			Constructor<?> c = f.getType().getDeclaredConstructor();
			c.setAccessible(true);
			f.set(null, c.newInstance());
		}
	}

	/** Presses Add on the Send To tab: the contact picker opens. */
	SelectContactActivity openPicker(WalkieTalkie wt) {
		wt._sendToTab._btnAdd.performClick();
		ShadowActivity.IntentForResult started = shadow(wt).peekNextStartedActivityForResult();
		assertEquals(SelectContactActivity.class.getName(), started.intent.getComponent().getClassName());
		SelectContactActivity picker = Robolectric.buildActivity(SelectContactActivity.class, started.intent).setup().get();
		idle();
		return picker;
	}

	/** Hands the picker's result back to the main screen; returns the picked address. */
	Address returnPick(WalkieTalkie wt, Activity picker) {
		assertTrue(picker.isFinishing());
		Intent result = shadow(picker).getResultIntent();
		shadow(wt).receiveResult(shadow(wt).getNextStartedActivityForResult().intent, shadow(picker).getResultCode(), result);
		idle();
		return (Address)result.getSerializableExtra(SelectContactActivity.RESULT_KEY_ADDRESS);
	}

	Address pick(WalkieTalkie wt, ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		return returnPick(wt, (Activity)list.getContext());
	}

	static boolean[] checkMarks(ListView list) {
		idle();
		boolean[] marks = new boolean[SendToList.getSingleton().getCount()];
		for (int i = 0; i < marks.length; i++) {
			marks[i] = SendToList.getSingleton().getRow(i).getChecked();
			assertEquals(marks[i], list.isItemChecked(i));
		}
		return marks;
	}

	@Test
	public void sendToPicksContactsUpToTheFreeLimitAndKeepsThemOverARestart() throws Exception {
		newAccount("me", "imap", true);
		long annId = contacts.addContact("Ann", "ann@example.com");
		contacts.addContact("NoMail", null);
		contacts.addContact("Bob", "bob@example.com");
		contacts.addContact("Cyd", "cyd@example.com");
		WalkieTalkie wt = startMain();
		assertFalse(wt._sendToTab._btnSendNow.isEnabled());

		// the picker lists the contacts with an e-mail; each pick is a checked row
		ListView picker = openPicker(wt).getListView();
		assertEquals(3, picker.getCount());
		Address ann = pick(wt, picker, 0);
		assertEquals("ann@example.com", ann.getAddress());
		assertEquals(Integer.valueOf((int)annId), ann.getPersonId());
		pick(wt, openPicker(wt).getListView(), 1);
		ListView list = wt._sendToTab._listView;
		assertArrayEquals(new boolean[] { true, true }, checkMarks(list));
		assertTrue(wt._sendToTab._btnSendNow.isEnabled());

		// the free version stops at two recipients
		wt._sendToTab._btnAdd.performClick();
		assertEquals(wt.getString(R.string.max_recipients_reached), ShadowToast.getTextOfLatestToast());
		assertNull(shadow(wt).getNextStartedActivityForResult());

		// row menu: view Ann's contact, send Bob a sound, remove Ann
		assertTrue(contextMenu(list, 0, R.id.view_contact));
		Intent view = shadow(wt).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Contacts.People.CONTENT_URI + "/" + annId, view.getData().toString());
		assertTrue(contextMenu(list, 1, R.id.send_canned_sound));
		Intent sound = shadow(wt).getNextStartedActivity();
		assertEquals(SelectSoundActivity.class.getName(), sound.getComponent().getClassName());
		assertEquals("bob@example.com", ((ArrayList<Address>)sound.getSerializableExtra("recipients")).get(0).getAddress());
		assertTrue(contextMenu(list, 0, R.id.remove_contact));
		assertEquals(1, list.getCount());
		assertEquals("bob@example.com", SendToList.getSingleton().getRow(0).getAddress());

		// options menu: select none, then the list (with its check marks) outlives a restart
		shadow(wt).clickMenuItem(R.id.select_none);
		assertArrayEquals(new boolean[] { false }, checkMarks(list));
		main.pause().stop().destroy();
		reload("SendToSerializationHelper", "SendToList");
		wt = startMain();
		list = wt._sendToTab._listView;
		assertEquals("bob@example.com", SendToList.getSingleton().getRow(0).getAddress());
		assertArrayEquals(new boolean[] { false }, checkMarks(list));
		main.pause().resume(); // the list is saved: what follows is a change of the tick alone
		shadow(wt).clickMenuItem(R.id.select_all);
		assertArrayEquals(new boolean[] { true }, checkMarks(list));
		assertTrue(wt._sendToTab._btnSendNow.isEnabled());
		main.pause().stop().destroy();
		reload("SendToSerializationHelper", "SendToList");
		wt = startMain();
		list = wt._sendToTab._listView;
		assertArrayEquals(new boolean[] { true }, checkMarks(list));
		shadow(wt).clickMenuItem(R.id.clear_contacts);
		assertEquals(0, list.getCount());
	}

	@Test
	public void addContactSavesANewContactAndReturnsItAsThePick() throws Exception {
		newAccount("me", "imap", true);
		WalkieTalkie wt = startMain();
		SelectContactActivity picker = openPicker(wt);
		assertEquals(0, picker.getListView().getCount());
		shadow(picker).clickMenuItem(R.id.add_contact);
		ShadowActivity.IntentForResult started = shadow(picker).getNextStartedActivityForResult();
		AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class, started.intent).setup().get();

		// Save waits for a name and a valid e-mail
		EditText name = add.findViewById(R.id.name), email = add.findViewById(R.id.email);
		assertFalse(add._btnSave.isEnabled());
		name.setText("Dee");
		assertFalse(add._btnSave.isEnabled());
		email.setText("dee@");
		assertFalse(add._btnSave.isEnabled());
		email.setText("dee@example.com");
		name.setText("");
		assertFalse(add._btnSave.isEnabled());
		name.setText("Dee");
		assertTrue(add._btnSave.isEnabled());
		add._btnSave.performClick();

		// the new contact has the e-mail, and comes back through the picker to the Send To list
		Integer personId = EmailAddressAdapter.getPersonIdByEmail(add, "dee@example.com");
		assertNotNull(personId);
		assertTrue(add.isFinishing());
		Intent result = shadow(add).getResultIntent();
		Address dee = (Address)result.getSerializableExtra(AddContactActivity.RESULT_KEY_ADDRESS);
		assertEquals(personId, dee.getPersonId());
		assertEquals("Dee", dee.getPersonal());
		shadow(picker).receiveResult(started.intent, shadow(add).getResultCode(), result);
		assertEquals("dee@example.com", returnPick(wt, picker).getAddress());
		assertEquals(personId, SendToList.getSingleton().getRow(0).getPersonId());
		TextView listed = openPicker(wt).getListView().getChildAt(0).findViewById(R.id.name);
		assertEquals("Dee", listed.getText().toString());
	}
}
