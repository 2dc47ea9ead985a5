/*
 * Keeps one shared map from contact person id to photo bitmap. A photo is loaded from the contacts
 * provider the first time its id is requested, and later calls are served from memory until
 * clearCache empties the map.
 */
package com.obmetra.ptt;

import android.app.Activity;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Contacts;

import java.util.HashMap;

public class PersonPhotoCache {
	HashMap<Integer, Bitmap> _map = new HashMap<Integer, Bitmap>();
	
	public synchronized Bitmap getBitmap(Activity activity, Integer iPersonId){
		Bitmap output = null;
		if(iPersonId != null){
			output = _map.get(iPersonId);
			if(output == null){
				Uri personUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, iPersonId);
				output = Contacts.People.loadContactPhoto(activity, personUri, 0, null);
				// Only non-null photos are stored, so a contact without a photo is queried again
				// on every call.
				if(output != null){
					_map.put(iPersonId, output);
				}
			}
		}
		else{
			output = null;
		}
		
		return output;
	}
	
	public synchronized void clearCache(){
		_map.clear();
	}
	
	static PersonPhotoCache g_singleton = null;
	private PersonPhotoCache(){
		
	}
	
	public static PersonPhotoCache getSingleton(){
		if(g_singleton == null){
			g_singleton = new PersonPhotoCache();
		}
		
		return g_singleton;
	}
}
