package com.obmetra.ptt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.obmetra.email.mail.Address;
import com.obmetra.ptt.state.CannedList;
import com.obmetra.ptt.state.CannedRow;
import com.obmetra.ptt.state.CannedSerializationHelper;
import com.obmetra.ptt.state.HistoryList;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.time.Duration;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Issue E, job 8: the canned sounds, unpacked from the app's assets, played and sent. */
public class CannedSoundsTest extends AppTestBase {

	SelectSoundActivity open(Address to) {
		SelectSoundActivity s = Robolectric.buildActivity(SelectSoundActivity.class,
				SelectSoundActivity.createIntent(app, new Address[] { to }, null)).setup().get();
		waitFor("the sounds listed", () -> s.listAdapter != null);
		idle();
		return s;
	}

	static long[] mtimes() {
		File[] files = new File(CannedSerializationHelper.CANNED_DIR_PREFIX).listFiles();
		long[] out = new long[files.length];
		for (int i = 0; i < files.length; i++) {
			out[i] = files[i].lastModified();
		}
		return out;
	}

	@Test
	public void soundsAreUnpackedOnceListedPlayedAndSent() throws Exception {
		newAccount("me", "imap", true);
		WalkieTalkie wt = startMain();
		Address bob = new Address("bob@example.com", "Bob");
		SelectSoundActivity s = open(bob);
		ListView list = s.getListView();
		assertEquals(3, list.getCount());
		assertEquals("beep", ((TextView)list.getChildAt(0).findViewById(R.id.name)).getText().toString());
		for (CannedRow row : CannedList.getSingleton().getRows()) {
			assertTrue(new File(row.getFullFilepath()).length() > 0);
		}
		// opened again, nothing is unpacked anew; after a restart the list is read back from its file
		long[] before = mtimes();
		CannedList sounds = CannedList.getSingleton();
		s.finish();
		Thread.sleep(1100);
		s = open(bob);
		assertSame(sounds, CannedList.getSingleton());
		s.finish();
		setStatic(CannedList.class, "g_singleton", null);
		setStatic(CannedSerializationHelper.class, "g_singleton", null);
		SelectSoundActivity.g_stateLastModified = 0;
		s = open(bob);
		list = s.getListView();
		assertEquals(3, list.getCount());
		assertArrayEquals(before, mtimes());

		// play: the sound's player runs until the sound ends
		list.getChildAt(0).findViewById(R.id.play).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, Shadows.shadowOf(s._currPlayer.getMediaPlayer()).getState());
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertNull(s._currPlayer);

		// send: picking a sound mails it to the recipient and adds it to the History
		CannedRow chirp = CannedList.getSingleton().getRow(1);
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		SelectSoundActivity sent = s;
		waitFor("the sound sent", () -> sent.isFinishing() && greenMail.getReceivedMessages().length == 1
				&& HistoryList.getSingleton().getCount() == 1 && HistoryList.getSingleton().getRow(0).getDateSent() != null);
		MimeMessage mail = greenMail.getReceivedMessages()[0];
		assertEquals("bob@example.com", ((InternetAddress)mail.getAllRecipients()[0]).getAddress());
		assertTrue(mail.getSubject().startsWith("PTT "));
		MimeBodyPart part = (MimeBodyPart)((MimeMultipart)mail.getContent()).getBodyPart(1);
		assertEquals("chirp.wav", part.getFileName());
		File canned = new File(chirp.getFullFilepath());
		assertArrayEquals(FileUtils.readFileToByteArray(canned), IOUtils.toByteArray(part.getInputStream()));
		assertEquals(mail.getSubject(), HistoryList.getSingleton().getRow(0).getSubject());
		assertTrue(canned.exists()); // a canned sound stays after it is sent
	}
}
