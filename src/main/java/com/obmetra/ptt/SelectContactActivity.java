/*
 * Shows a single-choice list of email addresses and returns the tapped one to the caller as a
 * serializable Address under the "address" extra. The options menu can open the system contacts
 * viewer or start AddContactActivity. When the add screen reports success, the address it returns
 * is passed on as this activity's own result, so both paths finish the same way.
 */
package com.obmetra.ptt;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Contacts;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obmetra.email.EmailAddressAdapter;
import com.obmetra.email.mail.Address;

public class SelectContactActivity extends ListActivity {
	private static final String LOG_TAG = SelectContactActivity.class.getSimpleName();
	public static final String RESULT_KEY_ADDRESS = "address";
	
	static final int REQUEST_CODE_ADD_CONTACT = 0;

	// db cursor and view stuff
	EmailAddressAdapter listAdapter;
	
	ListView listView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.select_contact);
		
		// set up listAdapter
		listAdapter = new EmailAddressAdapter(this);
		// Runs the adapter's unfiltered query (null constraint) synchronously so the list is
		// filled at once. startManagingCursor ties the cursor to this activity's lifecycle.
		Cursor c = listAdapter.runQueryOnBackgroundThread(null);
		listAdapter.changeCursor(c);
		startManagingCursor(c);

	    listView = getListView();
	    listView.setItemsCanFocus(false);
	    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// unbindView recovers the Address from the clicked row's view rather than from the
				// position or id.
				Address address = listAdapter.unbindView(view);
						
				Intent i = new Intent();
				i.putExtra(RESULT_KEY_ADDRESS, address);
				setResult(RESULT_OK, i);
				finish();
			}
	    });
	    
	    setListAdapter(listAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.select_contact_list_option, menu);
		
        return true;
	}

    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean bOutput = true;
    	Intent i = null;
        switch (item.getItemId()) {
            case R.id.manage_contacts:
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Contacts.People.CONTENT_URI);
                startActivity(i);
                break;
            case R.id.add_contact:
            	i = new Intent(this, AddContactActivity.class);
            	// The request code lets onActivityResult recognise the reply from the add screen.
            	startActivityForResult(i, REQUEST_CODE_ADD_CONTACT);
                break;
            default: {
            	bOutput = super.onOptionsItemSelected(item);
            	break;
            }
        }
        
        return bOutput;
    }	

	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		switch (requestCode) {
			case REQUEST_CODE_ADD_CONTACT:
				// A cancelled or failed add leaves this activity open, so the user can still pick
				// from the list.
				if(resultCode == RESULT_OK){
					// return the newly added contact as the selection
					Address address = (Address)intent.getSerializableExtra(RESULT_KEY_ADDRESS);
					Intent i = new Intent();
					i.putExtra(RESULT_KEY_ADDRESS, address);
					setResult(RESULT_OK, i);
					finish();
				}
				break;
		}
	}	
	
}
