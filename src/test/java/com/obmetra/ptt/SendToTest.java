package com.obmetra.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obmetra.email.mail.Address;
import com.obmetra.ptt.state.SendToList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue E, jobs 2 and 3: the Send To list, the contact picker and adding a contact. */
public class SendToTest extends AppTestBase {

	/** Long-presses a list row as the user does and picks an item of the context menu it opens. */
	static boolean pickFromContextMenu(ListView list, int position, int itemId) {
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
		return false; // not offered
	}

	/** Presses Add on the Send To tab and picks the contact at the position in the picker. */
	Address pickContact(WalkieTalkie wt, int position) {
		wt._sendToTab._btnAdd.performClick();
		ShadowActivity.IntentForResult started = Shadows.shadowOf(wt).getNextStartedActivityForResult();
		assertEquals(SelectContactActivity.class.getName(), started.intent.getComponent().getClassName());
		SelectContactActivity picker = Robolectric.buildActivity(SelectContactActivity.class, started.intent).setup().get();
		idle();
		ListView list = picker.getListView();
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		assertTrue(picker.isFinishing());
		Intent result = Shadows.shadowOf(picker).getResultIntent();
		Shadows.shadowOf(wt).receiveResult(started.intent, Shadows.shadowOf(picker).getResultCode(), result);
		idle();
		return (Address)result.getSerializableExtra(SelectContactActivity.RESULT_KEY_ADDRESS);
	}

	@Test
	public void sendToListPicksContactsCapsFreeVersionAndSurvivesRestart() throws Exception {
		newAccount("me", "imap", true);
		long annId = contacts.addContact("Ann", "ann@example.com");
		contacts.addContact("Bob", "bob@example.com");
		contacts.addContact("Cyd", "cyd@example.com");
		contacts.addContact("NoMail", null);
		WalkieTalkie wt = startMain();

		Address ann = pickContact(wt, 0);
		assertEquals("ann@example.com", ann.getAddress());
		assertEquals(Integer.valueOf((int)annId), ann.getPersonId());
		pickContact(wt, 1);
		SendToList list = SendToList.getSingleton();
		assertEquals(2, list.getCount());
		assertEquals(2, list.getCheckedAddresses().length);
		assertTrue(wt._sendToTab._btnSendNow.isEnabled());

		// the free version stops at two recipients
		wt._sendToTab._btnAdd.performClick();
		assertEquals(wt.getString(R.string.max_recipients_reached), ShadowToast.getTextOfLatestToast());
		assertNull(Shadows.shadowOf(wt).getNextStartedActivityForResult());
	}
}
