package com.obmetra.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.telephony.TelephonyManager;
import android.view.View;

import com.obmetra.email.mail.Address;
import com.obmetra.ptt.audio.PlaybackHelper;
import com.obmetra.ptt.state.HistoryList;
import com.obmetra.ptt.state.HistoryRow;
import com.obmetra.ptt.state.SendToList;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowTelephonyManager;

/** Issue E, job 15: a phone call stops playback and the buttons until the phone is idle again. */
public class PhoneCallTest extends AppTestBase {

	static void assertButtons(WalkieTalkie wt, boolean enabled) {
		for (View b : new View[] { wt._sendToTab._btnSendNow, wt._historyTab._btnSendNow, wt._historyTab._btnReplay }) {
			assertEquals(enabled, b.isEnabled());
		}
	}

	@Test
	public void ringingCancelsPlaybackAndDisablesButtonsUntilIdle() throws Exception {
		newAccount("me", "imap", true);
		Address ann = new Address("ann@example.com", "Ann");
		ann.setChecked(true);
		SendToList.getSingleton().addAddress(ann);
		File audio = new File(HistoryList.AUDIO_DIR_PREFIX, "1.ptt");
		FileUtils.writeByteArrayToFile(audio, new byte[100]);
		WalkieTalkie wt = startMain();
		HistoryList.getSingleton().addNewRow(new HistoryRow("1", new Date(), "Ann", ann, "me",
				"PTT 1", audio.getPath(), new Address[] { ann }));
		wt._tabHost.setCurrentTabByTag(WalkieTalkie.TAB.History.toString());
		idle();
		wt._historyTab._listView.performItemClick(null, 0, 0); // the user picks the row
		assertButtons(wt, true);

		wt._historyTab._btnReplay.performClick();
		while (!wt.getEmailChecker().isPlayingBack()) { // the clock stands: it plays on
			Thread.sleep(20);
			idle();
		}
		PlaybackHelper playing = wt.getEmailChecker()._currPlayback;
		ShadowTelephonyManager phone = Shadows.shadowOf(TelephonyHelper.getSingleton(wt).getTelephonyManager());
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		wt.getEventQueue().submit(() -> { }).get(10, TimeUnit.SECONDS); // the replay ends
		idle();
		assertTrue(playing.wasCancelled());
		assertFalse(wt.getEmailChecker().isPlayingBack());
		assertTrue(wt.isAudioBusy());
		assertButtons(wt, false);

		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle();
		assertFalse(wt.isAudioBusy());
		assertButtons(wt, true);
	}
}
