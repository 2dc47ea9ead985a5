/*
 * Holds the in-memory list of blocked senders. The list is the same LinkedList owned by the
 * serialization helper's state, so edits here are what gets written to disk. Each change marks
 * that helper dirty for a later serializeState and notifies listeners through fire. The list is
 * re-sorted by friendly address after every add.
 */
package com.obmetra.ptt.state;

import com.obmetra.email.mail.Address;
import com.obmetra.listeners.InterfaceListeners;

import java.util.Collections;
import java.util.List;

public class BlockFromList extends InterfaceListeners<BlockFromListListener> {
	List<Address> _listRows;
		
	/**
	 * The holder class builds the singleton on first access, which also triggers loading of the
	 * saved state.
	 */
	public static BlockFromList getSingleton() {
		return LazySingleton.g_singleton;
	}
	
	protected BlockFromList() {
		super(BlockFromListListener.class);
		_listRows = BlockFromSerializationHelper.getSingleton().getState().getList();
	}
	
	public synchronized int getCount() {
		return _listRows.size();
	}
	
	public synchronized Address getRow(int index) {
		return _listRows.get(index);
	}
	
	/**
	 * Duplicates are matched ignoring case and are skipped silently, with no dirty flag and no
	 * event.
	 */
	public synchronized void addAddress(Address row) {
		boolean bExists = false;
		String strBlockAddress = row.getAddress().toLowerCase();
		for(Address a : _listRows) {
			if(a.getAddress().equalsIgnoreCase(strBlockAddress)) {
				bExists = true;
				break;
			}
		}
		if(!bExists) {
			_listRows.add(row);
			Collections.sort(_listRows, AddressUtils.getCompareAddressSingleton());
			BlockFromSerializationHelper.getSingleton().setDirty(true);
			fire.notifyRowAdded(row);
		}
	}
	
	/**
	 * Relies on List.remove, which matches by Address equality rather than the case-insensitive
	 * match used by addAddress.
	 */
	public synchronized void removeAddress(Address row) {
		if(_listRows.remove(row)) {
			BlockFromSerializationHelper.getSingleton().setDirty(true);
			fire.notifyRowsRemoved();
		}
	}
	
	/**
	 * A bad position throws IndexOutOfBoundsException from List.remove.
	 */
	public synchronized void removeAddress(int position) {
		if(_listRows.remove(position) != null) {
			BlockFromSerializationHelper.getSingleton().setDirty(true);
			fire.notifyRowsRemoved();
		}
	}
	
	public synchronized void removeAllAddresses() {
		// When the list is already empty, nothing is marked dirty and no event fires.
		if(_listRows.size() > 0) {
			_listRows.clear();
			BlockFromSerializationHelper.getSingleton().setDirty(true);
			fire.notifyRowsRemoved();
		}
	}
	
	public synchronized Address[] getAddresses() {
		// wouldn't need this synchronize() if _listRows was a SynchronizedList
		// e.g., List<Address> _listRows = Collections.synchronizedList(rawList)
		// could also use CopyOnWriteArrayList
		return _listRows.toArray(new Address[0]);
	}
	
	/**
	 * Linear scan comparing addresses ignoring case, the same rule addAddress uses for duplicates.
	 */
	public synchronized boolean containsAddress(Address address) {
		boolean output = false;
		String checkAddress = address.getAddress().toLowerCase();
		for(Address a : _listRows) {
			if(checkAddress.equalsIgnoreCase(a.getAddress())) {
				output = true;
				break;
			}
		}
		return output;
	}
	
	static class LazySingleton {
		static BlockFromList g_singleton = new BlockFromList();
	}
}
