/*
 * Address helpers: merging reply recipients without duplicates and giving one shared display-order
 * comparator for address lists.
 */
package com.obmetra.ptt.state;

import com.obmetra.email.Account;
import com.obmetra.email.mail.Address;

import java.util.Comparator;
import java.util.HashMap;

public class AddressUtils {
	
	/**
	 * Keys are lowercased addresses, so entries that differ only in case collapse and the later
	 * one wins. The account's own address is removed only from the To entries, before the From
	 * entries are added, so a From of ourselves is kept. The result order follows the HashMap, not
	 * the input.
	 */
	public static Address[] combineAddresses(Account mAccount, Address[] arrFrom, Address[] arrTo) {
		HashMap<String,Address> map = new HashMap<String,Address>();
		for(Address addr : arrTo) {
			String strToAddress = addr.getAddress().toLowerCase();
			map.put(strToAddress, addr);
		}
		String strOurAddress = mAccount.getEmail().toLowerCase();
		map.remove(strOurAddress);
		for(Address addr : arrFrom) {
			String strToAddress = addr.getAddress().toLowerCase();
			map.put(strToAddress, addr);
		}
		Address[] output = map.values().toArray(new Address[0]);
		return output;
	}

	public static class CompareAddress implements Comparator<Address> {
		@Override
		public int compare(Address object1, Address object2) {
			// A null first argument sorts first. Otherwise non-null addresses are ordered by their
			// friendly form.
			return object1 == null ? -1 : 
					// probably both are null, but if one is null, it's definitely seen as smaller
						object2 == null ? 1 : 
							object1.toFriendly().compareTo(object2.toFriendly());
		}
	}
	
	static CompareAddress g_compareAddress = null;
	
	/**
	 * The comparator is created lazily on first call without synchronization.
	 */
	public static CompareAddress getCompareAddressSingleton() {
		if(g_compareAddress == null) {
			g_compareAddress = new CompareAddress();
		}
		return g_compareAddress;
	}

	
}
