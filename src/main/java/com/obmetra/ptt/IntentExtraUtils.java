/*
 * Keeps a key-to-object map in one lazily created shared instance, so components can hand objects
 * to each other by key.
 */
package com.obmetra.ptt;

import java.io.Serializable;
import java.util.HashMap;

public class IntentExtraUtils implements Serializable {

	HashMap<String, Object>			_hashmap = new HashMap<String, Object>();
	static volatile IntentExtraUtils	g_singleton = null;
	
	IntentExtraUtils() {
	}
	
	public void putExtra(String strKey, Object o) {
		// A null value deletes the key, so a later getExtra returns null in both cases.
		if (o == null) {
			_hashmap.remove(strKey);
		} else {
			_hashmap.put(strKey, o);
		}
	}
	
	public void removeExtra(String strKey) {
		_hashmap.remove(strKey);
	}
	
	public Object getExtra(String strKey) {
		Object output = _hashmap.get(strKey);
		return output;
	}

	public final static IntentExtraUtils getSingleton() {
		if (g_singleton == null) {
			synchronized(IntentExtraUtils.class) {
				// The second check inside the lock stops two threads that both saw null from each
				// creating an instance.
				if (g_singleton == null) {
					g_singleton = new IntentExtraUtils();
				}
			}
		}
		return g_singleton;
	}

}
