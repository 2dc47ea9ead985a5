/*
 * Shows the blocked senders in a single-choice list and lets the user remove one through a
 * long-press context menu. The adapter is created in onCreate and released in onDestroy. A removal
 * goes to the shared BlockFromList by row position. The menu item id decides whether the event is
 * handled here or passed to the superclass.
 */
package com.obmetra.ptt;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;

import com.obmetra.ptt.state.BlockFromList;

public class ManageBlockListActivity extends ListActivity {
	
	private static final String LOG_TAG = ManageBlockListActivity.class.getSimpleName();

	ListView _listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_block_list);

		BlockFromListAdapter listAdapter = new BlockFromListAdapter(this);
		_listView = getListView();
		// Focus stays on the rows themselves rather than on views inside them.
		_listView.setItemsCanFocus(false);
		_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		setListAdapter(listAdapter);

		_listView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
				getMenuInflater().inflate(R.menu.block_row_option, 
						menu);
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * The adapter is read back from the list view, so _listView must have been set in onCreate.
	 * The adapter is released before the superclass teardown.
	 */
	@Override
	protected void onDestroy() {
		((BlockFromListAdapter)_listView.getAdapter()).onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
		boolean output;
		
		switch(item.getItemId()) {
		case R.id.remove_blocked_sender:
			// info.position is the long-pressed row's index in the adapter and is used directly as
			// the index into the shared block list.
			BlockFromList.getSingleton().removeAddress(info.position);
			output = true;
			break;
		
		default:
			output = super.onContextItemSelected(item);
		}		
		return output;
	}

	
}
