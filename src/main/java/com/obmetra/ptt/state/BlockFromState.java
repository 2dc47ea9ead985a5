/*
 * Root object that XStream saves and loads for the blocked list; BlockFromList edits its list
 * directly.
 */
package com.obmetra.ptt.state;

import com.obmetra.email.mail.Address;

import java.util.LinkedList;

public class BlockFromState {
	LinkedList<Address> _list;
	
	public BlockFromState() {
		_list = new LinkedList<Address>();
	}
	
	public LinkedList<Address> getList() {
		return _list;
	}
}
