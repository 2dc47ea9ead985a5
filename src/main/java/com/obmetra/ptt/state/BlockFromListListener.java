/*
 * Callbacks that BlockFromList fires on add and removal; Stub lets a listener override only one.
 */
package com.obmetra.ptt.state;

import com.obmetra.email.mail.Address;

public interface BlockFromListListener {
	void notifyRowsRemoved();
	void notifyRowAdded(Address row);

	public static class Stub implements BlockFromListListener {
		public void notifyRowsRemoved() {}
		public void notifyRowAdded(Address row) {}
	}

}
