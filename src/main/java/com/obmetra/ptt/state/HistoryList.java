/*
 * Keeps the history rows, newest first, as a single shared instance. Its list is the same
 * LinkedList held by the HistorySerializationHelper state, so every change made here is what that
 * helper later writes out. Each mutating method marks the helper dirty and then calls the matching
 * notify method on the inherited fire object. Saving is left to whoever calls serializeState.
 */
package com.obmetra.ptt.state;

import android.util.Log;

import com.obmetra.email.mail.Message;
import com.obmetra.listeners.InterfaceListeners;
import com.obmetra.ptt.MiscUtils;
import com.obmetra.ptt.WalkieTalkie;

import java.io.File;
import java.util.LinkedList;

public class HistoryList extends InterfaceListeners<HistoryListListener> {
    public final static String LOG_TAG = HistoryList.class.getSimpleName();

    public final static String AUDIO_DIR_PREFIX = WalkieTalkie.DIR_PREFIX + "/history";

    /**
     * Reading this forces the serialization helper to be built, and so the saved XML to be loaded,
     * before the first HistoryList exists; the list reference is shared, not copied.
     */
    LinkedList<HistoryRow> _listRows = HistorySerializationHelper.getSingleton().getState().getList();

    /**
     * The JVM initializes this holder class only on the first getSingleton call, so the instance
     * is built once, on demand.
     */
    static class LazySingleton {
        static HistoryList g_singleton = new HistoryList();
    }

    public static HistoryList getSingleton() {
        return LazySingleton.g_singleton;
    }

    protected HistoryList() {
        super(HistoryListListener.class);
    }


    /**
     * Linear scan comparing f's absolute path with each row's full path; the first match wins, and
     * null means no row matched.
     */
    public synchronized HistoryRow findByFile(File f) {
        HistoryRow output = null;

        String fPath = f.getAbsolutePath();

        for (HistoryRow row : _listRows) {
            if (fPath.equals(row.getFullFilepath())) {
                output = row;
                break;
            }
        }

        return output;
    }

    /**
     * Returns true when the directory already exists or mkdirs succeeds.
     */
    public static boolean mkdirsHistoryDirectory() {
        boolean output = true;
        File fDir = new File(AUDIO_DIR_PREFIX);
        if (!fDir.exists()) {
            if (!fDir.mkdirs()) {
                Log.e(LOG_TAG, "failed to create audio directory: " + fDir.getAbsolutePath());
                output = false;
            }
        }

        return output;
    }

    public synchronized void clearHistoryDirectory() {
        File fDir = new File(AUDIO_DIR_PREFIX);
        // toArray into a FileHolderInterface array needs every row to be of that type, or it
        // throws ArrayStoreException.
        FileHolderInterface[] arrDontDelete = _listRows.toArray(new FileHolderInterface[0]);

        MiscUtils.clearDirectory(fDir, arrDontDelete);
    }

    public synchronized int getCount() {
        return _listRows.size();
    }

    public synchronized HistoryRow getRow(int index) {
        return _listRows.get(index);
    }

    public synchronized void addNewRow(HistoryRow row) {
        // Adding at the front keeps index 0 the newest row, which is why removeExcessRows trims
        // from the end.
        _listRows.addFirst(row);

        HistorySerializationHelper.getSingleton().setDirty(true);
        fire.notifyRowAdded(row);
    }

    public synchronized void removeRow(int position) {
    	// LinkedList.remove(int) throws IndexOutOfBoundsException for a bad position. Unlike in
    	// removeExcessRows, the row's file stays on disk.
    	HistoryRow row = _listRows.remove(position);
    	if (row != null) {
    		
    	    HistorySerializationHelper.getSingleton().setDirty(true);
    	    fire.notifyRowRemoved(row);
    	    fire.notifyRowsRemoved();
    	}
    }

    /**
     * With 12 rows and a limit of 10, two rows come off the end; each one gets notifyRowRemoved
     * and has its file deleted, followed by a single dirty mark and a single notifyRowsRemoved. A
     * limit of zero or below empties the list.
     */
    public synchronized void removeExcessRows(int iRemainingRows) {
    	boolean bRowsRemoved = false;
        while(_listRows.size() > iRemainingRows) {
        	HistoryRow last = _listRows.removeLast();
        	bRowsRemoved = true;
        	fire.notifyRowRemoved(last);

        	try {
        		if (last.getFullFilepath() != null) {
        			File f = new File(last.getFullFilepath());
        			// A file that can't be deleted now is queued for deletion at JVM exit; any
        			// exception is swallowed so trimming goes on.
        			if (!f.delete())
        				f.deleteOnExit();
        		}
        	}
        	catch (Exception ignore) {
        		
        	}
        }
        
        if (bRowsRemoved) {
            HistorySerializationHelper.getSingleton().setDirty(true);
            fire.notifyRowsRemoved();
        }
        	
    }

    public synchronized void updateSentMessage(Message sentMsg) {
        HistoryRow updatedRow = null;
        try {
            // Matches a row's message id against the sent message's uid. An exception during the
            // scan, such as from a null id, is logged, and then no update is reported.
            for (HistoryRow row : _listRows) {
                if (row.getMsgId().equals(sentMsg.getUid())) {
                    row._dateSent = sentMsg.getSentDate();
                    updatedRow = row;
                    break;
                }
            }
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "failed to update history for sent message", e);
        }

        if (updatedRow != null) {
            HistorySerializationHelper.getSingleton().setDirty(true);
            fire.notifyRowUpdated(updatedRow);
        }
    }
}
