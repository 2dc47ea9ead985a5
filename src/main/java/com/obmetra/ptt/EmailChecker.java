package com.obmetra.ptt;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obmetra.common.CloseUtils;
import com.obmetra.email.Account;
import com.obmetra.email.EmailAddressAdapter;
import com.obmetra.email.MessagingController;
import com.obmetra.email.mail.Address;
import com.obmetra.email.mail.FetchProfile;
import com.obmetra.email.mail.Flag;
import com.obmetra.email.mail.Folder;
import com.obmetra.email.mail.Message;
import com.obmetra.email.mail.MessagingException;
import com.obmetra.email.mail.Store;
import com.obmetra.email.mail.store.LocalStore;
import com.obmetra.email.provider.AttachmentProvider;
import com.obmetra.ptt.audio.PlaybackHelper;
import com.obmetra.ptt.state.AddressUtils;
import com.obmetra.ptt.state.HistoryList;
import com.obmetra.ptt.state.HistoryRow;
import com.obmetra.ptt.state.HistorySerializationHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class EmailChecker implements Runnable {
	
	
	static final String[] ADSENSE_KEYWORDS = new String [] {
		"Walkie+Talkie",
		"Voice+Messaging",
		"Push+to+Talk",
		"PTT",
		"voice+chat"
	};
	
	volatile boolean bPlayingMessages;
	volatile PlaybackHelper _currPlayback;
	static boolean _recChecked;
	WalkieTalkie _activity;
	final Object _playLock = new Object();
	ExecutorService _executor;
	public final static String HISTORY_AUDIO_EXT = ".ptt";   

	public static final String LOG_TAG = EmailChecker.class.getSimpleName();

	EmailChecker(WalkieTalkie act) {
		_activity = act;
		_executor = Executors.newSingleThreadExecutor(new ThreadFactory() {							
			@Override
			public Thread newThread(Runnable r) {
				Thread output = new Thread(r);				
				output.setName(EmailChecker.class.getSimpleName() + ".backgroundThread");
				return output;
			}
		});
	}
	
	public Future<?> submit(Runnable runnable) {
		return _executor.submit(runnable);
	}

	
	public void queuePlayMessages() {
		if (!bPlayingMessages) {
			bPlayingMessages = true;
			_executor.submit(this);
		}
	}
	
	public static File copyAttachmentUriToFile(
			Context context, 
			Uri attachmentUri,
			String strFilename) 
	throws 
		FileNotFoundException, 
		IOException 
	{
		File output = null;
		if (HistoryList.mkdirsHistoryDirectory()) {
			boolean bOk = false;
			File attFile = AttachmentProvider.getFile(
					context, 
					attachmentUri);
			output = new File(HistoryList.AUDIO_DIR_PREFIX + "/" + strFilename);
			try {
				FileUtils.copyFile(attFile, output, false);	
				bOk = true;
			} 
			finally {
				if (!bOk) {
					output.delete();
					output = null;
				}
			}
		}
		return output;
	}
	boolean playMessageSynchronous(Folder localFolder, Message msg)
	throws 
		MessagingException, 
		InterruptedException,
		FileNotFoundException, 
		IOException
	{
		File audioFile = new File(HistoryList.AUDIO_DIR_PREFIX + "/" + msg.getUid() + HISTORY_AUDIO_EXT);
		if (!audioFile.exists()) {
			FetchProfile fp = new FetchProfile();
			fp.add(FetchProfile.Item.BODY);
			localFolder.fetch(
					new Message[] {msg}, 
					fp, 
					null);
			

			LocalStore.LocalAttachmentBodyPart body = MessageUtils
				.isValidPttMessage(_activity.getAccount(), msg);            
			if (body == null) {
				Log.d(LOG_TAG, "received msg is not valid");
				
				// skip bad msg
				return true;
			} else {            	
				Uri msgAttachmentUri = AttachmentProvider.getAttachmentUri(
						_activity.getAccount(), 
						body.getAttachmentId());              	
				
				// No attachment uri: copy the static eot sound in its place.
				if (msgAttachmentUri == null) {
					Log.d(LOG_TAG, "received msg attachment has no uri");
					boolean bOk = false;
					InputStream is = _activity.getResources().openRawResource(
							R.raw.eot);
					FileOutputStream fos = null;
					
					try {
						fos = new FileOutputStream(audioFile);
						IOUtils.copy(is, fos);
						bOk = true;
					} catch (Exception ex) {
						Log.e(LOG_TAG, "failed to replace empty with static", ex);
					} finally {
						CloseUtils.close(fos);
						CloseUtils.close(is);
						if (!bOk) {
							audioFile.delete();
							audioFile = null;
						}                    		
					}
				} else {                    	
					audioFile = copyAttachmentUriToFile(
							_activity, 
							msgAttachmentUri, 
							msg.getUid() + HISTORY_AUDIO_EXT);
				}
			}
		}
		if (audioFile == null) {
			Log.d(LOG_TAG, "could to retrieve/save audio file to sdcard");
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast toast = Toast.makeText(_activity,
							R.string.ptt_failed_play,
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();                    			    		
				}
			});
			return false;
		} else {
			if (!waitIfBusyAndCheckDestroyed()) {
				Log.d(LOG_TAG, "received msg aborted cause activity destroyed");
				return false;
			} else {
				_activity.getHandler().postSwitchToTab(
						WalkieTalkie.TAB.History,
						true);
				
				// Create and save new history record.  
				// Start playing audio if auto play is enabled.
				Address[] froms = msg.getFrom();
				
				// Lookup the from email address in the local
				// contacts database and if found, attach
				// the contact's person id to the from address.
				Integer idByEmail = EmailAddressAdapter
						.getPersonIdByEmail(
						_activity,
						froms[0].getAddress());
				if (idByEmail != null) {
					froms[0].setPersonId(idByEmail);
				}
				
				String strFrom = Address.toFriendly(
						froms);
				Address[] tos = msg.getRecipients(
						Message.RecipientType.TO);
				String strTo = Address.toFriendly(tos);
				Address[] allAddresses = AddressUtils
					.combineAddresses(
							_activity.getAccount(), 
							froms, 
							tos);
				HistoryRow newRow = new HistoryRow(
						msg.getUid(),
						msg.getSentDate(),                		
						strFrom,
						froms[0],
						strTo,
						msg.getSubject(),
						audioFile.getAbsolutePath(),
						allAddresses);                    					
				_activity.getHandler().postAddHistoryRow(
						newRow,
						true,
						true);
				GeneralSettings gs = _activity.getGeneralSettings();
				if (gs.isAutoPlayMsgs()) {
					playHistorySynchronously(
							newRow);
				}               
				HistoryList.getSingleton().removeExcessRows(
						_activity.getGeneralSettings().getHistorySize());
			}
			return true;
		}        	
	}

	public boolean playHistorySynchronously(
			final HistoryRow row) {
		boolean wasCancelled;
		
		// Use a spin lock to protect against a record operation
		// while waiting for playback to finish.
		while (!_activity._atomicPlayRecordBlocker.compareAndSet(false, true)) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				
			}
		}

		// Make sure we dont play history while audio is busy, 
		// or after we have been paused, or destroyed.  
		if (_activity.isAudioBusy() || 
				_activity.isPaused() ||  
				_activity.isDestroyed()) {
			Log.d(LOG_TAG, "play history aborted cause activity destroyed");
			_activity._atomicPlayRecordBlocker.set(false);                    
			return false;
		} else {
			try {                    
				_currPlayback = new PlaybackHelper(
						_activity, 
						row.getFullFilepath()) 
				{
					@Override
					public void onCompletion(MediaPlayer mp) {
						try {
							super.onCompletion(mp);
							// Play a little tilting noise.                    			
							if (!_currPlayback.wasCancelled()) {
								AssetFileDescriptor afdPtt = _activity
									.getResources().openRawResourceFd(R.raw.tilt);
								PlaybackHelper playback = new PlaybackHelper(
										_activity, 
										afdPtt);
								playback.startPlaying();                    				
							} else {
				        		synchronized (_playLock) {
				        			_playLock.notifyAll();
				        		}                    			
							}
						} catch (Exception ex) {
							Log.e(EmailChecker.LOG_TAG, "failed to play chirp", ex);
						} finally {
			        		synchronized (_playLock) {
			        			_playLock.notifyAll();
			        		}                    			
						}
					}                            
				};
				
				// Wait until playback is finished.
				synchronized (_playLock) {
					_currPlayback.startPlaying();
					_activity.getHandler().postPlayingHistory(
							row);
					startAdmobIfNeeded();
					_playLock.wait();
				}                
				wasCancelled = _currPlayback
					.wasCancelled();
			} catch (IOException ioe) {
				Log.e(LOG_TAG, "failed to play audio", ioe);
				wasCancelled = false;
				_activity.getHandler().postShowAlertDialog(_activity.getString(R.string.ptt_failed_play_prefix) + ioe.getMessage());
			} catch (InterruptedException ie) {
				Log.e(LOG_TAG, "failed to wait for audio to finish", ie);
				wasCancelled = false;
			}

		}
		if (_currPlayback != null) {
			_currPlayback.stopPlaying();
			_currPlayback = null;
		}
		row.setPlayed(true);
		_activity.getHandler().postStoppedPlayingHistory(row);
		_activity._atomicPlayRecordBlocker.set(false);
		return !wasCancelled;
	}
	
	/**
	 * Wait until we either finish recording/playing, or we have
	 * been paused, and we can continue with action, 
	 * or we have been destroyed, in which case we bail.
	 */
	protected boolean waitIfBusyAndCheckDestroyed() {
		// wait for play/rec to finish before state change.
		while (_activity.isAudioBusy()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
		}
		
		// While paused, sleep
		while (_activity.isPaused()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
			// If we received destroyed while paused, bail.
			if (_activity.isDestroyed()) {
				return false;
			}
		}
		
		// Now after all is done, re-check destroyed.  
		return !_activity.isDestroyed();
	}
	
	public boolean isPlayingBack() {
		return _currPlayback != null;
	}
	
	public void cancelPlayback() {
		PlaybackHelper curr = _currPlayback;
		if (curr != null) {
			curr.cancelPlaying();
		}
		synchronized (_playLock) {
			_playLock.notifyAll();
		}
	}
	
	@Override
	public void run() {
		long lTime = System.currentTimeMillis();
		Log.d(LOG_TAG, "queuePlayMessages started");
		_activity.incRightIcon();
		Account mAccount = _activity.getAccount();
		String folder = _activity.getInitialFolder();
		Folder localFolder = null;
		try {
			boolean bQueueProcessPendingCommands = false;

			final Store localStore = Store.getInstance(
					mAccount.getLocalStoreUri(), _activity.getApplication());
			localFolder = localStore.getFolder(folder);
			localFolder.open(Folder.OpenMode.READ_WRITE);
			final Message[] localMessages = localFolder.getMessages(null);
			for (Message msg : localMessages) {
				if (!msg.isSet(Flag.DELETED) && msg.isSet(Flag.X_DOWNLOADED_FULL)) {
					String strSubject = msg.getSubject();

					if (strSubject.startsWith("PTT ")) {
						try {
							FetchProfile fp = new FetchProfile();
							fp.add(FetchProfile.Item.ENVELOPE);
							localFolder.fetch(new Message[] { msg }, fp, null);
							boolean bOk = playMessageSynchronous(localFolder, msg);
							if (!bOk) {
								// Message could not be played or activity was destroyed:
								// it stays for the next mail check or resume.
								break;
							}
						} catch (Exception ex) {
							Log.e(LOG_TAG, "failed to play message: " + msg, ex);
							_activity.getHandler().postShowAlertDialog(
									_activity.getString(R.string.ptt_failed_play_prefix) + ex.getMessage());
						}
						msg.setFlag(Flag.SEEN, true);
						MessagingController.getInstance(_activity.getApplication())
								.deleteMessage(mAccount, folder, msg,
										_activity.getMessagingListener());
						bQueueProcessPendingCommands = true;
					}
				}
				if (_activity.isDestroyed()) {
					break;
				}
			}
			if (bQueueProcessPendingCommands) {
				MessagingController.getInstance(_activity.getApplication())
						.processPendingCommands(mAccount);

			}

		} catch (Exception ex) {
			Log.e(LOG_TAG, "failed to play messages", ex);
		} finally {
			try {
				if (localFolder != null) {
					localFolder.close(false);
				}
			} catch (Exception ignore) {
			}
		}
		bPlayingMessages = false;
		lTime = System.currentTimeMillis() - lTime;
		Log.d(LOG_TAG, "queuePlayMessages ended, took " + lTime / 1000
				+ " seconds.");
		HistorySerializationHelper.getSingleton().serializeState();
		startAdmobIfNeeded();
		_activity.decRightIcon();
	}

	public void startAdmobIfNeeded() {
		if (_activity._adview == null && !UpgradeUtils.isUpgraded(_activity)) {
			_activity._adview = (AdView) _activity
					.findViewById(R.id.ad);
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AdRequest adRequest = new AdRequest.Builder()
					.build();	    	
					_activity._adview.loadAd(adRequest);																	
				}
			});						
		}
		if (!_recChecked) {
			_recChecked = true;
			StringBuilder info = new StringBuilder();
			info.append(GeneralSettings.getVersionNumber(_activity))
					.append(",");
			info.append(_activity.getAccount().getTransportUri());
			_activity._regMgr.rec(30000, info.toString());														
		}		
	}
	
}
