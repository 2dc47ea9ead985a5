/*
 * Loads and saves the blocked-sender state as XML through XStream at a fixed path. The constructor
 * reads the file once, on first singleton access. BlockFromList shares the resulting list and
 * marks this helper dirty when it edits it, and serializeState writes only while dirty.
 */
package com.obmetra.ptt.state;

import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.ptt.WalkieTalkie;
import com.obmetra.email.mail.Address;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.LinkedList;

import org.apache.commons.io.IOUtils;

public class BlockFromSerializationHelper {
	public static final String LOG_TAG = BlockFromSerializationHelper.class
			.getSimpleName();
	public static final String STATE_FILEPATH = 
			WalkieTalkie.DIR_PREFIX	+ "/blockfrom.xml";

	XStream _xstream;
	BlockFromState _state;
	boolean _bDirty;
	
	/**
	 * XStream deserialization is limited to the state, Address, LinkedList, String, Date, nulls
	 * and primitives; any other type in the XML fails. A read failure deletes the file, or
	 * schedules its deletion, and falls back to an empty state. A corrupt file therefore loses the
	 * list rather than stopping startup.
	 */
	private BlockFromSerializationHelper() {
		_xstream = new XStream();
		// The custom date converter takes precedence over XStream's built-in handling of Date.
		_xstream.registerConverter(new AndroidXStreamDateConverter(), XStream.PRIORITY_VERY_HIGH);
		_xstream.addPermission(NoTypePermission.NONE);
		_xstream.addPermission(NullPermission.NULL);
		_xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		_xstream.allowTypes(new Class[] { BlockFromState.class, Address.class,
				LinkedList.class, String.class, Date.class });
		try {
			_state = deserializeFromXmlFile(STATE_FILEPATH);
		} catch(Exception e) {
			Log.e(LOG_TAG, "failed to get serialized state", e);
			// if this is a problem, delete the file
			File f = new File(STATE_FILEPATH);
			if(!f.delete()) {
				f.deleteOnExit();
			}
		}
		if(_state == null) {
			_state = new BlockFromState();
		}
		
	}
	
	public BlockFromState getState() {
		return _state;
	}
	
	public synchronized void setDirty(boolean value) {
		_bDirty = value;
	}
	
	public boolean isDirty() {
		return _bDirty;
	}
	
	public String serializeToXmlString() {
		String output = _xstream.toXML(_state);
		return output;
	}
	
	/**
	 * Writes to a temp file named STATE_FILEPATH + "2", for example blockfrom.xml2. It then
	 * deletes the real file and renames the temp file onto it. On an exception the dirty flag
	 * stays set, so the next call tries again.
	 */
	public synchronized void serializeState() {
		// first write to temp file, then save to actual file after if succeeds/completes
		// this helps ensure we don't have a "partial" serialized file
		if(!isDirty()) {
			return;
		}
		OutputStream out = null;
		try {
			File f = new File(STATE_FILEPATH + "2");
			out = new FileOutputStream(f);
			_xstream.toXML(_state, out);
			CloseUtils.close(out);
			// Nulling out means the finally close only acts when an exception skipped the close
			// above.
			out = null;
			File perm = new File(STATE_FILEPATH);
			perm.delete();
			f.renameTo(perm);
			setDirty(false);
		} catch (Exception e) {
			Log.e(LOG_TAG, "failed to serialize state to file", e);
		} finally {
			CloseUtils.close(out);
		}
	}
	
	public BlockFromState deserializeFromXmlString(String xml) {
		BlockFromState output = (BlockFromState)_xstream.fromXML(xml);
		return output;
	}
	
	/**
	 * Returns null when the file does not exist, which the constructor turns into an empty state.
	 */
	public BlockFromState deserializeFromXmlFile(String strFilepath) throws FileNotFoundException {
		BlockFromState output = null;
		File f = new File(strFilepath);
		if(f.exists()) {
			InputStream is = new FileInputStream(f);
			try {
				output = (BlockFromState)_xstream.fromXML(is);
			} finally {
				IOUtils.closeQuietly(is);
			}
		}
		return output;
	}
	
	
	public static BlockFromSerializationHelper getSingleton() {
		return LazySingleton.g_singleton;
	}
	
	static class LazySingleton {
		static BlockFromSerializationHelper g_singleton = new BlockFromSerializationHelper();
	}
}
