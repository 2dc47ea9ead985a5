/*
 * Shows the addresses in the BlockFromList singleton as list rows. Count and rows are read from
 * the singleton on every call, not copied. The constructor registers a listener with
 * replaceListener, and onDestroy must be called to remove it again. The listener's add and remove
 * callbacks move onto the activity's UI thread before calling notifyDataSetChanged. They do this
 * only while WalkieTalkie.getInstance() is non-null.
 */
package com.obmetra.ptt;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obmetra.email.mail.Address;
import com.obmetra.ptt.state.BlockFromList;
import com.obmetra.ptt.state.BlockFromListListener;

public class BlockFromListAdapter extends BaseAdapter {
    Activity _activity;
    MyBlockFromListener _listListener;

	public BlockFromListAdapter(Activity activity) {
    	_activity = activity;
    	
        _listListener = new MyBlockFromListener();
        BlockFromList.getSingleton().replaceListener(_listListener);
	}
	
	public void onDestroy() {
        BlockFromList.getSingleton().removeListener(_listListener);
	}
	
	@Override
	public int getCount() {
		return BlockFromList.getSingleton().getCount();
	}

	@Override
	public Object getItem(int position) {
		return BlockFromList.getSingleton().getRow(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids are not stable when rows are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View row;
		if(convertView != null) {
			row = convertView;
		}
		else {
			row = _activity.getLayoutInflater().inflate(R.layout.email_address_item, parent, false);
		}

		final Address address = BlockFromList.getSingleton().getRow(position);

    	final String strName, strAddress;
    	
    	final String strPersonal = address.getPersonal();
    	if(strPersonal == null || strPersonal.trim().length() == 0) {
    		strName = address.getAddress();
    		strAddress = "";
    	}
    	else {
    		strName = strPersonal;
    		strAddress = address.getAddress();
    	}
    	
    	final TextView viewName = (TextView)row.findViewById(R.id.name);
    	viewName.setText(strName);

    	final TextView viewAddress = (TextView)row.findViewById(R.id.address);
    	viewAddress.setText(strAddress);
    	
    	// The tag carries the row's Address, so code that later handles the view can get it back.
    	row.setTag(address);
	    return row;
	}

    class MyBlockFromListener extends BlockFromListListener.Stub {
		@Override
		public void notifyRowAdded(Address row) {
			// The refresh is posted only while a WalkieTalkie instance exists. Otherwise the
			// change is dropped.
			if(WalkieTalkie.getInstance() != null) {
	    		_activity.runOnUiThread(new Runnable() {
	    			@Override
	    			public void run() {
	    				notifyDataSetChanged();
	    			}
	    		});
			}
		}

		@Override
		public void notifyRowsRemoved() {
			if(WalkieTalkie.getInstance() != null) {
				_activity.runOnUiThread(new Runnable() {
	    			@Override
	    			public void run() {
	    				notifyDataSetChanged();
	    			}
	    		});
			}
		}
    };
}
