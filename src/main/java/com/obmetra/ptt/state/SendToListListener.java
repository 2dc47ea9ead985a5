/*
 * Callbacks for the send-to list: one address added, or removals reported without the removed
 * rows. Stub ignores both.
 */
package com.obmetra.ptt.state;

import com.obmetra.email.mail.Address;

public interface SendToListListener {
    public void notifyRowAdded(Address row);
    public void notifyRowsRemoved();
    
    public class Stub implements SendToListListener {
        @Override
        public void notifyRowAdded(Address row) {
        }

        @Override
        public void notifyRowsRemoved() {
        }
    }
}
