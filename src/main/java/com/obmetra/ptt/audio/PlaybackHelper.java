/*
 * Wraps one MediaPlayer for single-use playback of a Uri, an AssetFileDescriptor or a path string,
 * and prepares it synchronously in the constructor. Natural completion, an error and cancelPlaying
 * all lead into stopPlaying. stopPlaying nulls the shared _mp field before releasing, so cleanup
 * happens once however many of these paths fire. Callers construct the helper and then call
 * startPlaying; once stopped, _mp stays null and the helper is not reused.
 */
package com.obmetra.ptt.audio;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

public class PlaybackHelper implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {
	private static final String LOG_TAG = PlaybackHelper.class.getSimpleName();

	MediaPlayer _mp;
	Uri _uri;
	AssetFileDescriptor _afd;
	Context _context;
	boolean _bCancelled;
	
	/**
	 * The data source is chosen by the runtime type of content, and any other type is passed as a
	 * path through toString. If any step throws, the finally block runs stopPlaying to release the
	 * player and revoke the Uri grant, and the exception still propagates.
	 */
	public PlaybackHelper(Context context, Object content) throws IOException {
		_context = context.getApplicationContext();
		_mp = new MediaPlayer();
		boolean bOk = false;
		try {
			if(content instanceof Uri) {
				_uri = (Uri)content;
				// Grants read access on the Uri to the "android.media" package; stopPlaying
				// revokes the same grant.
				context.grantUriPermission( "android.media", _uri,
						Intent.FLAG_GRANT_READ_URI_PERMISSION);
				
				_mp.setDataSource(context, _uri);
			} else if(content instanceof AssetFileDescriptor) {
				_afd = (AssetFileDescriptor)content;
				_mp.setDataSource(_afd.getFileDescriptor(), _afd.getStartOffset(),
						_afd.getLength());
			} else {
				_mp.setDataSource(content.toString());
			}
			_mp.setOnCompletionListener(this);
			_mp.setOnErrorListener(this);
			// prepare() is synchronous, so the constructor blocks until the source is ready to
			// start.
			_mp.prepare();
			bOk = true;
		} finally {
			if(!bOk) {
				stopPlaying();
			}
		}
	}
	
	public MediaPlayer getMediaPlayer() {
		return _mp;
	}
	
	public void startPlaying() {
		_mp.start();
	}
	
	/**
	 * The flag is set before stopping so wasCancelled already reads true when completion runs.
	 * onCompletion is then called with the captured player so cancellation takes the same end path
	 * as a normal finish; its inner stopPlaying does nothing because _mp is already null.
	 */
	public synchronized void cancelPlaying() {
		MediaPlayer toCancel = _mp;
		if(toCancel != null) {
			_bCancelled = true;
			stopPlaying();
			onCompletion(toCancel);
		}
	}
	
	public boolean wasCancelled() {
		return _bCancelled;
	}
	
	/**
	 * _mp is cleared before any cleanup, so repeated calls from cancel, completion and error clean
	 * up only once. Each step has its own catch, so a failed stop still lets release, revoke and
	 * close run.
	 */
	public synchronized void stopPlaying() {
		MediaPlayer mp = _mp;
		_mp = null;
		if(mp != null) {
			try { mp.stop(); } 
			catch(Exception e) { Log.w( LOG_TAG, 
					"media player failed to stop", e); }
			try { mp.release(); }
			catch(Exception e) { Log.w( LOG_TAG, 
					"media player failed to release", e); }
			try {
				if(_uri != null) {
					_context.revokeUriPermission(_uri, 
							Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				if(_afd != null) {
					_afd.close();
				}
			} catch(Exception e) { Log.w( LOG_TAG,
					"media player failed to close afd resource", e); }
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d(LOG_TAG, "media player onCompletion");
		stopPlaying();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d(LOG_TAG, "media player onError");
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion; completion is routed here by hand instead.
		onCompletion(mp);
		return true; // yes, we handled the error
	}
	
}
