/*
 * Shows a list of prerecorded sounds and sends the one the user taps to the recipients and reply
 * subject passed in through createIntent. onCreate reads those extras, then a background thread
 * unpacks the bundled sound archive into the canned directory, prunes invalid rows from the shared
 * CannedList and saves its state. Only after that does the UI thread attach the adapter and
 * dismiss the loading dialog. Sending runs on the WalkieTalkie event queue and then finishes the
 * activity. playSound previews a row behind a progress dialog, one sound at a time.
 */
package com.obmetra.ptt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.obmetra.email.mail.Address;
import com.obmetra.ptt.audio.PlaybackHelper;
import com.obmetra.ptt.audio.RecordingHelper;
import com.obmetra.ptt.state.CannedList;
import com.obmetra.ptt.state.CannedRow;
import com.obmetra.ptt.state.CannedSerializationHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import org.apache.commons.io.IOUtils;

public class SelectSoundActivity extends ListActivity
{
  /**
   * Set while a preview is playing; playSound ignores requests while it is set, until onCompletion
   * or a start failure clears it.
   */
  PlaybackHelper _currPlayer;
  /**
   * The state file's modification time recorded after the last full unpack. It is static, so it
   * outlives activity instances, and it starts at zero, so an existing state file never matches it
   * on the first check in a new process.
   */
  static long g_stateLastModified = 0;
  private static final String LOG_TAG = SelectSoundActivity.class.getSimpleName();
  SoundRowAdapter listAdapter;
  ListView listView;
  static final int DIALOG_LOADING = 1;
  static final int DIALOG_PLAYING = 2;
  static final String INPUT_KEY_RECIPIENTS = "recipients";
  ArrayList<Address> _recipients;
  static final String INPUT_KEY_REPLY_TO_SUBJECT = "replyToSubject";
  String _replyToSubject;
  
  public static Intent createIntent(Context packageContext, 
                                    Address[] recipients, 
                                    String replyToSubject)
  {
    Intent i = new Intent(packageContext, SelectSoundActivity.class);
    
    // The array is copied into an ArrayList so it can travel as a Serializable extra; onCreate
    // casts it back to that type. A null array throws here.
    ArrayList<Address> list = new ArrayList<Address>();
    for (Address a : recipients)
      list.add(a);
    i.putExtra(INPUT_KEY_RECIPIENTS, list);
    
    i.putExtra(INPUT_KEY_REPLY_TO_SUBJECT, replyToSubject);    
    
    return i;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  
    // The volume keys adjust the music stream, which is the stream previews play on.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    setContentView(R.layout.select_sound);
    
    Intent i = getIntent();
    _recipients = (ArrayList<Address>)i.getSerializableExtra(INPUT_KEY_RECIPIENTS);
    _replyToSubject = i.getStringExtra(INPUT_KEY_REPLY_TO_SUBJECT);
      
    // Unpacking touches files, so it runs off the UI thread while the loading dialog is up.
    initializeInBackground();
  }
  
  @Override
  protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      
      // Both dialogs are indeterminate and not cancelable, so the user cannot dismiss them while
      // unpacking or playing is in progress.
      if (id == DIALOG_LOADING)
      {
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.unpacking_sound_files));
        progress.setIndeterminate(true);
        progress.setCancelable(false);
      }    
      else if (id == DIALOG_PLAYING)
      {
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        progress.setMessage(getResources().getString(R.string.playing_sound));
        progress.setIndeterminate(true);
        progress.setCancelable(false);
      }
      else
      {
        dialog = super.onCreateDialog(id);
      }
      
      return dialog;
  }

  /**
   * Dismisses the loading dialog before state is saved; dismissDialog throws if that dialog was
   * never shown, and the empty catch absorbs this.
   */
  public void onSaveInstanceState (Bundle outState){
    try  {
      dismissDialog(DIALOG_LOADING);
    }
    catch (Exception e){}
    super.onSaveInstanceState(outState);
  }
  
  public void initializeInBackground() 
  {
    showDialog(DIALOG_LOADING);
    Thread loader = new Thread()
    {
      public void run()
      {                
        SelectSoundActivity.unpackDefaultSounds(SelectSoundActivity.this);
        
        // Order matters: the archive rows must exist before invalid ones are pruned, and pruning
        // must finish before the state is saved.
        CannedList.getSingleton().removeInvalidRows(SelectSoundActivity.this);
        CannedSerializationHelper.getSingleton().serializeState();
        
        // Views may only be touched on the UI thread. The dismiss below runs even if list setup
        // throws, so the loading dialog never stays up.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
              try
              {
                listView = getListView();
                listView.setItemsCanFocus(false);
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                listAdapter = new SoundRowAdapter(SelectSoundActivity.this);
                listView.setAdapter(listAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
                {
                  public void onItemClick(AdapterView<?> parent, View view,
                      int position, long id) {
                    // The clicked position is used directly as the CannedList index; a null row is
                    // ignored.
                    CannedRow row = CannedList.getSingleton().getRow(position);
                    if (row != null)
                      sendSound(row);
                  }
                });
              }
              catch (Exception e)
              {
                Log.e(LOG_TAG, "failed to initialize listview", e);
              }
              dismissDialog(DIALOG_LOADING);
            }
        });
      }
    };
    loader.start();
  }
   
  public static void unpackDefaultSounds(Activity activity)
  {
    File xmlFile = new File(CannedSerializationHelper.STATE_FILEPATH);

    File fDir = new File(CannedSerializationHelper.CANNED_DIR_PREFIX);
 
    // only need to unpack if not already unpacked
    if (fDir.exists())
    {
      // If the directory exists and the list has default sounds, this returns when the state file
      // is missing or its time equals g_stateLastModified. If the state file was rewritten since
      // (for example 5000 versus a recorded 4000), the list is reloaded from disk first so
      // re-adding the archive rows does not duplicate them.
      CannedList cannedList = CannedList.getSingleton();
      if (cannedList.hasDefaultSounds())
      {
        // if the last modified of the state file is unchanged then
        // we can exit
        if (xmlFile.exists() && xmlFile.lastModified() != g_stateLastModified)
        {
          // reload the list to prevent duplications
          CannedList.forceReload();
        }
        else
        {
          // this should be the normal return, where the state file was not modified
          return;
        }
      }
    }
    
    InputStream input = null;
    try
    {
      
      // Each non-directory entry in the asset archive becomes a CannedRow named after the entry.
      // Its target path comes from that row.
      input = activity.getAssets().open("sounds1.zip");
      JarInputStream jarIs = new JarInputStream(input);
      fDir.mkdirs(); 
      
      ZipEntry entry; 
      int size;
      byte[] buffer = new byte[4096];
      CannedList cannedList = CannedList.getSingleton();
      
      while((entry = jarIs.getNextEntry()) != null)
      {
        if (entry.isDirectory())
            continue;
        
        CannedRow row = new CannedRow(entry.getName(), null, null);
        File f = new File(row.getFullFilepath()); 
        // Files already on disk are not rewritten but are still added to the list. A failed
        // extraction deletes the partial file and adds no row.
        if (!f.exists()) 
        {
          FileOutputStream fos = new FileOutputStream(row.getFullFilepath());
          BufferedOutputStream bos = null;
          try
          {
              bos = new BufferedOutputStream(fos, buffer.length);
              // read returns -1 at the end of the current entry, so this loop copies just this
              // entry's bytes.
              while ((size = jarIs.read(buffer, 0, buffer.length)) != -1) 
              {
                  bos.write(buffer, 0, size);
              }
              bos.flush(); 
              cannedList.addRow(row);
          }
          catch (Exception e)
          {
            Log.e(LOG_TAG, "failed to extract canned sound", e);
            f.delete();
          }
          finally
          {
            // do not close fos itself
            IOUtils.closeQuietly(bos);
          }
        }
        else
        {
          cannedList.addRow(row);
        }
      }    
      
      // The state is saved before its time is recorded, so the next call with an unchanged file
      // returns early. Any exception skips both steps.
      CannedSerializationHelper.getSingleton().serializeState();
      g_stateLastModified = xmlFile.lastModified();
    }
    catch (Exception e)
    {
      Log.e(LOG_TAG, "failed to extract default canned sounds", e);
      return;
    }
    finally
    {
      IOUtils.closeQuietly(input);
    }
  }
    
  
  /**
   * Shows a toast, then queues the send on the WalkieTalkie event queue, off the UI thread.
   */
  public void sendSound(final CannedRow row)
  {
    Toast t = Toast.makeText(this, R.string.sending_sound, Toast.LENGTH_LONG);
    t.setGravity(Gravity.CENTER, 0, 0);
    t.show();
    
    final WalkieTalkie wt = WalkieTalkie.getInstance();
    wt.getEventQueue().submit(new Runnable()
    {
      public void run()
      { 
        try
        {
          // If _recipients is null, this throws, and the catch below reports it like any other
          // send failure.
          Address[] to = _recipients.toArray(new Address[] {});
          
          RecordingHelper recordingInfo = new RecordingHelper(getApplication(), 
                                                              wt.getAccount(), 
                                                              to,
                                                              _replyToSubject,
                                                              row.getFileNameOriginal(), 
                                                              row.getFullFilepath());
          wt.sendAndAddToHistory(recordingInfo, false);
        }
        catch(Exception e)
        {
          Log.e(LOG_TAG, "Failed to send canned sound", e);
          // The alert goes through the WalkieTalkie handler because this code runs on the queue
          // thread and the activity is about to finish.
          wt.getHandler().postShowAlertDialog(getString(R.string.failed_to_create_send_msg) + e.getMessage());
        }
        
        // finish runs whether or not the send succeeded, and it is posted to the UI thread.
        SelectSoundActivity.this.runOnUiThread(new Runnable()
        {
          public void run()
          {
            SelectSoundActivity.this.finish();
          }
        });
      }
    });
  }
  
  public void playSound(CannedRow cannedRow)
  {
    if (_currPlayer == null)
    {
      showDialog(DIALOG_PLAYING);
      
      try
      {
        // The anonymous subclass lets the base class finish its completion handling first, then
        // dismisses the dialog and clears the field so another preview can start.
        _currPlayer = new PlaybackHelper(this, cannedRow.getFullFilepath())
          {
            @Override
            public void onCompletion(MediaPlayer arg0) {
              Log.d(LOG_TAG, "select sound play onCompletion");
              super.onCompletion(arg0);
              dismissDialog(DIALOG_PLAYING);
              _currPlayer = null;
            }
          };
        _currPlayer.startPlaying();      
      } 
      catch (Exception e1) 
      {
        // Clearing the player on failure lets the next request try again; otherwise every later
        // call would be ignored.
        _currPlayer = null;
        dismissDialog(DIALOG_PLAYING);
        new AlertDialog.Builder(this)
        .setMessage(R.string.failed_to_play_sound)
        .setPositiveButton(android.R.string.ok, null)
        .create()
        .show();
      }
    }
  }
}
