package com.obmetra.email;

import static org.junit.Assert.*;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.obmetra.email.mail.Address;
import com.obmetra.email.mail.Flag;
import com.obmetra.email.mail.Folder;
import com.obmetra.email.mail.Message;
import com.obmetra.email.mail.Store;
import com.obmetra.email.mail.internet.MimeMessage;
import com.obmetra.email.mail.store.LocalStore.LocalAttachmentBodyPart;
import com.obmetra.email.provider.AttachmentProvider;
import com.obmetra.email.service.MailService;
import com.obmetra.ptt.MessageUtils;
import com.obmetra.ptt.WalkieTalkie;
import com.obmetra.ptt.audio.RecordingHelper;
import com.obmetra.ptt.state.BlockFromList;

import jakarta.mail.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The mail core against GreenMail on loopback: a recording sent through
 * MessagingController, fetched by a mail check into the local store and
 * checked by MessageUtils; blocked senders; remote deletes.
 */
@RunWith(RobolectricTestRunner.class)
public class MailCoreTest {
	GreenMail mGreenMail;
	GreenMailUser mBob;
	Application mApp;
	MessagingController mController;

	@Before
	public void setUp() {
		mGreenMail = new GreenMail(new ServerSetup[] { ServerSetupTest.SMTP.dynamicPort(),
				ServerSetupTest.IMAP.dynamicPort(), ServerSetupTest.POP3.dynamicPort() });
		mGreenMail.start();
		mGreenMail.setUser("ann@example.com", "ann@example.com", "ann+pw");
		mBob = mGreenMail.setUser("bob@example.com", "bob@example.com", "bob+pw");
		mApp = RuntimeEnvironment.getApplication();
		Preferences.sPreferences = null;
		MessagingController.sInstance = null;
		mController = MessagingController.getInstance(mApp);
	}

	@After
	public void tearDown() {
		mGreenMail.stop();
	}

	Account account(String user, String name, String protocol) {
		Account a = new Account(mApp);
		a.setName(name);
		a.setEmail(user + "@example.com");
		String server = "://" + Uri.encode(a.getEmail()) + ":" + Uri.encode(user + "+pw") + "@"
				+ mGreenMail.getSmtp().getBindTo() + ":";
		int port = protocol.equals("imap") ? mGreenMail.getImap().getPort() : mGreenMail.getPop3().getPort();
		a.setStoreUri(protocol + server + port);
		a.setTransportUri("smtp" + server + mGreenMail.getSmtp().getPort());
		a.save(Preferences.getPreferences(mApp));
		return a;
	}

	static class Listener extends MessagingListener {
		CountDownLatch mDone;
		int[] mCounts;
		String mFailure;

		Listener(int count) {
			mDone = new CountDownLatch(count);
		}

		@Override
		public void sendMessageCompleted(Account account, Message message) {
			mDone.countDown();
		}

		@Override
		public void synchronizeMailboxFinished(Account account, String folder, int unheard, int newPtt, int newAny) {
			mCounts = new int[] { unheard, newPtt, newAny };
		}

		@Override
		public void checkMailFinished(Context context, Account account) {
			mDone.countDown();
		}

		@Override
		public void checkMailFailed(Context context, Account account, String reason) {
			mFailure = reason;
			mDone.countDown();
		}

		void await() throws InterruptedException {
			assertTrue(mDone.await(30, TimeUnit.SECONDS));
			assertNull(mFailure);
		}
	}

	int[] check(Account account) throws Exception {
		Listener l = new Listener(1);
		mController.checkMail(mApp, account, l);
		l.await();
		return l.mCounts;
	}

	Message[] local(Account account) throws Exception {
		Folder f = Store.getInstance(account.getLocalStoreUri(), mApp).getFolder("INBOX");
		f.open(Folder.OpenMode.READ_WRITE);
		return f.getMessages(null);
	}

	File recording(String name, int size) throws Exception {
		File f = new File(RecordingHelper.AUDIO_DIR_PREFIX, name);
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		FileUtils.writeByteArrayToFile(f, bytes);
		return f;
	}

	void deliver(String raw) throws Exception {
		mBob.deliver(new jakarta.mail.internet.MimeMessage(Session.getInstance(new Properties()),
				new ByteArrayInputStream(raw.getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	public void recordingTravelsAndOnlyTheIntactOneIsValid() throws Exception {
		Account ann = account("ann", "Ann Example", "imap");
		Account bob = account("bob", "Bob", "imap");
		Listener sent = new Listener(2);
		mController.replaceListener(sent);
		Address[] toBob = { new Address("bob@example.com") };
		File rec = recording("ptt_test.3GPP", 3000);
		MimeMessage good = new RecordingHelper(mApp, ann, toBob, null, rec.getName(), rec.getPath())
				.createAndSendMessage();
		assertTrue(good.getUid().startsWith("Local-"));
		// attachment grown after its codes were made
		File rec2 = recording("ptt_grown.3GPP", 2000);
		MimeMessage grown = RecordingHelper.createMessage(mApp, ann, toBob, "PTT 42", rec2.getName(), rec2.getPath());
		FileUtils.writeByteArrayToFile(rec2, new byte[10], true);
		assertTrue(mController.sendMessage(ann, grown, null));
		sent.await();
		assertNotNull(good.getSentDate());
		assertTrue(mGreenMail.waitForIncomingEmail(10000, 2));

		jakarta.mail.internet.MimeMessage wire = null;
		for (jakarta.mail.internet.MimeMessage m : mGreenMail.getReceivedMessages()) {
			if (m.getSubject().equals(good.getSubject())) {
				wire = m;
			}
		}
		jakarta.mail.Multipart mp = (jakarta.mail.Multipart)wire.getContent();
		assertEquals(2, mp.getCount());
		assertTrue(mp.getBodyPart(1).isMimeType("audio/3gpp"));
		assertEquals("ptt_test.3GPP", mp.getBodyPart(1).getFileName());
		assertArrayEquals(FileUtils.readFileToByteArray(rec), IOUtils.toByteArray(mp.getBodyPart(1).getInputStream()));
		String text = (String)mp.getBodyPart(0).getContent();
		assertTrue(text, text.contains("from:") && text.contains("\ncode2:") && text.contains("\ncode:"));

		// a copy with a changed code, one whose codes lack their closing "=", and one from a blocked sender
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wire.writeTo(out);
		String raw = out.toString("UTF-8");
		deliver(raw.replace("code2:", "code2:x"));
		deliver(raw.replaceAll("(from|code2?):([^=\\s]+)=", "$1:$2"));
		BlockFromList.getSingleton().addAddress(new Address("EVE@example.com"));
		deliver(raw.replaceFirst("(?m)^From: .*$", "From: Eve <eve@example.com>"));

		assertArrayEquals(new int[] { 4, 4, 4 }, check(bob));
		Message[] msgs = local(bob);
		assertEquals(4, msgs.length);
		int valid = 0;
		for (Message m : msgs) {
			assertTrue(m.isSet(Flag.X_DOWNLOADED_FULL));
			assertEquals("ann@example.com", m.getFrom()[0].getAddress());
			assertEquals("bob@example.com", m.getRecipients(Message.RecipientType.TO)[0].getAddress());
			LocalAttachmentBodyPart part = MessageUtils.isValidPttMessage(bob, m);
			if (part != null) {
				valid++;
				assertEquals(good.getSubject(), m.getSubject());
				assertEquals("Ann Example", m.getFrom()[0].getPersonal());
				assertEquals("audio/3gpp", part.getMimeType());
				File att = AttachmentProvider.getFile(mApp,
						AttachmentProvider.getAttachmentUri(bob, part.getAttachmentId()));
				assertArrayEquals(FileUtils.readFileToByteArray(rec), FileUtils.readFileToByteArray(att));
			}
		}
		assertEquals(1, valid);
		assertArrayEquals(new int[] { 4, 0, 0 }, check(bob));
	}

	@Test
	public void deletedMessageLeavesServer() throws Exception {
		for (String protocol : new String[] { "imap", "pop3" }) {
			Account bob = account("bob", "Bob", protocol);
			deliver("From: ann@example.com\r\nTo: bob@example.com\r\nSubject: PTT 7\r\n\r\nhi\r\n");
			deliver("From: ann@example.com\r\nTo: bob@example.com\r\nSubject: lunch\r\n\r\nnoon?\r\n");
			assertArrayEquals(protocol, new int[] { 1, 1, 2 }, check(bob));
			Message ptt = null;
			for (Message m : local(bob)) {
				if (m.getSubject().startsWith("PTT ")) {
					ptt = m;
				} else {
					assertFalse(m.isSet(Flag.X_DOWNLOADED_FULL));
				}
			}
			mController.deleteMessage(bob, "INBOX", ptt, null);
			mController.processPendingCommands(bob);
			for (int i = 0; i < 100 && mGreenMail.getReceivedMessages().length > 1; i++) {
				Thread.sleep(100);
			}
			assertEquals(protocol, 1, mGreenMail.getReceivedMessages().length);
			assertEquals("lunch", mGreenMail.getReceivedMessages()[0].getSubject());
			assertArrayEquals(protocol, new int[] { 0, 0, 0 }, check(bob));
			assertEquals(1, local(bob).length);
			mGreenMail.purgeEmailFromAllMailboxes();
		}
	}

	@Test
	public void mailServiceNotifiesAndSchedules() throws Exception {
		account("bob", "Bob", "imap");
		deliver("From: ann@example.com\r\nTo: bob@example.com\r\nSubject: PTT 9\r\n\r\nhi\r\n");
		EmailSettings.setServicesEnabled(mApp);
		Intent start = Shadows.shadowOf(mApp).getNextStartedService();
		Robolectric.buildService(MailService.class, start).create().startCommand(0, 1);
		ShadowNotificationManager nm = Shadows.shadowOf(
				(NotificationManager)mApp.getSystemService(Context.NOTIFICATION_SERVICE));
		AlarmManager am = (AlarmManager)mApp.getSystemService(Context.ALARM_SERVICE);
		for (int i = 0; i < 100 && Shadows.shadowOf(am).peekNextScheduledAlarm() == null; i++) {
			Thread.sleep(100);
		}
		assertNotNull(Shadows.shadowOf(am).peekNextScheduledAlarm());
		assertEquals(1, nm.size());
		Notification n = nm.getAllNotifications().get(0);
		assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
		assertEquals(WalkieTalkie.class.getName(),
				Shadows.shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		MailService.cancelNotifications(mApp);
		assertEquals(0, nm.size());
	}
}
