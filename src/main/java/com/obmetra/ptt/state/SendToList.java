/*
 * Keeps the recipient address list, using the list taken from SendToSerializationHelper's state so
 * edits here are what gets saved. Each change marks that helper dirty and calls the listener
 * callbacks through fire. All list methods are synchronized on the single instance; addAddress
 * keeps the list sorted and skips an address already present, comparing case-insensitively.
 */
package com.obmetra.ptt.state;

import com.obmetra.email.mail.Address;
import com.obmetra.listeners.InterfaceListeners;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SendToList extends InterfaceListeners<SendToListListener> {
    /**
     * Taken from the send-to helper's state when the singleton is created.
     */
    List<Address> _listRows = SendToSerializationHelper.getSingleton().getState().getList();

    /**
     * Holder class: the instance is built on the first getSingleton call, and class initialization
     * ensures only one is made.
     */
    static class LazySingleton {
        static SendToList g_singleton = new SendToList();
    }

    public static SendToList getSingleton() {
        return LazySingleton.g_singleton;
    }

    protected SendToList() {
        super(SendToListListener.class);
    }

    public synchronized int getCount() {
        return _listRows.size();
    }

    public synchronized Address getRow(int index) {
        return _listRows.get(index);
    }

    public synchronized void addAddress(Address row) {
        boolean bExists = false;
        String strAddress = row.getAddress().toLowerCase();
        for (Address a : _listRows) {
        	if (a.getAddress().equalsIgnoreCase(strAddress)) {
        		bExists = true;
        		break;
        	}
        }
        if (bExists == false) {
        	_listRows.add(row);
        	// Sorting after each add keeps rows in the AddressUtils comparator order, so indices
        	// used by getRow and removeAddress(int) can shift after an add.
        	Collections.sort(_listRows, AddressUtils.getCompareAddressSingleton()); 
            SendToSerializationHelper.getSingleton().setDirty(true);
            fire.notifyRowAdded(row);
        }
    }

    public synchronized void removeAddress(Address row) {
    	// Uses Address.equals; when no element matches, nothing is marked dirty and no event
    	// fires.
    	if (_listRows.remove(row)) {
            SendToSerializationHelper.getSingleton().setDirty(true);
            fire.notifyRowsRemoved();
    	}
    }

    public synchronized void removeAddress(int position) {
    	// remove(int) throws IndexOutOfBoundsException for a position outside the list.
    	if (_listRows.remove(position) != null) {
            SendToSerializationHelper.getSingleton().setDirty(true);
            fire.notifyRowsRemoved();
    	}
    }

    public synchronized void removeAllAddresses() {
    	// An already empty list causes no dirty marking and no event.
    	if (_listRows.size() > 0) {
	    	_listRows.clear();
	        SendToSerializationHelper.getSingleton().setDirty(true);
	        fire.notifyRowsRemoved();
    	}
    }

    public synchronized Address[] getAddresses() {
    	// Returns a new array, so changing it does not change the list.
    	return _listRows.toArray(new Address[0]);
    }
    
    public synchronized boolean hasCheckedAddresses() {
    	boolean output = false;
        for (Address a : _listRows) {
        	if (a.getChecked()) {
        		output = true;
        		break;
        	}
        }
    	
    	return output;
    }
    
    public synchronized Address[] getCheckedAddresses() {
    	// Filters on each address's checked flag; the result is empty when none are checked.
    	ArrayList<Address>output = new ArrayList<Address>(); 
        for (Address a : _listRows) {
        	if (a.getChecked()) {
        		output.add(a);
        	}
        }
        
    	return output.toArray(new Address[0]);
    }
    
}
