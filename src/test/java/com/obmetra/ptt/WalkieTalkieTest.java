package com.obmetra.ptt;

import static org.junit.Assert.*;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ListView;

import com.obmetra.common.StringUtils;
import com.obmetra.email.Account;
import com.obmetra.email.MessagingController;
import com.obmetra.email.MessagingListener;
import com.obmetra.email.Preferences;
import com.obmetra.email.activity.setup.AccountSetupBasics;
import com.obmetra.email.mail.Address;
import com.obmetra.email.service.MailService;
import com.obmetra.ptt.audio.RecordingHelper;
import com.obmetra.ptt.state.BlockFromList;
import com.obmetra.ptt.state.HistoryList;
import com.obmetra.ptt.state.HistoryRow;
import com.obmetra.ptt.state.SendToList;
import com.obmetra.ptt.stubs.MicrophoneStandIn;

import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Issue E, jobs 1, 4, 5 and 6: first start, push to talk, receiving, the History tab. */
public class WalkieTalkieTest extends AppTestBase {

	/** Runs the main thread's due work, without moving its clock, until the condition holds. */
	static void settle(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1500; i++) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** Presses the button, holds it for millis and lets go. */
	static void hold(WalkieTalkie wt, Button button, long millis) throws InterruptedException {
		assertTrue(button.isEnabled());
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		settle("recording", () -> wt._currRecording != null && wt._currRecording.isStarted());
		Thread.sleep(millis);
		button.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Presses the button when recording can't start: the prepare dialog goes and the button is free again. */
	static void failToStart(WalkieTalkie wt, Button button) throws InterruptedException {
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		settle("start failed", () -> !wt._atomicPlayRecordBlocker.get()
				&& Shadows.shadowOf(wt).getDialogById(WalkieTalkie.DIALOG_PREPARE_TO_RECORD) == null
				&& Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
						.startsWith(wt.getString(R.string.failed_to_start_recording)));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** The date line of a History row as shown: its label and date. */
	static String dateOf(ListView list, int position) {
		HistoryRowView v = (HistoryRowView)list.getChildAt(position);
		return (v.getTextViewDateLabel().getText() + " " + v.getTextViewDate().getText()).trim();
	}

	@Test
	public void firstStartOpensSetupThenMainScreen() {
		WalkieTalkie first = Robolectric.buildActivity(WalkieTalkie.class).create().get();
		assertTrue(first.isFinishing());
		Intent setup = null, help = null;
		for (Intent i; (i = Shadows.shadowOf(first).getNextStartedActivity()) != null; ) {
			if (i.getComponent().getClassName().equals(AccountSetupBasics.class.getName())) {
				setup = i;
			} else {
				help = i;
			}
		}
		assertEquals(WalkieTalkieHelpActivity.class.getName(), help.getComponent().getClassName());
		WalkieTalkieHelpActivity helpScreen = Robolectric.buildActivity(WalkieTalkieHelpActivity.class, help).setup().get();
		Button begin = (Button)helpScreen.findViewById(R.id.btnOk);
		assertEquals(app.getString(R.string.help_btn_begin_setup), begin.getText().toString());
		begin.performClick();
		assertTrue(helpScreen.isFinishing());

		AccountSetupBasics basics = Robolectric.buildActivity(AccountSetupBasics.class, setup).setup().get();
		StartApp.type(basics, R.id.account_email, "me@example.com");
		StartApp.type(basics, R.id.account_password, "secret");
		StartApp.type(basics, R.id.account_incoming_host, "127.0.0.1");
		StartApp.type(basics, R.id.account_incoming_port, "" + greenMail.getImap().getPort());
		StartApp.type(basics, R.id.account_outgoing_host, "127.0.0.1");
		StartApp.type(basics, R.id.account_outgoing_port, "" + greenMail.getSmtp().getPort());
		basics.findViewById(R.id.account_save).performClick();
		assertEquals(MailService.class.getName(),
				Shadows.shadowOf(app).getNextStartedService().getComponent().getClassName());

		main = Robolectric.buildActivity(WalkieTalkie.class, Shadows.shadowOf(basics).getNextStartedActivity()).setup();
		WalkieTalkie wt = main.get();
		assertFalse(wt.isFinishing());
		assertEquals("me@example.com", wt.getAccount().getEmail());
		assertEquals(2, wt.getTabWidget().getTabCount());
		assertEquals("[Send To] [History] ", StartApp.texts(wt.getTabWidget()));
		assertEquals(WalkieTalkie.TAB.Sendto, wt.getCurrentTab());
		wt._tabHost.setCurrentTabByTag(WalkieTalkie.TAB.History.toString());
		assertNotNull(wt._historyTab);
	}

	@Test
	public void holdingSendRecordsAndSendsToCheckedRecipients() throws Exception {
		Account me = newAccount("me", "imap", true);
		for (String name : new String[] { "ann", "bob", "cyd" }) {
			Address a = new Address(newAccount(name, "imap", false).getEmail(), name);
			a.setChecked(true);
			SendToList.getSingleton().addAddress(a);
		}
		WalkieTalkie wt = startMain();
		Button send = wt._sendToTab._btnSendNow;
		ListView recipients = wt._sendToTab._listView; // a tap unticks cyd: the mail is for ann and bob
		recipients.performItemClick(recipients.getChildAt(2), 2, recipients.getItemIdAtPosition(2));

		// a recording under a second is thrown away
		hold(wt, send, 0);
		settle("short recording dropped", () -> ShadowToast.getLatestToast() != null && !wt.isRecording());
		assertEquals(wt.getString(R.string.empty_recording), ShadowToast.getTextOfLatestToast());
		assertEquals(0, new File(RecordingHelper.AUDIO_DIR_PREFIX).list().length);
		assertEquals(0, HistoryList.getSingleton().getCount());

		// no folder for the recording, then no start sound: told, and the microphone let go
		File recordDir = new File(RecordingHelper.AUDIO_DIR_PREFIX);
		FileUtils.deleteDirectory(recordDir);
		FileUtils.touch(recordDir);
		failToStart(wt, send);
		recordDir.delete();
		DataSource.setFileDescriptorTransform((fd, offset) -> "sound");
		ShadowMediaPlayer.addException(DataSource.toDataSource("sound"), new IOException("no sound"));
		failToStart(wt, send);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, MicrophoneStandIn.g_last.getState());
		DataSource.reset();

		// the mail goes out only once the test lets it, so the row is seen "sending" first
		CountDownLatch outgoing = new CountDownLatch(1);
		MessagingController.getInstance(app).checkMail(app, me, new MessagingListener() {
			@Override
			public void checkMailStarted(Context context, Account account) {
				try {
					outgoing.await();
				} catch (InterruptedException e) {
				}
			}
		});
		hold(wt, send, 1200);
		waitFor("row in History", () -> wt._historyTab != null && wt._historyTab._listView.getChildCount() == 1
				&& !wt.isRecording());
		assertEquals(WalkieTalkie.TAB.History, wt.getCurrentTab());
		HistoryRow row = wt._historyTab.getSelectedHistoryRow();
		assertTrue(row.getSubject().matches("PTT \\d+"));
		assertEquals("ann, bob", row.getTo());
		ListView list = wt._historyTab._listView;
		assertEquals(wt.getString(R.string.msg_sending), dateOf(list, 0));
		outgoing.countDown();
		waitFor("sent", () -> dateOf(list, 0).startsWith(wt.getString(R.string.msg_sent)));
		assertEquals(wt.getString(R.string.msg_sent) + " " + StringUtils.dateTimeToString(row.getDateSent()),
				dateOf(list, 0));
		assertFalse(new File(RecordingHelper.AUDIO_DIR_PREFIX, new File(row.getFullFilepath()).getName()).exists());

		assertTrue(greenMail.waitForIncomingEmail(10000, 2));
		for (MimeMessage m : greenMail.getReceivedMessages()) {
			assertEquals(row.getSubject(), m.getSubject());
			assertEquals("me <me@example.com>", m.getFrom()[0].toString());
			assertEquals("ann <ann@example.com>, bob <bob@example.com>", InternetAddress.toString(m.getAllRecipients()));
			Multipart mp = (Multipart)m.getContent();
			assertTrue(((String)mp.getBodyPart(0).getContent()).matches("(?s).+from:.+\ncode2:.+\ncode:.+"));
			assertTrue(mp.getBodyPart(1).isMimeType("audio/3gpp"));
			assertArrayEquals(FileUtils.readFileToByteArray(new File(row.getFullFilepath())),
					IOUtils.toByteArray(mp.getBodyPart(1).getInputStream()));
		}
		assertEquals(2, greenMail.getReceivedMessages().length);

		// History can't keep a copy: the failure is told, and the button is free again
		File historyDir = new File(HistoryList.AUDIO_DIR_PREFIX);
		FileUtils.deleteDirectory(historyDir);
		FileUtils.touch(historyDir);
		hold(wt, send, 1200);
		settle("send failed", () -> !wt.isRecording() && !wt._atomicPlayRecordBlocker.get()
				&& ShadowToast.getTextOfLatestToast().startsWith(wt.getString(R.string.failed_to_create_send_msg)));
	}

	@Test
	public void receivedMessageIsCheckedPlayedAndDeleted() throws Exception {
		Account me = newAccount("me", "imap", true);
		Account friend = newAccount("friend", "imap", false);
		WalkieTalkie wt = startMain();
		MimeMessage wire = sendPtt(friend, me);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		wire.writeTo(raw);
		greenMail.getUserManager().getUser(me.getEmail()).deliver(new MimeMessage(Session.getInstance(new Properties()),
				new ByteArrayInputStream(raw.toString("UTF-8").replace("code2:", "code2:x").getBytes("UTF-8"))));

		// no folder for History yet: told once, and the message waits for the next check
		File historyDir = new File(HistoryList.AUDIO_DIR_PREFIX);
		Files.createSymbolicLink(historyDir.toPath(), new File(historyDir, "missing").toPath());
		checkMail();
		ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 1500 && ShadowToast.shownToastCount() == 0; i++) { // one task at a time: a loop floods it
			if (looper.isIdle()) {
				Thread.sleep(20);
			} else {
				looper.runOneTask();
			}
		}
		Thread.sleep(500);
		for (int i = 0; i < 100 && !looper.isIdle(); i++) {
			looper.runOneTask();
		}
		assertEquals(1, ShadowToast.shownToastCount());
		assertFalse(wt.getEmailChecker().bPlayingMessages);
		assertEquals(wt.getString(R.string.ptt_failed_play), ShadowToast.getTextOfLatestToast());
		historyDir.delete();

		// the forged copy is dropped, the real one is kept, shown, played; both leave the server
		checkMail();
		waitFor("message heard", () -> HistoryList.getSingleton().getCount() == 1
				&& HistoryList.getSingleton().getRow(0).getPlayed() && greenMail.getReceivedMessages().length == 0);
		HistoryRow row = HistoryList.getSingleton().getRow(0);
		assertEquals(WalkieTalkie.TAB.History, wt.getCurrentTab());
		assertSame(row, wt._historyTab.getSelectedHistoryRow());
		assertEquals("friend <friend@example.com>", row.getFromAddress().toString());
		assertEquals(wire.getSubject(), row.getSubject());
		assertArrayEquals(IOUtils.toByteArray(((Multipart)wire.getContent()).getBodyPart(1).getInputStream()),
				FileUtils.readFileToByteArray(new File(row.getFullFilepath())));
		assertNotNull(Shadows.shadowOf(wt).getDialogById(WalkieTalkie.DIALOG_PLAYING));

		// away from the app: a notification; back in it, the message comes in
		ShadowNotificationManager notes = Shadows.shadowOf(
				(NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE));
		main.pause();
		sendPtt(friend, me);
		checkMail();
		waitFor("notification", () -> notes.size() == 1);
		main.resume();
		assertEquals(0, notes.size());
		waitFor("second message", () -> HistoryList.getSingleton().getCount() == 2
				&& greenMail.getReceivedMessages().length == 0);

		// a blocked sender's message stays on the server
		BlockFromList.getSingleton().addAddress(new Address("FRIEND@example.com"));
		sendPtt(friend, me);
		Service service = checkMail();
		waitFor("check done", () -> Shadows.shadowOf(service).isStoppedBySelf());
		idle();
		assertEquals(1, greenMail.getReceivedMessages().length);
		assertEquals(2, HistoryList.getSingleton().getCount());
	}

	@Test
	public void historyReplaysRepliesDeletesClearsAndKeepsItsSize() throws Exception {
		Account me = newAccount("me", "imap", true);
		Account friend = newAccount("friend", "imap", false);
		GeneralSettings settings = new GeneralSettings(Preferences.getPreferences(app));
		settings.setAutoPlayMsgs(false);
		settings.setHistorySize(20);
		settings.save(Preferences.getPreferences(app));
		for (int i = 0; i < 20; i++) {
			File f = new File(HistoryList.AUDIO_DIR_PREFIX, "old" + i + ".ptt");
			FileUtils.touch(f);
			HistoryList.getSingleton().addNewRow(new HistoryRow("old" + i, new Date(), null, null, "ann",
					"PTT " + i, f.getPath(), new Address[] { new Address("ann@example.com") }));
		}
		WalkieTalkie wt = startMain();
		MimeMessage wire = sendPtt(friend, me);
		checkMail();
		waitFor("message in History", () -> HistoryList.getSingleton().getRow(0).getFrom() != null
				&& !wt.getEmailChecker().bPlayingMessages && greenMail.getReceivedMessages().length == 0);
		HistoryList history = HistoryList.getSingleton();
		assertEquals(20, history.getCount());
		assertEquals("old1", history.getRow(19).getMsgId());
		assertFalse(new File(HistoryList.AUDIO_DIR_PREFIX, "old0.ptt").exists());
		HistoryRow row = history.getRow(0);
		assertFalse(row.getPlayed());
		assertNull(Shadows.shadowOf(wt).getDialogById(WalkieTalkie.DIALOG_PLAYING));

		// Replay plays the selected row
		assertSame(row, wt._historyTab.getSelectedHistoryRow());
		wt._historyTab._btnReplay.performClick();
		waitFor("playing", () -> Shadows.shadowOf(wt).getDialogById(WalkieTalkie.DIALOG_PLAYING) != null);
		ShadowMediaPlayer player = Shadows.shadowOf(wt.getEmailChecker()._currPlayback.getMediaPlayer());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(DataSource.toDataSource(row.getFullFilepath()), player.getDataSource());
		waitFor("played", () -> row.getPlayed() && !wt.isAudioBusy() && !wt._atomicPlayRecordBlocker.get()
				&& wt._historyTab._btnSendNow.isEnabled());

		// holding Reply answers the sender
		Button reply = wt._historyTab._btnSendNow;
		assertEquals(wt.getString(R.string.hold_to_reply), reply.getText().toString());
		hold(wt, reply, 1200);
		String answer = "PTT RE:" + wire.getSubject().substring(4);
		waitFor("reply", () -> greenMail.getReceivedMessages().length == 1);
		MimeMessage sent = greenMail.getReceivedMessages()[0];
		assertEquals(answer, sent.getSubject());
		assertEquals("friend <friend@example.com>", sent.getAllRecipients()[0].toString());
		waitFor("reply in History", () -> history.getCount() == 21 && !wt.isRecording());

		// delete a row from its menu, then clear the whole history
		HistoryRow answered = history.getRow(0);
		assertTrue(SendToTest.contextMenu(wt._historyTab._listView, 0, R.id.delete_message));
		assertEquals(20, wt._historyTab._listView.getCount());
		assertEquals(-1, wt._historyTab.findRowPosition(answered));
		RoboMenu menu = new RoboMenu(wt);
		wt.onCreateOptionsMenu(menu);
		wt.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.clearHistory).isVisible());
		wt.onOptionsItemSelected(menu.findItem(R.id.clearHistory));
		idle();
		assertEquals(0, history.getCount());
		assertEquals(0, wt._historyTab._listView.getCount());
		assertFalse(wt._historyTab._btnReplay.isEnabled());
	}
}
