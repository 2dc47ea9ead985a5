/*
 * Supplies the rows of a sound picker list from the shared CannedList singleton, so counts and
 * rows always reflect that list's current contents. Each row shows the sound's name and its
 * bracketed pack id. Tapping a row's play icon passes that row back to the activity's playSound.
 */
package com.obmetra.ptt;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmetra.ptt.state.CannedList;
import com.obmetra.ptt.state.CannedRow;

public class SoundRowAdapter
extends BaseAdapter
{
	public SoundRowAdapter(SelectSoundActivity activity)
	{
		_activity = activity;
	}
	
	public void onDestroy()
	{
	}
	
	SelectSoundActivity _activity;
	
	public static final int DIALOG_PLAYING = 99;
	
	
	public int getCount()
	{
		return CannedList.getSingleton().getCount();
	}

	public Object getItem(int position)
	{
		return CannedList.getSingleton().getRow(position);
	}

	public long getItemId(int position)
	{
		// The id is the hash of the stored file name, so rows with the same stored name share an
		// id, and different names can still collide.
		return CannedList.getSingleton().getRow(position).getFileNameStored().hashCode();
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled view is reused unchanged, so every field below must be overwritten; otherwise
		// it would keep the previous row's values.
		View output = (convertView != null) ? convertView : 
			_activity.getLayoutInflater().inflate(R.layout.sound_row, parent, false);
		
		CannedRow row = (CannedRow)getItem(position);
		output.setTag(row);
		
		TextView viewName = (TextView)output.findViewById(R.id.name);
		viewName.setText(row.getName());

		TextView viewPackId = (TextView)output.findViewById(R.id.packageId);
		if (row.getSoundPackId() != null)
		{
			viewPackId.setText("(" + row.getSoundPackId() + ")");
		}
		else
		{
			// This is cleared explicitly because a recycled view may still show an earlier row's
			// pack id.
			viewPackId.setText("");
		}
		
		ImageView viewPlay = (ImageView)output.findViewById(R.id.play);
		// The click handler reads the row from the icon's tag, not from a captured position, so a
		// recycled icon always plays the row it was last bound to.
		viewPlay.setTag(row);
		viewPlay.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				CannedRow row = (CannedRow)arg0.getTag();
				_activity.playSound(row);
			}
		});
		
		
		return output;
	}

}
