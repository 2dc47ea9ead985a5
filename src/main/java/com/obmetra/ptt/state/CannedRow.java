/*
 * Describes one canned sound: the original file name without its path, a display name that is that
 * name without its extension, a stored name ending in .ptt inside the canned folder, and the
 * package and sound pack it came from.
 */
package com.obmetra.ptt.state;

import org.apache.commons.io.FilenameUtils;

public class CannedRow implements FileHolderInterface {
	String _strName;
	String _strFileNameOriginal;
	String _strFileNameStored;
	String _strPackageName;
	String _strSoundPackId;
	
	public CannedRow() {
		
	}
	
	public CannedRow(String strFileNameOriginal, String strPackageName, String strSoundPackId) {
		_strFileNameOriginal = FilenameUtils.getName(strFileNameOriginal);
		_strName = FilenameUtils.getBaseName(strFileNameOriginal);
		// For "/sdcard/a/hello.wav" the original name becomes "hello.wav", the name "hello" and
		// the stored name "hello.ptt".
		_strFileNameStored = _strName + ".ptt";
		_strPackageName = strPackageName;
		_strSoundPackId = strSoundPackId;
	}
	
	public String getFileNameOriginal() {
		return _strFileNameOriginal;
	}
	public String getName() {
		return _strName;
	}
	public String getFileNameStored() {
		return _strFileNameStored;
	}
	public String getPackageName() {
		return _strPackageName;
	}
	public String getSoundPackId() {
		return _strSoundPackId;
	}
	
	public String getFullFilepath() {
		return CannedSerializationHelper.CANNED_DIR_PREFIX + "/" + _strFileNameStored;
	}
}
