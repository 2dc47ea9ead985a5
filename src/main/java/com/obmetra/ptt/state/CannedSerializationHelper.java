/*
 * Loads and saves the canned sound list as XML on external storage through XStream. The lazily
 * built singleton reads the state file once in its constructor, falling back to an empty
 * CannedState, and hands out that shared state. Callers change the state, call setDirty(true),
 * then call serializeState, which writes only while dirty and clears the flag once the file has
 * been replaced.
 */
package com.obmetra.ptt.state;

import android.os.Environment;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.ArrayTypePermission;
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

public class CannedSerializationHelper {
	public final static String LOG_TAG = CannedSerializationHelper.class.getSimpleName();

	/**
	 * Computed once at class load; STATE_FILEPATH and each CannedRow's full path live under it.
	 */
	public final static String CANNED_DIR_PREFIX = Environment.getExternalStorageDirectory() + "/WalkieTalkie/canned";
	public final static String STATE_FILEPATH = CANNED_DIR_PREFIX + "/canned.xml";

	boolean _bDirty;
	XStream _xstream = new XStream();

	CannedState _state;

	private CannedSerializationHelper() {
		_xstream.registerConverter(new AndroidXStreamDateConverter(), XStream.PRIORITY_VERY_HIGH);
		// Starting from no allowed types, XML naming any type outside null, primitives, arrays,
		// com.obmetra classes, String, Date and LinkedList fails to load.
		_xstream.addPermission(NoTypePermission.NONE);
		_xstream.addPermission(NullPermission.NULL);
		_xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		_xstream.addPermission(ArrayTypePermission.ARRAYS);
		_xstream.allowTypesByWildcard(new String[] { "com.obmetra.**" });
		_xstream.allowTypes(new Class[] { String.class, Date.class, LinkedList.class });
		_xstream.alias(CannedState.class.getSimpleName(), CannedState.class);
        _xstream.alias(CannedRow.class.getSimpleName(), CannedRow.class);
		
		try {
			_state = deserializeFromXmlFile(STATE_FILEPATH);
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "failed to get serialized state", e);
			// An unreadable file is deleted, or marked for deletion at exit, so later loads start
			// empty instead of failing again.
			File f = new File(STATE_FILEPATH);
			if (!f.delete())
				f.deleteOnExit();
		}
		// Also reached when the file is absent, since the loader then returns null.
		if (_state == null) {
			_state = new CannedState();
		}
	}

	public CannedState getState() {
		return _state;
	}

	
	public synchronized void setDirty(boolean value) {
		_bDirty = value;
	}
	
	public boolean isDirty() {
		return _bDirty;
	}
	
	public String serializeToXmlString() {
		String output =_xstream.toXML(_state);
		return output;
	}

	public synchronized void serializeState() {
		if (!isDirty()) {
			return;
		}
		
		// write to a temporary file first, then replace the stored state file
		File f = new File(STATE_FILEPATH + "2");
		OutputStream fileOut = null;
		try {
			fileOut = new FileOutputStream(f);
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "failed to serialize state to file", e);
			return;
		}

		try {
			_xstream.toXML(_state, fileOut);
			CloseUtils.close(fileOut);
			fileOut = null;
			
			File f2 = new File(CannedSerializationHelper.STATE_FILEPATH);
			f2.delete();
			f.renameTo(f2);
			setDirty(false); // serialized successfully
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "failed to serialize state to file", e);
		}
		finally {
			// Only has something to close when toXML threw before fileOut was set to null.
			IOUtils.closeQuietly(fileOut);
		}

	}

	

	public CannedState deserializeFromXmlString(String xml) {
		CannedState output = (CannedState) _xstream.fromXML(xml);
		return output;
	}

	/**
	 * Returns null for a missing file; parse errors reach the caller.
	 */
	public CannedState deserializeFromXmlFile(String strFilepath) throws FileNotFoundException {
		CannedState output = null;

		final File f = new File(strFilepath);
		if (f.exists()) {
			InputStream is = new FileInputStream(f);
			try {
				output = (CannedState) _xstream.fromXML(is);
			}
			finally {
				IOUtils.closeQuietly(is);
			}
		}
		
		return output;
	}

	static CannedSerializationHelper g_singleton = null;
	public static CannedSerializationHelper getSingleton() {
		if (g_singleton == null) {
			g_singleton = new CannedSerializationHelper();
		}
		return g_singleton;
	}

	/**
	 * The next getSingleton builds a new helper that rereads the file; unsaved changes in the old
	 * state are not carried over.
	 */
	public static void forceReloadOnNextAccess() {
		g_singleton = null;
	}
}
