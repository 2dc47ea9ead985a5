/*
 * Backs the send-to ListView with the shared SendToList, reading counts, rows and ids straight
 * from that singleton on every call. getView fills a recycled or newly inflated SendToRowView with
 * the row's name, checked flag and photo. The constructor registers a listener so that added or
 * removed rows refresh the list, and onDestroy must be called to unregister it.
 */
package com.obmetra.ptt;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obmetra.email.mail.Address;
import com.obmetra.ptt.state.SendToList;
import com.obmetra.ptt.state.SendToListListener;

public class SendToRowAdapter extends BaseAdapter {
  Activity _activity;
  MySendToListener _listListener;
  
  public SendToRowAdapter(Activity activity) 
  {
    _activity = activity;
    _listListener = new MySendToListener();
    SendToList.getSingleton().replaceListener(_listListener);
  }
  
  public void onDestroy()
  {    
    SendToList.getSingleton().removeListener(_listListener);
  }
  
  @Override
  public int getCount() {
    return SendToList.getSingleton().getCount();
  }

  @Override
  public Object getItem(int position) {
    return SendToList.getSingleton().getRow(position);
  }

  /**
   * The id is the hash of the address string, so a row keeps its id when rows before it are
   * removed; two different addresses can still share a hash.
   */
  @Override
  public long getItemId(int position) {
    return SendToList.getSingleton().getRow(position).getAddress().hashCode();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    SendToRowView row;
    if (convertView != null) 
    {
      row = (SendToRowView) convertView;
    }
    else 
    {        	  
      LayoutInflater inflater = _activity.getLayoutInflater();      
      row = (SendToRowView)inflater.inflate(R.layout.sendto_row, parent, false);
    }

    Address sendToAddress = (Address)getItem(position);
    
    row.setAddress(sendToAddress);
    
    // The personal name is shown in large text; when it is null or empty, the raw address is shown
    // in medium text instead.
    String strName = sendToAddress.getPersonal();
    int iNameAppearanceResId = android.R.style.TextAppearance_Large;
    if (strName == null || strName.length() == 0)
    {
      strName = sendToAddress.getAddress();
      iNameAppearanceResId = android.R.style.TextAppearance_Medium;
    }
    row.getTextViewFriendly().setText(strName);
    row.getTextViewFriendly().setTextAppearance(_activity, iNameAppearanceResId);
    
    row.getCheckBox().setChecked(sendToAddress.getChecked());
    
    // The placeholder is set explicitly when the cache has no bitmap, so a recycled row never
    // keeps the previous contact's photo.
    Bitmap photo = PersonPhotoCache.getSingleton().getBitmap(_activity, sendToAddress.getPersonId());
    if (photo != null)
      row.getPhoto().setImageBitmap(photo);
    else
      row.getPhoto().setImageResource(R.drawable.no_photo);
    
    return row;
  }
         
  /**
   * Each notification refreshes the adapter on the UI thread, whichever thread the list calls
   * from, and does nothing while WalkieTalkie.getInstance() returns null.
   */
  class MySendToListener extends SendToListListener.Stub
  {
    @Override
    public void notifyRowAdded(Address row) 
    {
      if (WalkieTalkie.getInstance() != null)
      {
        _activity.runOnUiThread(new Runnable()
        {
          public void run()
          {
            SendToRowAdapter.this.notifyDataSetChanged();
          }
        });
      }
    }
    
    @Override
    public void notifyRowsRemoved() 
    {
      if (WalkieTalkie.getInstance() != null)
      {
        _activity.runOnUiThread(new Runnable()
        {
          public void run()
          {
            SendToRowAdapter.this.notifyDataSetChanged();
          }
        });
      }
    }
  }  
}
