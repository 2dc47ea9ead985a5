/*
 * Root object holding the send-to addresses; SendToList reads and changes the list it returns.
 */
package com.obmetra.ptt.state;

import com.obmetra.email.mail.Address;

import java.util.LinkedList;

public class SendToState {
	LinkedList<Address> _list = new LinkedList<Address>();

	public SendToState() {
		
	}
	
	public LinkedList<Address> getList() {
		return _list;
	}

}
