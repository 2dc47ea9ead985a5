/*
 * Wires the buttons of a test tab that clear its output, delete the single account and close the
 * activity, pick a phone contact, and inject fake sent or received history rows. The injection
 * buttons queue work on the activity's event queue, which copies a sample audio file and posts a
 * new history row through the activity's handler. A listener registered with the activity in the
 * constructor handles only the contact-pick result by opening the chosen contact. onDestroy must
 * be called to unregister it.
 */
package com.obmetra.ptt;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obmetra.email.Account;
import com.obmetra.email.EmailSettings;
import com.obmetra.email.Preferences;
import com.obmetra.email.mail.Address;
import com.obmetra.email.mail.Message;
import com.obmetra.ptt.audio.RecordingHelper;
import com.obmetra.ptt.state.HistoryList;
import com.obmetra.ptt.state.HistoryRow;

import java.io.File;
import java.util.Date;

import org.apache.commons.io.FileUtils;

public class TestTabHelper
{
	WalkieTalkie _activity;
	View _parentView;

	TextView _viewResult;
	
	Account _account;

	/**
	 * Looks up every view and registers the listener at construction, so the parent view must
	 * already contain all these ids.
	 */
	public TestTabHelper(WalkieTalkie activity, View parentView, Account account)
	{
		_activity = activity;
		_parentView = parentView;
		_account = account;
		
		
		_viewResult = (TextView)parentView.findViewById(R.id.textResult);

		Button btnClear = (Button)parentView.findViewById(R.id.btnClear);
		btnClear.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				_viewResult.setText("");
			}
		});
		
		Button btnNoAccount = (Button)parentView.findViewById(R.id.btnNoAccount);
		btnNoAccount.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				deleteAccountAndExit();
			}
		});
		
		
		Button btnPickContact = (Button)parentView.findViewById(R.id.btnPickContact);
		btnPickContact.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("vnd.android.cursor.dir/phone");
				
				// The request code is just the Test tab ordinal, so its upper bits are zero and
				// decode to REQUEST_CODE_PICK_CONTACT in onActivityResult.
				_activity.startActivityForResult(intent, WalkieTalkie.TAB.Test.ordinal());
			}
		});	
		
		Button btnAddHistorySent = (Button)parentView.findViewById(R.id.btnAddHistorySent);
		btnAddHistorySent.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				WalkieTalkieEventQueue queue = _activity.getEventQueue();
				queue.submit(new Runnable()
				{
					public void run()
					{
						// A sent row has no sender, a fixed recipient and the account's own
						// address as reply-to.
						Address[] replyTo = Address.parse(_account.getEmail());
						
						addHistory(null,  null, "jsmith@test.com", replyTo);
					}
				});
			}
		});	
		

		Button btnAddHistoryReceived = (Button)parentView.findViewById(R.id.btnAddHistoryReceived);
		btnAddHistoryReceived.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				WalkieTalkieEventQueue queue = _activity.getEventQueue();
				queue.submit(new Runnable()
				{
					public void run()
					{
						Address[] replyTo = Address.parse(_account.getEmail());
						
						// A received row uses the account's first parsed address as recipient, so
						// the account email must parse to at least one address.
						addHistory("John Smith", new Address("jsmith@test.com"), replyTo[0].getAddress(), replyTo);
					}
				});
			}
		});	
		
		// Registered here and removed only in onDestroy, so this helper stays subscribed until
		// then.
		_walkieTalkieListener = new MyWalkieTalkieListener();
		_activity.addListener(_walkieTalkieListener);
	}

	public void onDestroy()
	{
		_activity.removeListener(_walkieTalkieListener);
	}

	MyWalkieTalkieListener _walkieTalkieListener;
	
	/**
	 * Services are disabled first; the account is deleted only when exactly one exists, but the
	 * activity finishes in every case.
	 */
	void deleteAccountAndExit()
	{
		EmailSettings.setServicesEnabled(_activity, false);
		
		Preferences prefs = Preferences.getPreferences(_activity);
		Account[] accounts = prefs.getAccounts();
		if (accounts.length == 1)
		{
			Account account = accounts[0];
			account.delete(prefs);
		}
		_activity.finish();
	}

	protected void appendText(String s)
	{
		_viewResult.append(s);
	}

	/**
	 * Switches to the History tab first, so any copy failure shows up as an alert while that tab
	 * is showing.
	 */
	protected void addHistory(String strFrom, Address addressFrom, String strTo, Address[] replyTo)
	{
		_activity.getHandler().postSwitchToTab(WalkieTalkie.TAB.History, true);
		
		try
		{
			// The file name is the current time in milliseconds, so rows added in the same
			// millisecond would collide on one file.
			File file = new File(HistoryList.AUDIO_DIR_PREFIX + "/" + 
					System.currentTimeMillis() + ".3GPP");
			// The final false asks commons-io not to keep the source file's modified date on the
			// copy.
			FileUtils.copyFile(new File(Environment.getExternalStorageDirectory(), "ptt.3GPP"), file, false);
	
			// The row id is read from the clock again, so it may differ from the timestamp in the
			// file name.
			HistoryRow historyRow = new HistoryRow(Long.toString(System.currentTimeMillis()), 
					new Date(), 
					strFrom, addressFrom, strTo, "test subject", file.getAbsolutePath(),
					replyTo);
			_activity.getHandler().postAddHistoryRow(historyRow, true, true);
		} 
		catch (Exception e)
		{
			// Any failure, including a missing sample file, is reported only as the exception text
			// in an alert.
			_activity.getHandler().postShowAlertDialog(e.toString());
		}
		
	}

	
	class MyWalkieTalkieListener
	implements WalkieTalkieListener
	{
		public void notifyCheckingMessages(int iNewMessages)
		{
		}
		
		public void notifyHistoryAdded(HistoryRow historyRow, boolean bSelect)
		{
		}
		
		public void notifyMessageSent(Message sentMsg)
		{
		}
		
		public void notifyPlayingHistory(HistoryRow row)
		{
		}
		
		public void notifyStoppedPlaying(HistoryRow row)
		{
		}
		
		public void notifyPhoneBusy(boolean bBusy)
		{
		}
		
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			// Low byte holds the tab ordinal, the rest holds the request code
			int iTabOrdinal = requestCode & 0xFF;
	        if (iTabOrdinal == WalkieTalkie.TAB.Test.ordinal())
	        {
	        	// With the pick request the upper bits are zero, so iRequest is 0 and only that
	        	// case is handled; other results are ignored.
	        	int iRequest = requestCode >> 8;
	        	switch (iRequest)
	        	{
	        		case REQUEST_CODE_PICK_CONTACT:
	        			if (resultCode == Activity.RESULT_OK) 
	        			{
		        			Uri contactData = data.getData();
		        			
		        			Intent intent = new Intent(Intent.ACTION_VIEW,
		        					contactData);
		        			
	        				_activity.startActivity(intent);
	        			}
	        			break;
	        	}
	        }
		}

		public void notifyStartedRecording(RecordingHelper rh)
		{
		}
		
		public void notifyStoppedRecording(RecordingHelper rh, boolean aborted)
		{
		}
	}

	static final int REQUEST_CODE_PICK_CONTACT = 0;
	
}
