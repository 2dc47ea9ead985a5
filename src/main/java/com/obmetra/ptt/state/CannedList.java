/*
 * Holds the canned sound rows, sharing the list object from CannedSerializationHelper's state, so
 * each change marks that helper dirty for saving. Rows are unique by exact stored file name and
 * are re-sorted by it after each add. forceReload throws away both this singleton and the helper's
 * state so the next read comes from storage. removeInvalidRows drops rows whose file is gone or
 * whose package is no longer installed.
 */
package com.obmetra.ptt.state;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class CannedList {
	List<CannedRow> _listRows;
		
	static CannedList g_singleton = null;
	
	/**
	 * Created lazily without synchronization.
	 */
	public static CannedList getSingleton() {
		if(g_singleton == null) {
			g_singleton = new CannedList();
		}
		return g_singleton;
	}
	
	/**
	 * The reload flag is set first, so the helper's getSingleton builds fresh state before its
	 * list is wrapped. Rows held from the old list no longer belong to the singleton.
	 */
	public static void forceReload() {
		// we want to destroy all CannedRow's, so destroy the entire underlying
		// state. it will cause serialization helper to re-read
		CannedSerializationHelper.forceReloadOnNextAccess();
		g_singleton = new CannedList(
				CannedSerializationHelper.getSingleton().getState().getList());
	}
	
	protected CannedList(List<CannedRow> content) {
		_listRows = content;
	}
	
	protected CannedList() {
		_listRows = CannedSerializationHelper.getSingleton().getState().getList();
	}
	
	public synchronized int getCount() {
		return _listRows.size();
	}
	
	public synchronized CannedRow getRow(int index) {
		return _listRows.get(index);
	}
	
	/**
	 * The duplicate check is an exact, case-sensitive file-name match; a duplicate is ignored and
	 * nothing is marked dirty.
	 */
	public synchronized void addRow(CannedRow row) {
		boolean bExists = false;
		String strFileName = row.getFileNameStored();
		for(CannedRow r : _listRows) {
			if(r.getFileNameStored().equals(strFileName)) {
				bExists = true;
				break;
			}
		}
		if(!bExists) {
			_listRows.add(row);
			Collections.sort(_listRows, getCompareCannedRowSingleton());
			CannedSerializationHelper.getSingleton().setDirty(true);
		}
	}
	
	public synchronized void removeRow(CannedRow row) {
		if(_listRows.remove(row)) {
			CannedSerializationHelper.getSingleton().setDirty(true);
		}
	}
	
	/**
	 * Removes through the iterator so the list can shrink while it is being walked. A row with a
	 * null package name needs only its file to exist. Other rows also need getPackageInfo to
	 * succeed. Example: the file exists but package "x" is uninstalled, so the row is removed.
	 */
	public synchronized void removeInvalidRows(Context context) {
		PackageManager pm = context.getPackageManager();
		Iterator<CannedRow> it = _listRows.iterator();
		while(it.hasNext()) {
			CannedRow row = it.next();
			File f = new File(row.getFullFilepath());
			if(!f.exists()) {
				it.remove();
				CannedSerializationHelper.getSingleton().setDirty(true);
				continue;
			}
			if(row.getPackageName() == null) {
				continue;
			}
			try {
				pm.getPackageInfo(row.getPackageName(), 0);
				// it exists
				continue;
			} catch(PackageManager.NameNotFoundException e) {
				it.remove();
				CannedSerializationHelper.getSingleton().setDirty(true);
			}
		}
	}
	
	public synchronized CannedRow[] getRows() {
		return _listRows.toArray(new CannedRow[0]);
	}
	
	/**
	 * Default sounds are the rows with a null package name.
	 */
	public synchronized boolean hasDefaultSounds() {
		boolean bRet = false;
		for(CannedRow row : _listRows) {
			if(row.getPackageName() == null) {
				bRet = true;
				break;
			}
		}
		return bRet;
	}

	public static class CompareCannedRow implements Comparator<CannedRow> {
		@Override
		public int compare(CannedRow object1, CannedRow object2) {
			// A null first argument sorts first. Otherwise rows are ordered by stored file name,
			// the same key addRow uses for uniqueness.
			return object1 == null ? -1 : 
					// probably both are null, but if one is null, it's definitely seen as smaller
						object2 == null ? 1 : 
							object1.getFileNameStored()
								.compareTo(object2.getFileNameStored());
		}
	}
	
	static CompareCannedRow g_compareCannedRow = null;
	
	public static CompareCannedRow getCompareCannedRowSingleton() {
		if(g_compareCannedRow == null) {
			g_compareCannedRow = new CompareCannedRow();
		}
		return g_compareCannedRow;
	}
	
	
}
