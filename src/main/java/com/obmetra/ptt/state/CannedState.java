/*
 * Root object written to canned.xml, holding the canned rows in a list.
 */
package com.obmetra.ptt.state;

import java.util.LinkedList;

public class CannedState {
	LinkedList<CannedRow> _list = new LinkedList<CannedRow>();

	public CannedState() {
		
	}
	
	public LinkedList<CannedRow> getList() {
		return _list;
	}

}
