/*
 * Records microphone audio to a 3GPP file under the record directory, or wraps an existing file,
 * and emails it as an attachment. The constructor derives a message number from the clock and
 * builds a subject from it or from the subject being replied to. startRecording stores the start
 * time in _lMillisLength, and stopRecording turns that into the duration. createAndSendMessage
 * builds a MIME message with a text part carrying hashed sender and code lines plus the audio
 * attachment, and hands it to MessagingController. The second constructor creates no recorder and
 * marks the file to be kept after sending.
 */
package com.obmetra.ptt.audio;

import android.app.Application;
import android.media.MediaRecorder;
import android.net.Uri;
import android.util.Log;

import com.obmetra.email.Account;
import com.obmetra.email.MessagingController;
import com.obmetra.email.mail.Address;
import com.obmetra.email.mail.Message;
import com.obmetra.email.mail.MessagingException;
import com.obmetra.email.mail.internet.MimeBodyPart;
import com.obmetra.email.mail.internet.MimeMessage;
import com.obmetra.email.mail.internet.MimeMultipart;
import com.obmetra.email.mail.internet.TextBody;
import com.obmetra.email.mail.store.LocalStore;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.ptt.MiscUtils;
import com.obmetra.ptt.R;
import com.obmetra.ptt.WalkieTalkie;
import com.obmetra.ptt.state.FileHolderInterface;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class RecordingHelper implements FileHolderInterface {
	public static final String LOG_TAG = RecordingHelper.class
			.getSimpleName();

	public final static String AUDIO_MIME_TYPE = "audio/3gpp";
	public final static String AUDIO_EXT = ".3GPP";
	public static final String AUDIO_DIR_PREFIX = WalkieTalkie.DIR_PREFIX +
			"/record";

	/**
	 * Null after stopRecording, and never set by the constructor that wraps an existing file.
	 */
	MediaRecorder _recorder;
	/**
	 * Holds the start timestamp while recording and the elapsed milliseconds after a successful
	 * stop. Zero means not started, or that a stop failed or was repeated.
	 */
	long _lMillisLength;
	long _lMsgNum;
	String _strFileName;
	String _strFilePath;
	boolean _bDeleteFileAfterSent;
	MimeMessage _message;
	Address[] _recipients;
	String _strSubject;
	Application _application;
	Account _account;
	
	public RecordingHelper(Application application, Account account,
			Address[] recipients, String replyToSubject) 
		throws IllegalStateException, IOException {
		_application = application;
		_account = account;
		_recipients = recipients;
		_lMsgNum = generateMsgNum();
		_strSubject = generateSubject(_lMsgNum, replyToSubject);
		new File(AUDIO_DIR_PREFIX).mkdirs();
		// Example: message number 12345 gives "ptt_12345.3GPP" inside AUDIO_DIR_PREFIX.
		_strFileName = "ptt_" + _lMsgNum + AUDIO_EXT;
		_strFilePath = AUDIO_DIR_PREFIX + "/" + _strFileName;
		_bDeleteFileAfterSent = true;
		_recorder = new MediaRecorder();
		boolean bOk = false;
		try {
			_recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		    _recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		    _recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		    _recorder.setOutputFile(_strFilePath);
		    _recorder.prepare();
		    bOk = true;
		} finally {
			// Any setup failure releases the recorder before the exception propagates, so the
			// caller never holds a half-prepared instance.
			if (!bOk) {
				_recorder.release();
			}
		}
	    _lMillisLength = 0;
	}
	
	/**
	 * Wraps an already existing file. No recorder is created and the length stays 0, so isStarted
	 * is false; only sending applies, and the file is not deleted afterwards.
	 */
	public RecordingHelper(Application application, Account account,
			Address[] recipients, String replyToSubject, 
			String strFileNameOriginal, String strFullPath) {
		_application = application;
		_account = account;
		_recipients = recipients;
		_lMsgNum = generateMsgNum();
		_strSubject = generateSubject(_lMsgNum, replyToSubject);
		new File(AUDIO_DIR_PREFIX).mkdirs();
		_strFileName = strFileNameOriginal;
		_strFilePath = strFullPath;
		_bDeleteFileAfterSent = false;
	}

	/**
	 * XORs the clock shifted right by 16 with the clock shifted left by 16. Example: 0x10002 gives
	 * 1 ^ 0x100020000 = 0x100020001. Two calls in the same millisecond give the same number.
	 */
	private static long generateMsgNum() {
		long lMsgNum = System.currentTimeMillis();
		lMsgNum = (lMsgNum >> 16) ^ (lMsgNum << 16);
		return lMsgNum;
	}

	/**
	 * Examples: null gives "PTT 12345"; "PTT 999" gives "PTT RE:999"; "PTT RE:999" is returned
	 * unchanged. A reply subject shorter than four characters makes substring throw.
	 */
	private static String generateSubject(long lMsgNum, String replyToSubject) {
		String output = null;
		if (replyToSubject == null) {
			output = "PTT " + lMsgNum;
		} else {
			String strMsgNum = replyToSubject.substring("PTT ".length());
			if (strMsgNum.startsWith("RE:")) {
				output = replyToSubject;
			} else {
				output = "PTT RE:" + strMsgNum;
			}
		}
		return output;
	}

	/**
	 * Pending helpers are passed to MiscUtils.clearDirectory as the files that must not be
	 * deleted.
	 */
	public static void clearRecordingDirectory(Collection<RecordingHelper> pending) {
		File fDir = new File(AUDIO_DIR_PREFIX);
		FileHolderInterface[] arrDontDelete = pending.toArray(new FileHolderInterface[0]);
		MiscUtils.clearDirectory(fDir, arrDontDelete);
	}
	
	public String getFileName() {
		return _strFileName;
	}
	
	@Override
	public String getFullFilepath() {
		return _strFilePath;
	}

	public boolean shouldDeleteFileAfterSent() {
		return _bDeleteFileAfterSent;
	}
	
	public boolean isStarted() {
		return _lMillisLength > 0;
	}
	
	public synchronized void startRecording() {
		_recorder.start();
		_lMillisLength = System.currentTimeMillis();
	}

	/**
	 * After a normal stop, _lMillisLength becomes the duration. A failed stop, or a call with no
	 * recorder, sets it to 0. The finally block releases the recorder and nulls it, so release
	 * happens once.
	 */
	public synchronized void stopRecording() {
		if(_recorder != null) {
			try {
				_recorder.stop();
				_lMillisLength = System.currentTimeMillis() - _lMillisLength;
			} catch(Exception e) {
				Log.e(LOG_TAG, "failed to stop recording", e);
				_lMillisLength = 0;
			} finally {
				_recorder.release();
				_recorder = null;
			}
		} else { // caller hit STOP too many times
			_lMillisLength = 0;
		}
	}
	
	public long getLengthMillis() {
		return _lMillisLength;
	}
	
	/**
	 * Builds two SHA codes. code hashes "fullFrom,subject,fileLength". code2 hashes
	 * "sha(fullFrom),subject,fileLength". The from line carries only the hashed sender. Example:
	 * sender S, subject "PTT 5" and a 100-byte file give code = sha("S,PTT 5,100"). A missing file
	 * hashes its length as 0.
	 */
	public static MimeMessage createMessage(Application application, Account account,
			Address[] recipients, String strSubject, String strFileName,
			String strFilePath) 
	throws MessagingException {
		MimeMessage message = new MimeMessage();
		Address from = new Address(account.getEmail(), account.getName());
		message.setFrom(from);
		message.setRecipients(Message.RecipientType.TO, recipients);
		message.setSubject(strSubject);
		
		String strFullFrom = Address.toString(new Address[] { from });
		StringBuilder bufToHash = new StringBuilder();
		bufToHash.append(strFullFrom);
		bufToHash.append(",").append(strSubject);
		bufToHash.append("," + new File(strFilePath).length());
		String strHash = EncodingUtils.shaEncode(bufToHash.toString());
		
		String strFullFromHashed = EncodingUtils.shaEncode(strFullFrom);
		StringBuilder bufToHash2 = new StringBuilder();
		bufToHash2.append(strFullFromHashed);
		bufToHash2.append(",").append(strSubject);
		bufToHash2.append("," + new File(strFilePath).length());
		String strHash2 = EncodingUtils.shaEncode(bufToHash2.toString());
		
		StringBuilder bufBody = new StringBuilder(application
				.getResources().getString(R.string.ptt_body));
		bufBody.append("from:").append(strFullFromHashed).append("\n");
		bufBody.append("code2:").append(strHash2).append("\n");
		bufBody.append("code:").append(strHash);
		
		TextBody body = new TextBody(bufBody.toString());
		MimeMultipart mp = new MimeMultipart();
		mp.addBodyPart(new MimeBodyPart(body,
				"text/plain"));
		MimeBodyPart bp;
        Uri uri = Uri.parse("file://" + strFilePath);
        bp = new MimeBodyPart(
                        new LocalStore.LocalAttachmentBody(uri, application));
        bp.setHeader("Content-Type", String.format("%s;\n name=\"%s\"",
        		AUDIO_MIME_TYPE,
                strFileName));
        bp.setHeader("Content-Transfer-Encoding",
        		"base64");
        bp.setHeader("Content-Disposition",
                String.format("attachment;\n filename=\"%s\"",
                strFileName));                    
		mp.addBodyPart(bp);
		message.setBody(mp);

		return message;
		
	}
	
	public MimeMessage getMessage() {
		return _message;
	}
	
	/**
	 * If sendMessage reports failure, _message is cleared and null is returned, so getMessage also
	 * returns null afterwards.
	 */
	public MimeMessage createAndSendMessage() throws MessagingException {
		_message = createMessage(_application, _account,
				_recipients, _strSubject, _strFileName, _strFilePath);
		
		boolean bOk = MessagingController.getInstance(_application)
			.sendMessage(_account, _message,
					null);
		if(!bOk) {
			_message = null;
		}
		return _message;
	}
}
