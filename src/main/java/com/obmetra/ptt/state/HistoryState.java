/*
 * Root object holding the history rows in a list, like CannedState.
 */
package com.obmetra.ptt.state;

import java.util.LinkedList;

public class HistoryState {
	LinkedList<HistoryRow> _list = new LinkedList<HistoryRow>();

	public HistoryState() {
		
	}
	
	public LinkedList<HistoryRow> getList() {
		return _list;
	}

}
