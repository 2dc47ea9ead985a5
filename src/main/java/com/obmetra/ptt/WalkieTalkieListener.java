/*
 * Callbacks that a WalkieTalkie screen implements to learn about message checks, added history,
 * history playback, sent messages, phone busy state and recording start and stop. It also receives
 * forwarded activity results.
 */
package com.obmetra.ptt;

import android.content.Intent;

import com.obmetra.email.mail.Message;
import com.obmetra.ptt.audio.RecordingHelper;
import com.obmetra.ptt.state.HistoryRow;

public interface WalkieTalkieListener
{
	void notifyCheckingMessages(int iNewMessages);
	void notifyHistoryAdded(HistoryRow history, boolean bSelect);
	void notifyMessageSent(Message sentMsg);
	void notifyPlayingHistory(HistoryRow history);
	void notifyStoppedPlaying(HistoryRow history);
	void notifyPhoneBusy(boolean bBusy);
		
	void onActivityResult(int requestCode, int resultCode, Intent data);
	void notifyStartedRecording(RecordingHelper rh);
	void notifyStoppedRecording(RecordingHelper rh, boolean aborted);
}
