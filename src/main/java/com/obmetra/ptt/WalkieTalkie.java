/*
 * Runs the push-to-talk screen, a tabbed activity with a send-to tab and a history tab, that
 * records a voice clip while the camera key is held, mails it through the email layer and lists
 * sent and received clips. Lifecycle callbacks build the per-tab helpers, hold a Wi-Fi lock while
 * resumed and register a messaging listener whose callbacks can arrive off the UI thread. Those
 * callbacks and the background event queue reach the UI only through MyHandler's post methods,
 * which drop their work once the activity is destroyed. Starting and stopping a recording run as
 * ordered tasks on the event queue, and an atomic flag lets only one recording flow start at a
 * time. A finished send is matched back to its recording through a static map keyed by message
 * UID.
 */
package com.obmetra.ptt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Contacts;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.obmetra.common.StringUtils;
import com.obmetra.email.Account;
import com.obmetra.email.MessagingController;
import com.obmetra.email.MessagingListener;
import com.obmetra.email.Preferences;
import com.obmetra.email.activity.setup.AccountSettings;
import com.obmetra.email.activity.setup.AccountSetupBasics;
import com.obmetra.email.mail.Address;
import com.obmetra.email.mail.Message;
import com.obmetra.email.mail.MessagingException;
import com.obmetra.email.mail.internet.MimeMessage;
import com.obmetra.email.service.MailService;
import com.obmetra.listeners.InterfaceListeners;
import com.obmetra.ptt.audio.PlaybackHelper;
import com.obmetra.ptt.audio.RecordingHelper;
import com.obmetra.ptt.state.BlockFromSerializationHelper;
import com.obmetra.ptt.state.HistoryList;
import com.obmetra.ptt.state.HistoryRow;
import com.obmetra.ptt.state.HistorySerializationHelper;
import com.obmetra.ptt.state.SendToList;
import com.obmetra.ptt.state.SendToSerializationHelper;
import com.obmetra.registration.RegistrationManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;

/**
 * Acts as its own tab content factory, so createTabContent builds each tab's view together with
 * the helper object that drives it.
 */
public class WalkieTalkie extends TabActivity implements TabHost.TabContentFactory {
	public static final String LOG_TAG = WalkieTalkie.class.getSimpleName();
	public static final boolean ERASE_REG_ON_START = false;
	
	private static final int MENU_UPGRADE = 512;
	static final String UPGRADE_URL = null;

	/**
	 * Resolved once, when the class loads; onCreate creates the directory if needed and shows the
	 * SD-card help screen when that fails.
	 */
	public static final String DIR_PREFIX = Environment.getExternalStorageDirectory() + "/WalkieTalkie";
	private static final String EXTRA_CLEAR_NOTIFICATION = "clearNotification";
	private static final String EXTRA_ACCOUNT = "account";
	private static final String EXTRA_INITIAL_FOLDER = "initialFolder";	
	static final int REQUEST_REGISTRATION_CODE = 10;
	/**
	 * Set true by a launch that carries the clear-notification extra and by the Back key, and set
	 * false again in every onResume.
	 */
	private static volatile boolean _bLaunchedFromHome = true;
	public enum TAB { Test, Sendto, History };
	/**
	 * Recordings whose message has been handed off for sending, keyed by message UID.
	 * sendAndAddToHistory adds entries, sendMessageCompleted removes them, and onDestroy passes
	 * whatever remains to clearRecordingDirectory.
	 */
	static ConcurrentHashMap<String, RecordingHelper> _pendingSendRecordingInfos = new ConcurrentHashMap<String, RecordingHelper>();
	public static final int DIALOG_PLAYING=1;
	public static final int DIALOG_RECORDING=2;
	public static final int DIALOG_PREPARE_TO_RECORD=3;
	/**
	 * True while a recording flow owns the audio; startRecordAudio claims it with compareAndSet,
	 * and each exit path of the start and stop tasks sets it back to false.
	 */
	AtomicBoolean _atomicPlayRecordBlocker;
	AdView _adview;
	WifiManager.WifiLock _wifiLock;
	private Account mAccount;
    private String mInitialFolder;
    private boolean _bAccountWasSetup;

	private MyMessagingListener _messagingListener;
	/**
	 * Number of sends still in flight; incRightIcon and decRightIcon show the title-bar spinner
	 * while it is above zero.
	 */
	AtomicInteger _atomicRightIcon;
	private boolean _bIsPaused;
	private boolean mDestroyed;
	RegistrationManager _regMgr;
	private GeneralSettings mGeneralSettings;
	private MyHandler _handler;
	InterfaceListeners<WalkieTalkieListener> listeners = new InterfaceListeners<WalkieTalkieListener>(WalkieTalkieListener.class);
	private WalkieTalkieEventQueue _eventQueue;
	/**
	 * Set near the end of a full onCreate and cleared at the start of onDestroy, so getInstance
	 * returns null before creation, after destroy and when onCreate finished early.
	 */
	static WalkieTalkie g_instance;
	private WalkieTalkiePrimeCache _primeCache;
	/**
	 * Static, so it outlives a single activity instance; onCreate measures the gap since the
	 * previous create against it.
	 */
	static long g_lastCreateTimestamp;

	private EmailChecker _msgChecker;
	
	TabHost _tabHost;
	TestTabHelper _testTab;
	SendToTabHelper _sendToTab;
	HistoryTabHelper _historyTab;
	
	public void addListener(WalkieTalkieListener listener) {
		listeners.addListener(listener);
	}
	public void removeListener(WalkieTalkieListener listener) {
		listeners.removeListener(listener);
	}
	public boolean isDestroyed() {
		return mDestroyed;
	}
	
    public Account getAccount() {
    	return mAccount;
	}
    
    public String getInitialFolder() {
    	return mInitialFolder;
	}
    
    public EmailChecker getEmailChecker() {
		return _msgChecker;
	}
	
    public MyHandler getHandler() {
    	return _handler; 
    }
    
    public MyMessagingListener getMessagingListener() {
		return _messagingListener;
	}    
    
    public static void actionHandleAccount(Context context, Account account, String initialFolder) {
        Intent i = new Intent(context, WalkieTalkie.class);
        i.putExtra(EXTRA_ACCOUNT, account);
        // The folder extra is added only when given; onCreate falls back to INBOX when it is
        // absent.
        if (initialFolder != null) {
            i.putExtra(EXTRA_INITIAL_FOLDER, initialFolder);
        }
        context.startActivity(i);
    }
    
    public static void actionHandleAccount(Context context, Account account) {
    	actionHandleAccount(context, account, null);
    }
    
    public static Intent actionHandleAccountIntent(Context context, Account account, String initialFolder) {
        Intent i = new Intent(context, WalkieTalkie.class);
        i.putExtra(EXTRA_ACCOUNT, account);
        // Unlike actionHandleAccount, this intent carries the clear-notification flag, which
        // onCreate turns into _bLaunchedFromHome and passes to both priming calls.
        i.putExtra(EXTRA_CLEAR_NOTIFICATION, true);
        if (initialFolder != null) {
            i.putExtra(EXTRA_INITIAL_FOLDER, initialFolder);
        }
        return i;
    }
    
    public static Intent actionHandleAccountIntent(Context context, Account account) {
    	return actionHandleAccountIntent(context, account, null);
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		_regMgr=RegistrationManager.getSingleton(this);
		setTitle(UpgradeUtils.isUpgraded(this) ? R.string.app_name_paid :  R.string.app_name);
		
        // On the first create in this process the gap stays at Long.MAX_VALUE, so the 15-minute
        // test further down always passes; later creates use the real elapsed time.
        long timeSinceLastCreate=Long.MAX_VALUE;
        if (g_lastCreateTimestamp>0) {
        	timeSinceLastCreate=System.currentTimeMillis() -g_lastCreateTimestamp;
        }
        g_lastCreateTimestamp=System.currentTimeMillis();
		
		boolean bSdCardOk=true;
		File fBase = new File(DIR_PREFIX);
		// A missing directory is created; an existing but unwritable one also reaches mkdirs,
		// which then returns false because the directory already exists, so bSdCardOk becomes
		// false and the help screen is shown.
		if (!fBase.exists() || !fBase.canWrite()) {
			bSdCardOk = fBase.mkdirs();			
		}
		if (!bSdCardOk) {
			Intent intent = new Intent(this, WalkieTalkieHelpActivity.class );
			intent.putExtra( "showDialog", true);
			intent.putExtra( "messageId", R.string.sdcard_required);
			intent.putExtra( "buttonText", getString(R.string.help_btn_exit));
			startActivity(intent);
			
			// Nothing else in onCreate runs on this path, so none of the fields used by the other
			// callbacks are set.
			this.finish();
		}
		else {            
	        Preferences prefs = Preferences.getPreferences(this);
	        Account[] accounts = prefs.getAccounts();
	        // With no mail account configured, the account setup screen and the help screen are
	        // started and this activity finishes without building any tabs.
	        if (accounts.length==0) {
	        	AccountSetupBasics.actionNewAccount(this);

				Intent intent = new Intent(this, WalkieTalkieHelpActivity.class );
				intent.putExtra( "buttonText", getString(R.string.help_btn_begin_setup));
				startActivity(intent);

	        	this.finish();
	        }
	        else {
	        	Intent intent = getIntent();
	            Account account = (Account)intent.getSerializableExtra(EXTRA_ACCOUNT);
	            // An account passed in the intent wins; otherwise the first configured account is
	            // used.
	            mAccount = (account != null) ? account : accounts[0];
	            
	            mInitialFolder = intent.getStringExtra(EXTRA_INITIAL_FOLDER);
	            if (mInitialFolder==null) {
	            	mInitialFolder="INBOX";
	            }

	    		mGeneralSettings=new GeneralSettings(Preferences.getPreferences(this));
	            
	           	final boolean bClearNotification = intent.getBooleanExtra(EXTRA_CLEAR_NOTIFICATION, false);
	           	// Reset on the stored intent so that a later read of getIntent does not treat the
	           	// same launch as a notification tap again.
	           	intent.putExtra(EXTRA_CLEAR_NOTIFICATION, false);
	            if (bClearNotification) {
					_bLaunchedFromHome=true;
	    		}

				_atomicPlayRecordBlocker = new AtomicBoolean(false);
				_atomicRightIcon = new AtomicInteger();
	    		_eventQueue = new WalkieTalkieEventQueue(this);
	    		_msgChecker = new EmailChecker(this);
	    		_handler=new MyHandler();
	    		_messagingListener=new MyMessagingListener();
				// Window features must be requested before setContentView, which is why both calls
				// come ahead of the layout.
				this.requestWindowFeature(Window.FEATURE_LEFT_ICON);			
				this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
				setContentView(R.layout.main_activity);
				
				_tabHost = getTabHost();
                
				// Only the send-to and history tabs are added here; the test tab is added later
				// through enableTestTab.
				Drawable icon = getResources().getDrawable(R.drawable.notify_icon_new_message); 
				_tabHost.addTab(_tabHost.newTabSpec(TAB.Sendto.toString()).setIndicator(getString(R.string.send_tab_name), icon).setContent(this));
				icon = getResources().getDrawable(android.R.drawable.stat_notify_voicemail); 
				_tabHost.addTab(_tabHost.newTabSpec(TAB.History.toString()).setIndicator(getString(R.string.history_tab_name), icon).setContent(this));
								
				// Published only after the tabs and the helper objects exist, so code that reaches
				// the activity through getInstance finds them in place.
				g_instance=this;
				
				_primeCache=new WalkieTalkiePrimeCache(this);
				_primeCache.primeGuiStuff(bClearNotification);
					
				// 15*60*1000 is 900000 ms; an activity re-created 5 minutes (300000 ms) after the
				// previous create skips the background priming, while the first create always runs
				// it.
				if (timeSinceLastCreate>(15*60*1000)) { // 15 minutes
					this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							_primeCache.primeBackgroundStuff(bClearNotification);			
						}
					});
				}
				
	        } //end else do have account setup	        
		} //end else sdcard present
	} //end onCreate
	
	public GeneralSettings getGeneralSettings() {
		return mGeneralSettings;
	}

	void enableTestTab() {
		// Adds the tab only while no test helper exists; createTabContent creates that helper when
		// the tab's content is built.
		if (_testTab==null) {
			_tabHost.addTab(_tabHost.newTabSpec(TAB.Test.toString()).setIndicator("Test").setContent(this));
		}
	}
	public WalkieTalkieEventQueue getEventQueue() {
		return _eventQueue;
	}
	
	/**
	 * Created in onCreate on the UI thread, so handleMessage runs there. Each post method is
	 * callable from any thread, packs its arguments into obj and arg1, and does nothing once the
	 * activity is destroyed.
	 */
	class MyHandler extends Handler {
	    final static int HANDLER_MSG_CHECK_MSGS=1;
	    final static int HANDLER_MSG_PLAYING_HISTORY=2;
	    final static int HANDLER_MSG_SENT_MESSAGE=3;	
	    final static int HANDLER_MSG_SWITCH_TO_TAB=4;
	    final static int HANDLER_MSG_ADD_HISTORY=5;
	    final static int HANDLER_MSG_STOPPED_PLAYING_HISTORY=6;
	    final static int HANDLER_MSG_SHOW_ALERT_DIALOG=7;
	    final static int HANDLER_MSG_STARTED_RECORDING=8;
	    final static int HANDLER_MSG_STOPPED_RECORDING=9;
		
		@Override
	    public void handleMessage(android.os.Message msg) {
	        switch (msg.what) {
	            case HANDLER_MSG_CHECK_MSGS:
	            {
	            	// Playback is queued only when there are unheard messages, but listeners are
	            	// notified of the count even when it is 0.
	            	int iUnheardMessages=((Integer)msg.obj).intValue();
	            	if (iUnheardMessages>0) {
	            		_msgChecker.queuePlayMessages();
	            	}
		    		listeners.fire.notifyCheckingMessages(iUnheardMessages);
	            }
	                break;
	            case HANDLER_MSG_PLAYING_HISTORY: {
	            	HistoryRow currPlaying = (HistoryRow)msg.obj;
		    		listeners.fire.notifyPlayingHistory(currPlaying);
		    		showDialog(DIALOG_PLAYING);
	            }
	            	break;
	            case HANDLER_MSG_SENT_MESSAGE: {
	            	Message sentMsg = (Message)msg.obj;
	            	listeners.fire.notifyMessageSent(sentMsg);
	            }
	            	break;
	            case HANDLER_MSG_SWITCH_TO_TAB: {
	            	TAB tab = (TAB)msg.obj;
	            	// Notifies under the same lock that postSwitchToTab holds while it sends,
	            	// which wakes a caller waiting for the tab change.
	            	_tabHost.setCurrentTabByTag(tab.toString());            	
	            	synchronized(_tabHost) {
	            		_tabHost.notifyAll();
	            	}
	            }	            	
	            	break;
	            case HANDLER_MSG_ADD_HISTORY: {
	            	HistoryRow newRow = (HistoryRow)msg.obj;
	            	// The row is added to the shared history list on the UI thread; arg1 greater
	            	// than 0 asks listeners to select it.
	            	HistoryList.getSingleton().addNewRow(newRow);	            	
	            	listeners.fire.notifyHistoryAdded(newRow, msg.arg1>0);
	            }	            	
	            	break;
	            case HANDLER_MSG_STOPPED_PLAYING_HISTORY: {
	            	HistoryRow currPlaying = (HistoryRow)msg.obj;
		    		listeners.fire.notifyStoppedPlaying(currPlaying);		    		
		    		try {
		    			// dismissDialog throws when the playing dialog was never shown, so that
		    			// failure is ignored.
		    			dismissDialog(DIALOG_PLAYING);
		    		}
		    		catch (Exception e) {
		    		}
	            }
	            	break;
	            case HANDLER_MSG_SHOW_ALERT_DIALOG: {
	            	String strMsg=(String)msg.obj;
                    new AlertDialog.Builder(WalkieTalkie.this)
	    			.setMessage(strMsg)
	    			.setPositiveButton(android.R.string.ok, null)
	    			.create().show();
	            }
	            	break;
	            case HANDLER_MSG_STARTED_RECORDING: {
	            	RecordingHelper rh = (RecordingHelper)msg.obj;
		    		listeners.fire.notifyStartedRecording(rh);	            	
		    		// Swaps the preparing dialog for the recording dialog once the recorder has
		    		// really started.
		    		dismissDialog(DIALOG_PREPARE_TO_RECORD);
		    		showDialog(DIALOG_RECORDING);		    		
	            }
	            	break;
	            case HANDLER_MSG_STOPPED_RECORDING: {
	            	RecordingHelper rh = (RecordingHelper)msg.obj;
	            	// arg1 comes from postStoppedRecording; stopRecordAudio passes true when it
	            	// discarded the clip, which produces the empty-recording toast.
	            	boolean bEmpty = msg.arg1>0;
		    		listeners.fire.notifyStoppedRecording(rh, bEmpty);	            	
		    		dismissDialog(DIALOG_RECORDING);	
		    		if (bEmpty) {
		    			Toast t= Toast.makeText(WalkieTalkie.this, R.string.empty_recording, Toast.LENGTH_SHORT);
		    			t.setGravity(Gravity.CENTER, 0, 0);
		    			t.show();
		    		}
	            }
	            	break;	            	
	            default:	            	
	        }
	    }
	    
	    void postCheckMessages(int iUnheardMessages) {
	    	if (!isDestroyed()) {
	        	android.os.Message msg = new android.os.Message();
	        	msg.what=HANDLER_MSG_CHECK_MSGS;
	        	msg.obj=new Integer(iUnheardMessages);
	        	sendMessage(msg);
	    	}
	    }
	    void postPlayingHistory(HistoryRow currPlaying) {
	    	if (!isDestroyed()) {
	        	android.os.Message msg = new android.os.Message();
	        	msg.what=HANDLER_MSG_PLAYING_HISTORY;
	        	msg.obj=currPlaying;
	        	sendMessage(msg);	    		
	    	}
	    }
	    void postSentMessage(Message sentMsg) {
	    	if (!isDestroyed()) {
	    		// The spinner counter is decremented right away on the calling thread rather than
	    		// when the UI message runs.
	    		decRightIcon();
	        	android.os.Message msg = new android.os.Message();
	        	msg.what=HANDLER_MSG_SENT_MESSAGE;
	        	msg.obj=sentMsg;
	        	sendMessage(msg);	    		
	    	}
	    }
	    void postSwitchToTab(TAB tab, boolean bWait) {
	    	if (!isDestroyed()) {
	        	android.os.Message msg = new android.os.Message();
	        	msg.what=HANDLER_MSG_SWITCH_TO_TAB;
	        	msg.obj=tab;
	        	// The message is sent while holding the tab host's lock, so the handler's
	        	// notifyAll cannot run before this thread starts waiting. A caller that waits must
	        	// not be on the handler's own thread, because the notify runs there.
	        	synchronized(_tabHost) {
	        		sendMessage(msg);
	        		if (bWait) {
		        		try {
		        			_tabHost.wait();
		        		} catch (InterruptedException e) {
		        		}	        			
	        		}	        			        		
	        	}	        		        	
	    	}
	    }
	    
	    void postAddHistoryRow(HistoryRow newRow, boolean bSelect, boolean bWait) {
	    	// When the activity is destroyed or the history tab has not been built, the row goes
	    	// straight into the history list with no message and no waiting.
	    	if (!isDestroyed() && _historyTab!=null) {
	        	android.os.Message msg = new android.os.Message();
	        	msg.what=HANDLER_MSG_ADD_HISTORY;
	        	msg.obj=newRow;
	        	msg.arg1=bSelect ? 1 : 0;
	        	// Sending under the adapter's lock keeps a notify made under that lock from
	        	// running before this thread starts waiting.
	        	synchronized (_historyTab._listView.getAdapter()) {
		        	sendMessage(msg);	        		
		        	if (bWait) {
			        	try {
			        		do { // any row drawn wakes us: wait for the new one
			        			_historyTab._listView.getAdapter().wait();
			        		} while (HistoryList.getSingleton().findByFile(new File(newRow.getFullFilepath())) == null);
			        	}
			        	catch (InterruptedException e) {
			        	}	        			
		        	}	        			        	
	        	}	        			        	
	    	}
	    	else {
		    	HistoryList hl = HistoryList.getSingleton();
		    	hl.addNewRow(newRow);
	    	}
	    }

	    void postStoppedPlayingHistory(HistoryRow currPlaying) {
	    	if (!isDestroyed()) {
	        	android.os.Message msg = new android.os.Message();
	        	msg.what=HANDLER_MSG_STOPPED_PLAYING_HISTORY;
	        	msg.obj=currPlaying;
	        	sendMessage(msg);	    		
	    	}
	    }

	    void  postShowAlertDialog(String strMsg) {
	    	if (!isDestroyed()) {
	        	android.os.Message msg = new android.os.Message();
	        	msg.what=HANDLER_MSG_SHOW_ALERT_DIALOG;
	        	msg.obj=strMsg;
	        	sendMessage(msg);	    		
	    	}
	    }
	    
	    void postStartedRecording(RecordingHelper rh) {
	    	if (!isDestroyed()) {
	        	android.os.Message msg = new android.os.Message();
	        	msg.what=HANDLER_MSG_STARTED_RECORDING;
	        	msg.obj=rh;
	        	sendMessage(msg);	    		
	    	}
	    }
	    void postStoppedRecording(RecordingHelper rh, boolean bAborted) {
	    	if (!isDestroyed()) {
	        	android.os.Message msg = new android.os.Message();
	        	msg.what=HANDLER_MSG_STOPPED_RECORDING;
	        	msg.obj=rh;
	        	msg.arg1=bAborted ? 1 : 0;
	        	sendMessage(msg);	    		
	    	}
	    }	    
	}
	
	@Override
	public View createTabContent(String tag) {
		LayoutInflater inflator = LayoutInflater.from(this);
		View output;
		if (TAB.Test.toString().equals(tag)) {
			output = inflator.inflate(R.layout.test, null);
			_testTab = new TestTabHelper(this, output, mAccount);
		}
		else if (TAB.Sendto.toString().equals(tag)) {
			output = inflator.inflate(R.layout.sendto, null);
			_sendToTab = new SendToTabHelper(this, output);
		}
		else if (TAB.History.toString().equals(tag)) {
			output = inflator.inflate(R.layout.history, null);
			_historyTab = new HistoryTabHelper(this, output);
		}
		else {
			TextView tv = new TextView(this);
			tv.setText("Content for tab with tag "+tag);			
			output=tv;
		}
		return output;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// A new lock is taken on each resume and released and cleared in onPause, so every acquire
		// is paired with one release.
		_wifiLock = ((WifiManager)getSystemService(Context.WIFI_SERVICE)).createWifiLock("wifilock");		
		_wifiLock.acquire();
		MailService.cancelNotifications(this);
		// Re-registers this activity's listener on each resume, so mail callbacks reach the
		// current instance.
		MessagingController.getInstance(getApplication()).replaceListener(_messagingListener);
		// Set by the account-settings and app-settings menu items, so returning from those screens
		// reloads the account and general settings from the saved preferences.
		if (_bAccountWasSetup) {
    		Preferences savePrefs = Preferences.getPreferences(this);
    		mAccount.refresh(savePrefs);
    		mGeneralSettings.refresh(savePrefs);
    		_bAccountWasSetup=false;
		}
		
		_bLaunchedFromHome=false;
		_msgChecker.queuePlayMessages(); //play messages AFTER onresume again
		_bIsPaused=false;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
    	// dismissDialog throws for a dialog that was never shown, so each one is tried separately;
    	// closing them here keeps the saved state from reopening them.
    	try {
			dismissDialog(DIALOG_PLAYING);
		} catch (Exception e) {
		}
    	try {
			dismissDialog(DIALOG_PREPARE_TO_RECORD);
		} catch (Exception e) {
		}
    	try {
    		dismissDialog(DIALOG_RECORDING);
		} catch (Exception e) {
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		_bIsPaused=true;
		if (_wifiLock!=null) {
			_wifiLock.release();
			_wifiLock=null;
		}
		if (_msgChecker!=null && _msgChecker.isPlayingBack()) {
			_msgChecker.cancelPlayback();
		}
		if (isRecording()) {
			// Passing false stops the recording without cancelling it, so a clip already under way
			// is still sent when the activity is paused.
			stopRecordAudio(false);
		}
		// Persists the send-to and block-from lists each time the activity is paused.
		SendToSerializationHelper.getSingleton().serializeState();
		BlockFromSerializationHelper.getSingleton().serializeState();
	}
	
	public boolean isPaused() {
		return _bIsPaused;
	}

    @Override
    protected void onDestroy()
    {
    	// Set first, so that handler posts arriving from other threads during teardown are
    	// dropped.
    	mDestroyed=true;
    	g_instance=null;
    	if (_sendToTab!=null) {
    		_sendToTab.onDestroy();
    	}
    	if (_historyTab!=null) {
    		_historyTab.onDestroy();
    	}
    	if (_testTab!=null) {
    		_testTab.onDestroy();
    	}
    	if (_primeCache!=null) {
    		_primeCache.doOnDestroy();
    	}
    	if (getEventQueue()!=null) {
	    	// The file cleanup and history save are submitted as a queue task before the queue's
	    	// executor is shut down, so they run after tasks already queued.
	    	getEventQueue().submit(new Runnable() {				
				@Override
				public void run() {
					RecordingHelper.clearRecordingDirectory(_pendingSendRecordingInfos.values());
					HistoryList.getSingleton().clearHistoryDirectory();
					HistorySerializationHelper.getSingleton().serializeState();
				}
			});
    	}
    	if (_msgChecker!=null) {
    		_msgChecker.cancelPlayback();
    		_msgChecker._executor.shutdown();
    	}
    	if (_eventQueue!=null) {    	
    		_eventQueue._executor.shutdown();
    	}
    	PersonPhotoCache.getSingleton().clearCache();

		super.onDestroy();
    }

	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		// The upgrade item appears only in the unpaid build.
		if (!UpgradeUtils.isUpgraded(this)) {
			menu.add(0, MENU_UPGRADE, 0, R.string.menu_upgrade)
				.setIcon(R.drawable.ic_menu_move_up);
		}
		
		getMenuInflater().inflate(R.menu.walkie_talkie_list_option, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		TAB currTab=getCurrentTab();

		MenuItem menuItem;
		
		menuItem=menu.findItem(R.id.select_all);
		menuItem.setVisible(currTab==TAB.Sendto);
		
		menuItem=menu.findItem(R.id.select_none);
		menuItem.setVisible(currTab==TAB.Sendto);

		// The save-group and recall-group items are always hidden.
		menuItem=menu.findItem(R.id.save_group);
		menuItem.setVisible(false);
		
		menuItem=menu.findItem(R.id.recall_group);
		menuItem.setVisible(false);
		
		menuItem=menu.findItem(R.id.account_settings);
		menuItem.setVisible(currTab==TAB.Sendto);

		menuItem=menu.findItem(R.id.app_settings);
		menuItem.setVisible(true);

		menuItem=menu.findItem(R.id.clear_contacts);
		menuItem.setVisible(currTab==TAB.Sendto);
		// Clearing contacts is disabled while the send-to list is empty.
		menuItem.setEnabled(SendToList.getSingleton().getCount()>0);

		menuItem=menu.findItem(R.id.manage_contacts);
		menuItem.setVisible(currTab==TAB.History);
		
		menuItem=menu.findItem(R.id.manage_block_list);
		menuItem.setVisible(currTab==TAB.History);

		menuItem=menu.findItem(R.id.clearHistory);
		menuItem.setVisible(currTab==TAB.History);
		
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		Intent intent;
    	switch (item.getItemId()) {
    		case MENU_UPGRADE:
    			// The upgrade flow gets an intent that reopens this activity with no account, so
    			// onCreate falls back to the first account; this activity finishes.
    			intent = actionHandleAccountIntent(this, null);
    			UpgradeUtils.startUpgradeActivity(this, intent, null, UPGRADE_URL, _regMgr.getRegistrationListener());
    			finish();
    			break;
    		case R.id.manage_contacts:
    			intent = new Intent(Intent.ACTION_VIEW);
    			intent.setData(Contacts.People.CONTENT_URI);
    			startActivity(intent);
    			break;
    		case R.id.select_all:
    			_sendToTab.selectAllOrNone(true);
    			
    			break;
    		case R.id.select_none:
    			_sendToTab.selectAllOrNone(false);
    			
    			break;
    		case R.id.clear_contacts:
    			SendToList.getSingleton().removeAllAddresses();
    			break;
    		case R.id.account_settings:
    			// Marks that settings may change, so onResume reloads the account and general
    			// settings.
    			_bAccountWasSetup=true;
    			AccountSettings.actionSettings(this, mAccount);    			
    			break;
			case R.id.manage_block_list: 
				intent = new Intent(this, ManageBlockListActivity.class);
				startActivity(intent);
				break;
    		case R.id.clearHistory:
    			// Asks the history list to keep 0 rows.
    			HistoryList.getSingleton().removeExcessRows(0);
    			break;
    		case R.id.app_settings:
    			_bAccountWasSetup=true;
    			UserPreferenceActivity.actionSettings(this, mAccount);
    			break;
    		case R.id.help: {
				intent = new Intent(this, WalkieTalkieHelpActivity.class);
				startActivity(intent);    			
    		}
    			break;
    		default:
                handled=super.onOptionsItemSelected(item);
                break;
    	}
    	return handled;
}
        
	/**
	 * Mail listener callbacks call this, so the icon change is posted to the UI thread.
	 */
	protected void showTitleBarLeftIcon(final int iconResId) {
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				WalkieTalkie.this.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconResId);			
			}
		});
	}
		
	/**
	 * Only the change from 0 to 1 shows the spinner; with two sends in flight the counter reaches
	 * 2 and stays visible until both completions bring it back to 0.
	 */
	public void incRightIcon() {
		if (_atomicRightIcon.incrementAndGet()==1) {
			this.runOnUiThread(new Runnable() { 				
				@Override
				public void run() {
					setProgressBarIndeterminateVisibility(true);
				}
			});
		}
	}
	public void decRightIcon() {		
		int value=_atomicRightIcon.decrementAndGet();
		// An extra decrement would leave the counter negative, so it is clamped to 0 and the
		// spinner is left unchanged.
		if (value<0) {
			_atomicRightIcon.set(0);
		}
		else if (value==0) {
			this.runOnUiThread(new Runnable() { 				
				@Override
				public void run() {
					setProgressBarIndeterminateVisibility(false);
				}
			});
		}		
	}
	
	public static WalkieTalkie getInstance() {
		return g_instance;
	}
	

	/**
	 * Volatile because it is written on the event-queue thread and read by isRecording from the UI
	 * thread.
	 */
	volatile RecordingHelper _currRecording;	
	
	void startRecordAudio(final Address[] recipients, final String replyToSubject) {
		// A phone call, a recording or playback already in progress blocks a new start, and
		// compareAndSet lets only one caller through even if two arrive together.
		if (!isAudioBusy() && _atomicPlayRecordBlocker.compareAndSet(false, true)) {
			showDialog(DIALOG_PREPARE_TO_RECORD);
			getEventQueue().submit(new Runnable() {				
				@Override
				public void run() {
		    		try {
		    			// Any message playback is stopped before the recorder starts.
		    			_msgChecker.cancelPlayback();
		    			
		    			_currRecording = new RecordingHelper(getApplication(), mAccount, recipients, replyToSubject);
						_currRecording.startRecording();
						// The eot cue is played after the recorder has started.
						AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.eot);
			    		PlaybackHelper ph = new PlaybackHelper(WalkieTalkie.this, afd);
			    		ph.startPlaying();
			    		
						// The handler closes the preparing dialog and opens the recording dialog.
						_handler.postStartedRecording(_currRecording);
					} catch (Exception e) {
						Log.e(LOG_TAG, "failed to start recording", e);
						// On failure the half-started recorder is stopped, the flag is released
						// and the preparing dialog removed, so a new attempt can start.
						if (_currRecording!=null) {
							_currRecording.stopRecording();
							_currRecording = null;
						}
						_atomicPlayRecordBlocker.set(false);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_PREPARE_TO_RECORD);
							}
						});
						
						_handler.postShowAlertDialog(getString(R.string.failed_to_start_recording)+e.getMessage());
					}
				}
			});
		}
	}

	public boolean isRecording() {
		return _currRecording!=null;
	}
	
	public boolean isAudioBusy() {
		return !TelephonyHelper.getSingleton(this).isPhoneCallNotUsed()
				|| (isRecording())
				|| (_msgChecker.isPlayingBack());
	}
	
	void stopRecordAudio(final boolean bCancel) {
		// Running on the event queue keeps the stop behind a start task that is still queued, so
		// the recorder exists by the time this runs.
		getEventQueue().submit(new Runnable() {
			@Override
			public void run() {
				// A stop that finds no started recording only releases the flag.
				if (_currRecording!=null && _currRecording.isStarted()) {
					File recordingFile = new File(_currRecording.getFullFilepath());					
					try {
						// short pause before stopping the recorder
						Thread.sleep(300);
						
						_currRecording.stopRecording();

						//if sdcard full, copy of recording will finish but ZERO length file will be the result
						
						if (!bCancel && recordingFile.length()==0 && _currRecording.getLengthMillis()>100) {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Toast t= Toast.makeText(WalkieTalkie.this, R.string.send_failed_sdcard_full, Toast.LENGTH_LONG);
									t.setGravity(Gravity.CENTER, 0, 0);
									t.show();							
								}
							});
						}
					
						//discard cancelled, empty or too short recordings
						if (bCancel || recordingFile.length()==0 || _currRecording.getLengthMillis()<1000  ) {
							recordingFile.delete();
							_handler.postStoppedRecording(_currRecording, true);
							_currRecording=null;
							_atomicPlayRecordBlocker.set(false);
							return;
						}
						else if (recordingFile.length()==1666) {
							//this file size means the media recorder failed
		    		    	throw new Exception(getString(R.string.mediarecorder_failed_reboot));
						}
	
						try {
							AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.tilt);
				    		PlaybackHelper ph = new PlaybackHelper(WalkieTalkie.this, afd);
				    		ph.startPlaying();
						}
						catch (Exception e) {
							//eat exception
						}
						
						// Sends the clip, switches to the history tab and adds the row there.
						sendAndAddToHistory(_currRecording, true);
					} catch (final Exception e) {
						Log.e(LOG_TAG, "Failed to create/send message", e);
						recordingFile.delete();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								final Toast t = Toast.makeText(WalkieTalkie.this, getString(R.string.failed_to_create_send_msg)+e.getMessage(), Toast.LENGTH_LONG);
								t.setGravity(Gravity.CENTER, 0, 0);
								t.show();
							}
						});
					}
					// Reached after a successful send and after a failed one, but not after a
					// discard, which returns earlier.
					_handler.postStoppedRecording(_currRecording,false);
					_currRecording=null;					
					_atomicPlayRecordBlocker.set(false);
				}
				else {
					// Clears a recording that was created but never started, and releases the
					// flag.
					_currRecording=null;					
					_atomicPlayRecordBlocker.set(false);
				}
			}
		});
	}

	/**
	 * Errors from creating the message or from the file copy are thrown to the caller;
	 * stopRecordAudio catches them and reports them in a toast.
	 */
	public void sendAndAddToHistory(RecordingHelper rh,	boolean bSwitchToHistoryTab) throws IOException, MessagingException {
		MimeMessage message = rh.createAndSendMessage();
		if (message==null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast t= Toast.makeText(WalkieTalkie.this, R.string.severe_error_send_msg, Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
			});
		}
		else {
			incRightIcon();
			// Registered under the message UID, so sendMessageCompleted can find this recording
			// when the send finishes.
			_pendingSendRecordingInfos.put(message.getUid(), rh);
			File recordingFile = new File(rh.getFullFilepath());
			File historyFile = new File(HistoryList.AUDIO_DIR_PREFIX + "/" + recordingFile.getName());			

	        // Copies the clip into the history audio directory; false gives the copy a new
	        // timestamp instead of the source file's.
	        FileUtils.copyFile(recordingFile, historyFile, false);
	        //recording file deleted when message send finishes
			
			Address[] to=message.getRecipients(Message.RecipientType.TO);
			HistoryRow newRow = new HistoryRow(message.getUid(), message.getSentDate(), null, null, Address.toFriendly(to), message.getSubject(), historyFile.getAbsolutePath(), to);
			
			if (bSwitchToHistoryTab) {
				// Waits until the history tab is current, then adds the row without waiting.
				_handler.postSwitchToTab(TAB.History, true );
			}
			_handler.postAddHistoryRow(newRow, true, false);				
		}		
	}	
	
	public class MyMessagingListener extends MessagingListener {
		@Override
		public void sendMessageCompleted(Account account, Message sentMsg) {
			// Only sends started by sendAndAddToHistory are found here; other sent messages skip
			// straight to the rescheduling below.
			RecordingHelper recordingInfo = _pendingSendRecordingInfos.get(sentMsg.getUid());
			if (recordingInfo!=null) {
				_pendingSendRecordingInfos.remove(sentMsg.getUid());
				HistoryList.getSingleton().updateSentMessage(sentMsg);
				// postSentMessage also decrements the spinner counter raised in
				// sendAndAddToHistory.
				_handler.postSentMessage(sentMsg);			
				try {
					if (recordingInfo.shouldDeleteFileAfterSent()) {
						if (!new File(recordingInfo.getFullFilepath()).delete()) {
							Log.e(LOG_TAG, "failed to delete audio file: "+recordingInfo.getFullFilepath());
						}
					}
					Message origMsg=recordingInfo.getMessage();
					// Each recipient that has a person id is marked as contacted; a failure on one
					// is logged and the rest are still tried.
					for (Address a: origMsg.getRecipients(Message.RecipientType.TO)) {
						Integer personId = a.getPersonId();
						if (personId!=null) {
							try {
								Contacts.People.markAsContacted(getContentResolver(), personId.intValue());
							} catch (Exception e) {
								Log.e(LOG_TAG, "failed markAsContacted", e);
							}
						}
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, "failed to handle sent message", e);
				}
				
				// Saves the history after every matched send, including when the cleanup above
				// failed.
				HistorySerializationHelper.getSingleton().serializeState();
			}
			// Runs for every completed send, matched or not.
			MailService.actionReschedule(WalkieTalkie.this, true);
		}
		
		@Override
        public void checkMailStarted(Context context, Account account)
        {
        	showTitleBarLeftIcon(R.drawable.stat_notify_sync);
        }
		
        @Override
        public void synchronizeMailboxFinished(
                Account account,
                String folder,
                int iUnheardPttMessages,
                int iNewPttMessages,
                int iNewMessagesAnyType)
        {
        	// Sync results for other accounts are ignored; for the active account the unheard
        	// count is passed to the handler, which starts playback when it is above zero.
        	if (account.equals(mAccount)) {
        		_handler.postCheckMessages(iUnheardPttMessages);
        	}
        }
        @Override
        public void checkMailFailed(Context context, Account account, String reason)
        {
        	showTitleBarLeftIcon(android.R.drawable.ic_notification_overlay);
        }
        
        @Override
        public void checkMailFinished(Context context, Account account)
        {
        	showTitleBarLeftIcon(R.drawable.blank);        	
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Results are also fired to the registered listeners, so tab helpers can handle requests
		// they started.
		listeners.fire.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean bHandled=false;
		// Context menu items go to the helper of the current tab; anything it does not handle goes
		// to the superclass.
		switch (getCurrentTab()) {
			case Sendto:
				bHandled=_sendToTab.onContextItemSelected(item);
				break;
			case History:
				bHandled=_historyTab.onContextItemSelected(item);
				break;
			default:
				break;
		}
		
		if (!bHandled) {
			bHandled=super.onContextItemSelected(item);
		}
		return bHandled;
	}

	public TAB getCurrentTab() {
		// Tab tags are the enum names, so valueOf maps the current tag back to its TAB value.
		TAB output=TAB.valueOf(_tabHost.getCurrentTabTag());
		return output;
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
        if (id==DIALOG_PLAYING) {
        	ProgressDialog progDialog = new ProgressDialog(this);
        	dialog=progDialog;
    		progDialog.setTitle(R.string.play_msg_title);
    		progDialog.setMessage(getString(R.string.play_msg_body));
    		progDialog.setIndeterminate(true);
    		progDialog.setCancelable(true);
    		// Cancelling with Back and pressing the dialog's button both stop playback.
    		progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					_msgChecker.cancelPlayback();
				}
			});
    		progDialog.setButton(getString(R.string.play_msg_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					_msgChecker.cancelPlayback();
				}        		
            });
        }
        else if (id==DIALOG_RECORDING) {
        	ProgressDialog pd = new ProgressDialog(this);
        	dialog =pd;
        	pd.setMessage(getString(R.string.recording));
        	pd.setIndeterminate(true);
        	pd.setCancelable(false);
        	
        	// While this dialog is shown, releasing the camera key stops and sends the recording
        	// from here; other keys are left unhandled.
        	pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					
					boolean handled=true;
					if (keyCode==KeyEvent.KEYCODE_CAMERA && event.getAction()==KeyEvent.ACTION_UP) {
						stopRecordAudio(false);
					}
					else {
						handled=false;
					}
					return handled;
				}
			});
        }
        else if (id==DIALOG_PREPARE_TO_RECORD) {
        	ProgressDialog pd = new ProgressDialog(this);
        	dialog =pd;
        	pd.setMessage(getString(R.string.preparing_record));
        	pd.setIndeterminate(true);
        	pd.setCancelable(false);        	
        }
        else {
        	dialog=super.onCreateDialog(id);
        }
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		if (id==DIALOG_PLAYING) {
			ProgressDialog progDialog = (ProgressDialog)dialog;
			progDialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			
			// An outgoing row, which has no sender, shows the send time as its title, or the
			// sending text when the send time is not set yet, with the recipients as the message;
			// an incoming row shows the sender and the send time.
			HistoryRow row = _historyTab.getSelectedHistoryRow();
			if (row!=null) {
				if (row.getFrom()==null) {
					if (row.getDateSent()==null) {
						progDialog.setTitle(R.string.msg_sending);						
					}
					else {
						progDialog.setTitle(StringUtils.dateTimeToString(row.getDateSent()));
					}
					progDialog.setMessage(getString(R.string.to)+row.getTo());
				}
				else {
					progDialog.setTitle(getString(R.string.from)+row.getFrom());
					progDialog.setMessage(StringUtils.dateTimeToString(row.getDateSent()));						
				}
			}
		}
		else {
			super.onPrepareDialog(id, dialog);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled=true;
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			_bLaunchedFromHome=true;
			handled=super.onKeyDown(keyCode, event);
		}
		else if (keyCode==KeyEvent.KEYCODE_CAMERA) {
			// Pressing the camera key starts recording on the current tab, unless the audio is
			// busy; the key is consumed either way.
			if (!isAudioBusy()) {
				switch (getCurrentTab()) {
				case Sendto:
					_sendToTab.startRecordAudio();
					break;
				case History:
					_historyTab.startRecordAudio();
					break;
				default:
					break;
				}
			}		
		}
		else {
			handled=super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled;
		// Releasing the camera key always requests a stop; with nothing recording, the stop task
		// only releases the flag.
		if (keyCode==KeyEvent.KEYCODE_CAMERA) {
			stopRecordAudio(false);
			handled=true;
		}
		else {
			handled=super.onKeyUp(keyCode, event);
		}
		return handled;
	}
}
