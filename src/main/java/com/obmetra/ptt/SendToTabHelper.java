/*
 * Wires the send-to tab: a multiple-choice ListView over SendToList, an Add button that opens a
 * contact picker, and a press-and-hold Send button that records audio for the checked recipients.
 * Checked state is kept in two places, as ListView positions and as each Address's flag, and every
 * handler here updates both. updateButtons enables Send from the list and audio state and is
 * re-run after list changes, clicks and activity events. onDestroy must be called to drop the
 * listeners registered in the constructor.
 */
package com.obmetra.ptt;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Contacts;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.obmetra.email.mail.Address;
import com.obmetra.email.mail.Message;
import com.obmetra.ptt.audio.RecordingHelper;
import com.obmetra.ptt.state.HistoryRow;
import com.obmetra.ptt.state.SendToList;
import com.obmetra.ptt.state.SendToListListener;
import com.obmetra.ptt.state.SendToSerializationHelper;

public class SendToTabHelper 
{  
  /**
   * Request kind for contact picking, held in the bits above the low 8 of the request code; the
   * low 8 bits carry the tab ordinal, and onActivityResult decodes both.
   */
  static final int REQUEST_CODE_SELECT_CONTACT = 0;
  
  ListView _listView;
  MyWalkieTalkieListener _walkieTalkieListener;
  Button _btnSendNow;
  Button _btnAdd;
  SendToListListener _listListener;
  WalkieTalkie _activity;
  View _emptyView;
  View _parentView;
  /**
   * Recipient limit that the Add button applies when the app is not upgraded.
   */
  static final int MAX_RECIPIENTS = 2;     
  
  public SendToTabHelper(WalkieTalkie activity, View parentView) {
    _activity = activity;
    _parentView = parentView;
    _listView = (ListView)parentView.findViewById(R.id.listSendTo);    
    _emptyView = parentView.findViewById(R.id.emptySendTo);
    
    _listView.setEmptyView(_emptyView);
    _listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    _listView.setAdapter(new SendToRowAdapter(activity));
    
    // Restores the ListView's positional checked states from each Address flag; the serialization
    // helper is marked dirty only when the list has at least one row.
    for (int i = 0; i < SendToList.getSingleton().getCount(); i++)
    {
      _listView.setItemChecked(i, SendToList.getSingleton().getRow(i).getChecked());
      SendToSerializationHelper.getSingleton().setDirty(true);
    }
    
    // A newly added row is checked by default, then every position is resynced because the
    // ListView stores checked state by position.
    _listListener = new SendToListListener()
    {
      @Override
      public void notifyRowAdded(Address row) 
      {
        _activity.runOnUiThread(new Runnable()
        {
          public void run()
          {
            row.setChecked(true);
            for (int i = 0; i < SendToList.getSingleton().getCount(); i++)
              _listView.setItemChecked(i, SendToList.getSingleton().getRow(i).getChecked());
            updateButtons();
          }
        }); 
      }
      
      @Override
      public void notifyRowsRemoved() 
      {
        _activity.runOnUiThread(new Runnable()
        {
          public void run()
          {
            updateButtons();
          }
        }); 
      }
    };
    SendToList.getSingleton().replaceListener(_listListener);
    
    // In multiple-choice mode the ListView has already flipped the row's checked state before this
    // listener runs, so the Address flag copies it.
    _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
      public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
      {
        SendToList.getSingleton().getRow(position).setChecked(_listView.isItemChecked(position));

        updateButtons();
      }
    });
    
    
    _listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {    
        _activity.getMenuInflater().inflate(R.menu.sendto_row_option, menu);
      }
    });
    
    // Capture our button from layout
    _btnAdd = (Button)parentView.findViewById(R.id.btnAdd);    
    _btnAdd.setOnClickListener(new View.OnClickListener() {
      public void onClick(View arg0) 
      {
        // Without an upgrade, a list holding MAX_RECIPIENTS (2) or more child views blocks adding
        // and shows a centered toast.
        if (!UpgradeUtils.isUpgraded(_activity))
        {
          if (_listView.getChildCount() >= MAX_RECIPIENTS)
          {
            Toast t = Toast.makeText(_activity, R.string.max_recipients_reached, Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
            return;
          }
        }
        
        Intent i = new Intent (_activity, SelectContactActivity.class);
        // The request code is just the tab ordinal, which equals (REQUEST_CODE_SELECT_CONTACT <<
        // 8) | ordinal because that constant is 0.
        _activity.startActivityForResult(i, WalkieTalkie.TAB.Sendto.ordinal());
      }
    });
    
    _btnSendNow = (Button) parentView.findViewById(R.id.btnSendNow);
    // ACTION_DOWN starts recording and ACTION_UP stops it; returning false leaves the touch
    // unconsumed, so the button still handles it itself.
    _btnSendNow.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event) 
      {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN)
          startRecordAudio();
        else if (action == MotionEvent.ACTION_UP)
          _activity.stopRecordAudio(false);
        
        return false;
      }
    });    
    
    updateButtons();
    
    _walkieTalkieListener = new MyWalkieTalkieListener();
    activity.addListener(_walkieTalkieListener);
  }
  
  /**
   * Unregisters the adapter's list listener, this helper's list listener and the activity
   * listener.
   */
  public void onDestroy()
  {
    ((SendToRowAdapter)_listView.getAdapter()).onDestroy();
    SendToList.getSingleton().removeListener(_listListener);
    _activity.removeListener(_walkieTalkieListener);    
  }
  
  /**
   * info.position picks the SendToList row; items this tab does not know return false so the
   * caller can handle them.
   */
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean handled = true;
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    
    switch (item.getItemId()) 
    {
      case R.id.remove_contact:
        SendToList.getSingleton().removeAddress(info.position);
        break;
		
      case R.id.view_contact:
      {
        Address row = SendToList.getSingleton().getRow(info.position);
        if (row != null)
        {
          // The contact URI is the People content URI with the person id appended as a path
          // segment; for example, id 42 adds "/42".
          Uri uri = Uri.withAppendedPath(Contacts.People.CONTENT_URI, 
                                         Integer.toString(row.getPersonId().intValue())); 
          Intent i = new Intent(Intent.ACTION_VIEW, uri);
          _activity.startActivity(i);
        }
      }
      break;
		
      case R.id.send_canned_sound:
      {
        Address row = SendToList.getSingleton().getRow(info.position);
        if (row != null)
        {
          // Opens sound selection with this single row as the only recipient.
          Intent i = SelectSoundActivity.createIntent(_activity, 
                                                      new Address[] { row }, null);
          _activity.startActivity(i);
        }
      }
      break;
		
      default:
      handled = false;
    }
    
    return handled;
  }
    
	/**
	 * Send is enabled only while at least one address is checked and the activity reports no busy
	 * audio.
	 */
	public void updateButtons()
	{	  
	  boolean enabled = SendToList.getSingleton().hasCheckedAddresses() &&
	                    !_activity.isAudioBusy();
	  _btnSendNow.setEnabled(enabled);
	}
	
	/**
	 * Sets both the ListView's checked state and each Address flag, so the two stay aligned.
	 */
	public void selectAllOrNone(boolean bSelectAll)
	{
	  for (int i = 0; i < _listView.getCount(); i++)
	  {
      _listView.setItemChecked(i, bSelectAll);
      SendToList.getSingleton().getRow(i).setChecked(bSelectAll);
	  }
	  updateButtons();
	}
	
	/**
	 * Records only when the list has rows and at least one is checked; otherwise the press does
	 * nothing.
	 */
	void startRecordAudio()
  {	  
    if (_listView.getCount() > 0)
    {
      Address[] sendto = SendToList.getSingleton().getCheckedAddresses(); 
      if (sendto.length > 0)
      {
        _activity.startRecordAudio(sendto, null);
      }
    }
  }	
	
  /**
   * Re-evaluates the Send button when recording stops, playback starts or stops, or phone-busy
   * state changes, posting the update through runOnUiThread or the activity's handler.
   */
  class MyWalkieTalkieListener implements WalkieTalkieListener
  {	 
    @Override
    public void notifyHistoryAdded(HistoryRow row, boolean bSelected) {
    }
    
    public void notifyStartedRecording(RecordingHelper recordingInfo)
    {        
    }
    
    public void notifyStoppedRecording(RecordingHelper recordingInfo, boolean aborted)
    {
      _activity.getHandler().post(new Runnable() {
        public void run()
        {
          updateButtons();
        }
      });
    }
    
    public void notifyCheckingMessages(int totalNewMessages)
    {        
    }
    
    public void notifyMessageSent(Message msg)
    {             
    }
        
    public void notifyPhoneBusy(boolean busy)
    {
      _activity.runOnUiThread(new Runnable() {
        public void run()
        {
          updateButtons();
        }
      });     
    }
    
    public void notifyPlayingHistory(HistoryRow row)
    {
      _activity.runOnUiThread(new Runnable() {
        public void run()
        {
          updateButtons();
        }
      });
    }
    
    public void notifyStoppedPlaying(HistoryRow row)
    {
      _activity.getHandler().post(new Runnable() {
        public void run()
        {
          updateButtons();
        }
      });
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
      // The low 8 bits give the tab ordinal and the rest the request kind; for a Sendto ordinal of
      // 3, code 3 gives tab 3 and kind 3 >> 8 = 0, the contact request. Results for other tabs are
      // ignored.
      int tabOrd = 0xff & requestCode;
      if (tabOrd == WalkieTalkie.TAB.Sendto.ordinal())
      {
        switch (requestCode >> 8)
        {
          case SendToTabHelper.REQUEST_CODE_SELECT_CONTACT:
            if (resultCode == Activity.RESULT_OK)
            {
              // The picked contact comes back as a serialized Address under the "address" extra; a
              // cancelled pick adds nothing.
              Address address = (Address)intent.getSerializableExtra("address");
              SendToList.getSingleton().addAddress(address);
            }
            break;
        }
      }
    }
  }
}
