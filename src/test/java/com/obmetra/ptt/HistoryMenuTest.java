package com.obmetra.ptt;

import static com.obmetra.ptt.SendToTest.contextMenu;
import static com.obmetra.ptt.SendToTest.shadow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Contacts;
import android.widget.ListView;
import android.widget.TextView;

import com.obmetra.email.EmailAddressAdapter;
import com.obmetra.email.mail.Address;
import com.obmetra.ptt.state.BlockFromList;
import com.obmetra.ptt.state.HistoryList;
import com.obmetra.ptt.state.HistoryRow;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Issue E, jobs 7 and 9: a History row's menu, and the block list it fills. */
public class HistoryMenuTest extends AppTestBase {

	/** Shows the History tab with rows as the mail check adds them (newest first). */
	static ListView historyWith(WalkieTalkie wt, Address... froms) {
		wt._tabHost.setCurrentTabByTag(WalkieTalkie.TAB.History.toString());
		for (int i = 0; i < froms.length; i++) {
			Address from = froms[i];
			String id = "" + (i + 1);
			Address[] to = { from != null ? from : new Address("ann@example.com") };
			wt.getHandler().postAddHistoryRow(new HistoryRow(id, new Date(), from == null ? null : from.toFriendly(),
					from, "me@example.com", "PTT " + id, HistoryList.AUDIO_DIR_PREFIX + "/" + id + ".3gpp", to), true, false);
		}
		idle();
		return wt._historyTab._listView;
	}

	@Test
	public void historyRowMenuActsOnTheSender() throws Exception {
		newAccount("me", "imap", true);
		long annId = contacts.addContact("Ann", "ann@example.com");
		WalkieTalkie wt = startMain();
		Address eve = new Address("eve@example.com", "Eve");
		ListView list = historyWith(wt, null, new Address((int)annId, "ann@example.com", "Ann"), eve);
		assertEquals(3, list.getCount());

		// a sent message has no sender to act on; a contact's offers View contact, not Add
		assertFalse(contextMenu(list, 2, R.id.block_sender));
		assertFalse(contextMenu(list, 2, R.id.add_contact));
		assertFalse(contextMenu(list, 1, R.id.add_contact));
		assertTrue(contextMenu(list, 1, R.id.view_contact));
		assertEquals(Contacts.People.CONTENT_URI + "/" + annId, shadow(wt).getNextStartedActivity().getData().toString());

		// a stranger's: Add contact opens the form filled in; saving adds Eve to the contacts
		assertFalse(contextMenu(list, 0, R.id.view_contact));
		assertTrue(contextMenu(list, 0, R.id.add_contact));
		ShadowActivity.IntentForResult started = shadow(wt).getNextStartedActivityForResult();
		AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class, started.intent).setup().get();
		assertEquals("Eve", add._editName.getText().toString());
		add._btnSave.performClick();
		shadow(wt).receiveResult(started.intent, shadow(add).getResultCode(), shadow(add).getResultIntent());
		assertEquals(wt.getString(R.string.add_contact_succeeded), ShadowToast.getTextOfLatestToast());
		assertNotNull(EmailAddressAdapter.getPersonIdByEmail(app, "eve@example.com"));

		// Send canned sound replies to the sender, under the message's subject
		assertTrue(contextMenu(list, 0, R.id.send_canned_sound));
		Intent sound = shadow(wt).getNextStartedActivity();
		assertEquals(SelectSoundActivity.class.getName(), sound.getComponent().getClassName());
		assertEquals("eve@example.com", ((ArrayList<Address>)sound.getSerializableExtra("recipients")).get(0).getAddress());
		assertEquals("PTT 3", sound.getStringExtra("replyToSubject"));

		// Block sender
		assertTrue(contextMenu(list, 0, R.id.block_sender));
		assertEquals(wt.getString(R.string.msg_blocked_sender) + eve, ShadowToast.getTextOfLatestToast());
		assertTrue(BlockFromList.getSingleton().containsAddress(new Address("EVE@example.com")));
	}

	@Test
	public void blockListShowsBlockedSendersAndRemovesOne() throws Exception {
		newAccount("me", "imap", true);
		WalkieTalkie wt = startMain();
		BlockFromList blocked = BlockFromList.getSingleton();
		blocked.addAddress(new Address("zed@example.com"));
		blocked.addAddress(new Address("eve@example.com", "Eve"));
		historyWith(wt);
		shadow(wt).clickMenuItem(R.id.manage_block_list);
		Intent intent = shadow(wt).getNextStartedActivity();
		ManageBlockListActivity manage = Robolectric.buildActivity(ManageBlockListActivity.class, intent).setup().get();
		idle();
		ListView list = manage.getListView();
		assertEquals(2, list.getCount());
		assertEquals("Eve", ((TextView)list.getChildAt(0).findViewById(R.id.name)).getText().toString());
		assertEquals("eve@example.com", ((TextView)list.getChildAt(0).findViewById(R.id.address)).getText().toString());
		assertEquals("zed@example.com", ((TextView)list.getChildAt(1).findViewById(R.id.name)).getText().toString());

		assertTrue(contextMenu(list, 0, R.id.remove_blocked_sender));
		assertEquals(1, list.getCount());
		assertFalse(blocked.containsAddress(new Address("eve@example.com")));

		// the main screen keeps the list when it pauses
		main.pause().resume();
		SendToTest.reload("BlockFromSerializationHelper", "BlockFromList");
		assertEquals(1, BlockFromList.getSingleton().getCount());
		assertTrue(BlockFromList.getSingleton().containsAddress(new Address("zed@example.com")));
	}
}
