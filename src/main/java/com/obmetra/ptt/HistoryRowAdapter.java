package com.obmetra.ptt;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obmetra.common.StringUtils;
import com.obmetra.ptt.state.HistoryList;
import com.obmetra.ptt.state.HistoryListListener;
import com.obmetra.ptt.state.HistoryRow;

public class HistoryRowAdapter extends BaseAdapter {
	Activity _activity;
	MyHistoryListener _listListener;
	
	public HistoryRowAdapter(Activity a) {
		_activity = a;
		_listListener = new MyHistoryListener();
		HistoryList.getSingleton().replaceListener(_listListener);
	}
	
	public void onDestroy() {
		HistoryList.getSingleton().removeListener(_listListener);
	}
	
	@Override
	public int getCount() {
		return HistoryList.getSingleton().getCount();
	}

	@Override
	public Object getItem(int index) {
		return HistoryList.getSingleton().getRow(index);
	}

	@Override
	public long getItemId(int index) {
		return HistoryList.getSingleton().getRow(index).getMsgId().hashCode();
	}

    @Override  
    public View getView(int position, View convertView, ViewGroup parent) {
    	HistoryRowView hrv;
    	if (convertView != null) {
    		hrv = (HistoryRowView)convertView;    		
    	} else {
        	hrv = (HistoryRowView)_activity.
        		getLayoutInflater().
        		inflate(
        				R.layout.history_row,
        				parent,
        				false);    		
    	}
        HistoryRow row = (HistoryRow)getItem(position);        
        hrv.setHistoryRow(row);
        String strDate;
        Bitmap bmp = null;
        if (row.getFrom() != null) {                
        	hrv.getViewIndent().setVisibility(View.VISIBLE);
            hrv.updateIndentMarker(row);
        	hrv.getRowFrom().setVisibility(View.VISIBLE);
            hrv.getTextViewFrom().setText(row.getFrom());
            hrv.getTextViewDateLabel().setText(R.string.msg_sent);
            strDate = StringUtils.dateTimeToString(row.getDateSent());
            hrv.getTextViewDate().setText(strDate);
            bmp = PersonPhotoCache.getSingleton().getBitmap(
            		_activity, 
            		row.getFromAddress().getPersonId());
        } else {
        	hrv.getViewIndent().setVisibility(View.GONE);
        	hrv.getRowFrom().setVisibility(View.GONE);            
            if (row.getDateSent() == null) {
                hrv.getTextViewDateLabel().setText(R.string.msg_sending);
                hrv.getTextViewDate().setText("");
            } else {
                hrv.getTextViewDateLabel().setText(R.string.msg_sent);
                strDate = StringUtils.dateTimeToString(row.getDateSent());
                hrv.getTextViewDate().setText(strDate);            	
            }
        }            
        hrv.getTextViewTo().setText(row.getTo());                      
		if (bmp != null) {
			hrv.getPhoto().setImageBitmap(bmp);
		} else {
			hrv.getPhoto().setImageResource(R.drawable.no_photo);
		}
        synchronized(this) {
        	notifyAll();
        }        	

        return hrv;
    }
	
	class MyHistoryListener extends HistoryListListener.Stub {
		@Override
		public void notifyRowAdded(HistoryRow row) {
			if (WalkieTalkie.getInstance() != null) {			
				_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();
					}				
				});
			}
		}
		@Override
		public void notifyRowUpdated(HistoryRow row) {
			if (WalkieTalkie.getInstance() != null) {							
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
			if (WalkieTalkie.getInstance() != null) {							
				_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();
					}				
				});
			}
			
		}
		
	}
	
}
