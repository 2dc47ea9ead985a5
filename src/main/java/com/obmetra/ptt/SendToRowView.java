/*
 * Row view for one send-to recipient that ties the layout's photo, name and checkbox children to
 * an Address. Implementing Checkable lets the ListView's multiple-choice mode check rows, and
 * setChecked and toggle push each change to both the checkbox and the Address flag. setAddress
 * must run first, or those two methods throw a NullPointerException.
 */
package com.obmetra.ptt;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmetra.email.mail.Address;

public class SendToRowView extends LinearLayout implements Checkable 
{
  Address _row;
  TextView _textFriendly;
  CheckBox _checkBox;
  ImageView _photo;

  public SendToRowView(Context context, AttributeSet attrs) 
  {
    super(context, attrs);
  }

  public SendToRowView(Context context) 
  {
    super(context);
  }

  public Address getAddress()
  {
    return _row;
  }
  
  public void setAddress(Address row)
  {
    _row = row;
  }
  
  /**
   * Each child view is found by id on first use and then cached, so a recycled row skips the
   * lookup.
   */
  public ImageView getPhoto()
  {
    if (_photo == null)
    {
      _photo = (ImageView)findViewById(R.id.photo);
    }
     
    return _photo;
  }
  
  public TextView getTextViewFriendly() 
  {
    if (_textFriendly == null) 
    {
        _textFriendly = (TextView)findViewById(R.id.friendly);
    }
    return _textFriendly;
  }  
  
  public CheckBox getCheckBox() 
  {
    if (_checkBox == null) 
    {
        _checkBox = (CheckBox)findViewById(R.id.checkBox);
    }
    return _checkBox;
  }

  public boolean isChecked() 
  {
    return getCheckBox().isChecked();
  }

  public void setChecked(boolean checked) 
  {
    getCheckBox().setChecked(checked);
    _row.setChecked(checked);
  }

  /**
   * The checkbox and the Address flag are flipped separately, so they stay equal only if they
   * matched before.
   */
  @Override
  public void toggle() 
  {
    getCheckBox().toggle();
    _row.setChecked(!_row.getChecked());
  }
}
