/*
 * Helpers for playing audio and managing files: one copies the file behind a content URI into the
 * recording directory and plays the copy, one logs the names of the files beside a URI's file, one
 * plays a raw sound resource, and one deletes a directory's entries except those on a keep list.
 * The first three catch every exception; only the two URI helpers log it.
 */
package com.obmetra.ptt;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.util.Log;

import com.obmetra.email.provider.AttachmentProvider;
import com.obmetra.ptt.audio.PlaybackHelper;
import com.obmetra.ptt.audio.RecordingHelper;
import com.obmetra.ptt.state.FileHolderInterface;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

public class MiscUtils {
	public static final String LOG_TAG = MiscUtils.class.getSimpleName();
	
	/********************
	 *  Testing/debug code 
	 */
	protected void playUriCopiedToFile(Activity activity, Uri uri){
		try{
			// The URI is resolved to a file through AttachmentProvider; if that file does not
			// exist, nothing is copied or played.
			File f = AttachmentProvider.getFile(activity, uri);
			if(f.exists()){
				String strDestFilename = RecordingHelper.AUDIO_DIR_PREFIX + "/ptt_play.3GPP";
				File destFile = new File(strDestFilename);
				// The copy always goes to the same fixed name, so each call overwrites the
				// previous copy; false tells commons-io not to keep the source file's date.
				FileUtils.copyFile(f, destFile, false);
				
				PlaybackHelper ph = new PlaybackHelper(activity, strDestFilename);
				ph.startPlaying();
			}
		}
		catch(Exception e){
			Log.e(LOG_TAG, "exception trying to get attachment to play", e);
		}	
	}
	
	protected void dumpUriDirectory(Activity activity, Uri uri){
		try{
			// The stream is opened and closed at once, so a URI the content resolver cannot open
			// throws here and is logged before the file lookup.
			InputStream is = activity.getContentResolver().openInputStream(uri);
			if(is != null){
				is.close();
			}
			File f = AttachmentProvider.getFile(activity, uri);
			String strPath = f.getAbsolutePath();
			if(f.exists()){
				Log.d(LOG_TAG, "file exists: " + strPath);
				String strFilenames[] = f.getParentFile().list();
				for(String strFilename: strFilenames){
					Log.d(LOG_TAG, "filename = " + strFilename);
				}
			}
		}
		catch(Exception e){
			Log.e(LOG_TAG, "exception testing uri", e);
		}	
	}

	public static void testBeep(Context context, int iResSound){
		try{
			// Any failure, such as a bad resource id, is dropped without a log entry.
			AssetFileDescriptor afd = context.getResources().openRawResourceFd(iResSound);
			PlaybackHelper ph = new PlaybackHelper(context, afd);
			ph.startPlaying();		
		}
		catch(Exception e){
		}
	}
	
	/*****************************
	 * User environment helpers  
	 */
	public static void clearDirectory(File fDir, FileHolderInterface[] arrDontRemoveFullpaths){
		// Entries are keyed by absolute path, so a keep-list entry protects a file only when its
		// getFullFilepath() matches that path exactly.
		if(fDir.exists()){
			HashMap<String, File> map = new HashMap<String, File>();
			File[] arrFiles = fDir.listFiles();
			for(File f: arrFiles){
				map.put(f.getAbsolutePath(), f);
			}
				
			for(int i=0; i<arrDontRemoveFullpaths.length; i++){
				FileHolderInterface f = arrDontRemoveFullpaths[i];
				map.remove(f.getFullFilepath());
			}
				
			for(File f: map.values()){
				// The delete result is ignored, so a file that cannot be removed, such as a
				// non-empty subdirectory, is silently left in place.
				f.delete();
			}			
		}
	}	


}
