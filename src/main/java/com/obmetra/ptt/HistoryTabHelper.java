/*
 * Wires the history tab's list and its Replay and Send buttons to the shared HistoryList singleton
 * and to the activity's event listeners. The constructor binds the adapter, checks the first row,
 * registers a list listener and a WalkieTalkieListener, and sets the initial enabled state;
 * onDestroy has to run to undo those registrations. Listener callbacks post their view work to the
 * UI thread or the activity's handler before touching views. setEnabled sets whether the list and
 * both buttons can be used and which label Send shows, and many events end by calling it.
 */
package com.obmetra.ptt;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.Contacts;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.obmetra.email.mail.Address;
import com.obmetra.email.mail.Message;
import com.obmetra.ptt.WalkieTalkie.TAB;
import com.obmetra.ptt.audio.RecordingHelper;
import com.obmetra.ptt.state.BlockFromList;
import com.obmetra.ptt.state.HistoryList;
import com.obmetra.ptt.state.HistoryListListener;
import com.obmetra.ptt.state.HistoryRow;

public class HistoryTabHelper {

    public static final String LOG_TAG = HistoryTabHelper.class.getSimpleName();

	WalkieTalkie			_activity;
	View					_parentView;
	ListView				_listView;
	HistoryListListener		_listListener;
	Button					_btnSendNow, _btnReplay;
	View					_emptyView;
	MyWalkieTalkieListener	_walkieTalkieListener;

	/**
	 * Per-tab request code, carried in the bits above the low byte of an activity result code;
	 * onActivityResult splits it back out.
	 */
	static final int REQUEST_CODE_ADD_CONTACT			= 0;
	
	public HistoryTabHelper(final WalkieTalkie activity, View parentView) {
		
		_activity = activity;
		_parentView = parentView;
		_listView = (ListView)parentView.findViewById(R.id.listHistory);
		_emptyView = parentView.findViewById(R.id.emptyHistory);
		_listView.setEmptyView(_emptyView);
		
		// Single choice makes the checked position the current selection that Replay and Send act
		// on.
		_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		HistoryRowAdapter listAdapter = new HistoryRowAdapter(activity);
		_listView.setAdapter(listAdapter);
		if (_listView.getCount() > 0)
			_listView.setItemChecked(0, true);	// default to checking latest history

		_listListener = new HistoryListListener.Stub() {
			@Override
			public void notifyRowAdded(HistoryRow newRow) {
				
				_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Moves the check one position along, for example from 2 to 3; with
						// nothing checked the position is -1 and no row gets checked.
						int iPos = _listView.getCheckedItemPosition();
						if (iPos >= 0) {	// if there was a valid current selection, re-select that same row
							iPos++;
							_listView.setItemChecked(iPos, true);
						}
					}
				});
			}
			
			@Override
			public void notifyRowsRemoved() {
				_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Removal can leave the list empty or nothing checked, and setEnabled then
						// turns the controls off.
						setEnabled(true);
					}
				});
			}
		};
		// Registered with the singleton here and removed again in onDestroy.
		HistoryList.getSingleton().replaceListener(_listListener);
		
		_listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View rowView, int iPos, long id) {
				// Clicking a row checks it in single-choice mode, so re-evaluating here enables
				// the controls once a row is selected and audio is idle.
				setEnabled(true);
			}
		});
		
		_listView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
				// get listview row that user clicked, the one corresponding to a history row
				_activity.getMenuInflater().inflate(R.menu.history_row_option, 
						menu);

				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
				// The menu targets the long-pressed row by position, which may differ from the
				// checked row.
				HistoryRow row = (HistoryRow)_listView.getItemAtPosition(info.position);

				// sender-related menu items only apply to received messages
				boolean bReceivedMsg = row.getFrom() != null;

				// offer add contact only if the sender is not a contact yet, otherwise view contact
				MenuItem menuItem;
				menuItem = menu.findItem(R.id.add_contact);
				// A received row with no linked person id offers Add, one with a person id offers
				// View; the remaining items keep the visibility set by the menu resource.
				menuItem.setVisible(bReceivedMsg && row.getFromAddress().getPersonId() == null);

				menuItem = menu.findItem(R.id.view_contact);
				menuItem.setVisible(bReceivedMsg && row.getFromAddress().getPersonId() != null);
				
				menuItem = menu.findItem(R.id.block_sender);
				menuItem.setVisible(bReceivedMsg);
			}
		});

		_btnReplay = (Button)parentView.findViewById(R.id.btnReplay);
		_btnReplay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Taps are ignored while the activity reports audio busy.
				if (_activity.isAudioBusy()) {
					return;
				}
				final HistoryRow row = getSelectedHistoryRow();
				if (row != null) {
					// Playback runs as a task on the activity's event queue, so the click handler
					// returns at once; the row is captured as final, so the task plays the row
					// checked at tap time even if the check moves later.
					_activity.getEventQueue().submit(new Runnable() {
						@Override
						public void run() {
							_activity.getEmailChecker().playHistorySynchronously(row);
						}
					});
				}
			}
		});
		_btnSendNow = (Button)parentView.findViewById(R.id.btnSendNow);
		_btnSendNow.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				// Press starts recording a reply to the checked row and release stops it;
				// returning false leaves the event unconsumed, so the button keeps its normal
				// touch handling.
				if (action == MotionEvent.ACTION_DOWN) {
					startRecordAudio();
				} else if(action == MotionEvent.ACTION_UP) {
					_activity.stopRecordAudio(false);
				}
				return false;
			}
		});
		
		// Initial state, which stays disabled if the list is empty or nothing got checked above.
		setEnabled(true);

		_walkieTalkieListener = new MyWalkieTalkieListener();
		// Paired with removeListener in onDestroy.
		_activity.addListener(_walkieTalkieListener);
	}
	
	/**
	 * Must run when the tab goes away: it tears down the adapter and unregisters both listeners
	 * the constructor added.
	 */
	public void onDestroy() {
		((HistoryRowAdapter)_listView.getAdapter()).onDestroy();
		HistoryList.getSingleton().removeListener(_listListener);
		_activity.removeListener(_walkieTalkieListener);
	}
	
	public boolean onContextItemSelected(MenuItem item) {
		// Each case reads the HistoryList singleton by the menu's list position, so these actions
		// rely on list positions matching HistoryList indexes.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
		switch(item.getItemId()) {
		case R.id.delete_message: {
			
			HistoryList.getSingleton().removeRow(info.position);
			return true;
		}
		
		case R.id.view_contact: {
			HistoryRow row = HistoryList.getSingleton().getRow(info.position);
				long contactId = row.getFromAddress().getPersonId().intValue();
				Uri uri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, contactId);

				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				_activity.startActivity(intent);
				return true;
		}
		
		case R.id.add_contact: {
			HistoryRow row = HistoryList.getSingleton().getRow(info.position);
				Address address = row.getFromAddress();
				if (address != null) {
					String strName = address.getPersonal();
					String strEmail = address.getAddress();

					Intent intent = new Intent(_activity, AddContactActivity.class);
					intent.putExtra("name", strName);
					intent.putExtra("email", strEmail);
					// The request code is the bare tab ordinal with zero in the upper bits, which
					// onActivityResult decodes as REQUEST_CODE_ADD_CONTACT for this tab.
					_activity.startActivityForResult(intent, TAB.History.ordinal());
				}
			return true;
		}
			
		case R.id.send_canned_sound: {
			HistoryRow row = HistoryList.getSingleton().getRow(info.position);
			if (row != null) {
				Intent intent = SelectSoundActivity.createIntent(_activity, row.getReplyTo(), row.getSubject());
				_activity.startActivity(intent);
			}
			return true;
		}
		
		case R.id.block_sender: {
			HistoryRow row = HistoryList.getSingleton().getRow(info.position);
				Address address = row.getFromAddress();
				if (address != null) {
					// Adds the sender to the block list and confirms with a centred toast naming
					// the address.
					BlockFromList.getSingleton().addAddress(address);
					
					Toast t = Toast.makeText(_activity, _activity.getString(R.string.msg_blocked_sender) + address.toString(), Toast.LENGTH_SHORT);
	            	t.setGravity(Gravity.CENTER, 0, 0);
	            	t.show();
				}
			return true;
		}
		
		default:
			return false;
		}		
	}

	public void setEnabled(boolean bEnabled) {
		if (bEnabled) {
			// Even a request to enable is overridden when the list is empty, nothing is checked,
			// or audio is busy; a request to disable always wins.
			if (_listView.getCount() == 0 || _listView.getCheckedItemPosition() < 0
					|| WalkieTalkie.getInstance().isAudioBusy()) {
				bEnabled = false;
			}
		}
		
		HistoryRow row = getSelectedHistoryRow();
		_listView.setEnabled(bEnabled);
		_btnReplay.setEnabled(bEnabled);
		// A checked row without a sender is not a received message, so Send offers a plain send;
		// otherwise, including when nothing is checked, it offers a reply.
		if (row != null && row.getFrom() == null) {
			_btnSendNow.setText(R.string.hold_to_send);
		} else {
			_btnSendNow.setText(R.string.hold_to_reply);
		}
		_btnSendNow.setEnabled(bEnabled);
	}

	public int findRowPosition(HistoryRow row) {
		int iPos = -1;
		// Rows are matched by comparing the hash of the message id with each item id the adapter
		// reports, so a row is found only when the adapter uses that hash as its id; -1 means no
		// match.
		long lHash = row.getMsgId().hashCode();
		int iCount = _listView.getCount();
		for (int i = 0 ; i < iCount ; i++) {
			if (lHash == _listView.getItemIdAtPosition(i)) {
				iPos = i;
				break;
			}
		}
		return iPos;
	}
	
	public int selectHistoryRow(HistoryRow row) {
		int iPos = findRowPosition(row);
		
		if (iPos >= 0) {
			// Skips re-checking a row that is already checked.
			if (iPos != _listView.getCheckedItemPosition()) {
				_listView.setItemChecked(iPos, true);
			}
			
			// scroll the row into view if it is not visible
			if (iPos < _listView.getFirstVisiblePosition() || iPos > _listView.getLastVisiblePosition())
				_listView.setSelection(iPos);
			
			// Re-evaluates the controls for the newly checked row.
			setEnabled(true);
		}
		return iPos;
	}
	
	public HistoryRow getSelectedHistoryRow() {
		HistoryRow output = null;
		int iPos = _listView.getCheckedItemPosition();
		// The count check also rejects a checked position that lies beyond the end of the list.
		if (iPos >= 0 && iPos < _listView.getCount()) {
			output = (HistoryRow)_listView.getItemAtPosition(iPos);
		}
		return output;
	}

	void startRecordAudio() {
		HistoryRow row = getSelectedHistoryRow();
		// Nothing is recorded when no row is checked.
		if (row != null) {
			_activity.startRecordAudio(row.getReplyTo(), row.getSubject());
		}
	}
	
	class MyWalkieTalkieListener implements WalkieTalkieListener {
		@Override
		public void notifyPlayingHistory(final HistoryRow row) {
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Controls go off first; selectHistoryRow then calls setEnabled(true), which
					// keeps them off while the activity reports audio busy.
					setEnabled(false);
					selectHistoryRow(row);
				}
			});
		}
		
		@Override
		public void notifyStoppedPlaying(final HistoryRow row) {
			_activity.getHandler().post(new Runnable() {
				@Override
				public void run() {
					// walk through each view, looking for a matching row
					for (int i = 0 ; i < _listView.getChildCount() ; i++) {
						HistoryRowView rowView = (HistoryRowView)_listView.getChildAt(i);
						if (rowView.getHistoryRow() == row) {
							rowView.updateIndentMarker(row);
							break;
						}
					}
					setEnabled(true);
				}
			});
		}
		
		@Override
		public void notifyPhoneBusy(final boolean bBusy) {
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Busy disables; not busy enables only if setEnabled's own checks pass.
					setEnabled(!bBusy);
				}
			});
		}
		
		@Override
		public void notifyCheckingMessages(int newMessages) {
		}
		
		@Override
		public void notifyHistoryAdded(final HistoryRow row, final boolean bSelect) {
			_activity.getHandler().post(new Runnable() {
				@Override
				public void run() {
					if (bSelect) {
						// Rows added without the select flag leave the current check alone.
						selectHistoryRow(row);
					}
				}
			});
		}
		
		@Override
		public void notifyMessageSent(Message msg) {
		}
		
		@Override
		public void notifyStartedRecording(RecordingHelper rh) {
		}
		
		@Override
		public void notifyStoppedRecording(RecordingHelper rh, boolean aborted) {
			_activity.getHandler().post(new Runnable() {
				@Override
				public void run() {
					setEnabled(true);
				}
			});
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// The low byte carries the tab ordinal and the higher bits the per-tab request code;
			// the add-contact request, sent with code 0, arrives as the bare ordinal and gives 0
			// after the shift.
			int tabRequest = requestCode & 0xFF;
			if (tabRequest == TAB.History.ordinal()) {
				switch(requestCode >> 8) {
				case REQUEST_CODE_ADD_CONTACT:
					if (resultCode == Activity.RESULT_OK) {
						Address address = (Address)data.getSerializableExtra("address");
						Toast.makeText(_activity, R.string.add_contact_succeeded, Toast.LENGTH_LONG).show();
					}
					break;
				}
			}
		}
	}
}
