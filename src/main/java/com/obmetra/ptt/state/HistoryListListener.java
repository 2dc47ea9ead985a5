/*
 * Callbacks for changes to the history list: one row added, updated or removed, or rows removed
 * without naming them. Stub implements all four as no-ops so a listener can override only the
 * calls it needs.
 */
package com.obmetra.ptt.state;

public interface HistoryListListener{
    public void notifyRowAdded(HistoryRow row);
    public void notifyRowUpdated(HistoryRow row);
    public void notifyRowRemoved(HistoryRow row);
    public void notifyRowsRemoved();

    public class Stub implements HistoryListListener {

        @Override
        public void notifyRowAdded(HistoryRow row) {
        }

        @Override
        public void notifyRowUpdated(HistoryRow row) {
        }

        @Override
        public void notifyRowRemoved(HistoryRow row) {
        }

        @Override
        public void notifyRowsRemoved() {
        }
    }

}
