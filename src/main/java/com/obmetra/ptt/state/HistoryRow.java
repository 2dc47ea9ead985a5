/*
 * Holds one message in the history: its id, send date, sender as text and as an address,
 * recipients, subject, audio file path, reply-to addresses and whether it has been played. Rows
 * are kept in HistoryState, and changing the played flag marks the history helper dirty so the
 * change is saved.
 */
package com.obmetra.ptt.state;

import com.obmetra.email.mail.Address;

import java.util.Date;

public class HistoryRow implements FileHolderInterface {
    String _strMsgId;
    Date _dateSent;
    String _strFrom;
    Address _addressFrom;
    String _strTo;
    String _strSubject;

    String _filepathAudio;

    Address[] _replyTo;
    
    boolean _bPlayed;

    public HistoryRow() {

    }

    public HistoryRow(String strMsgId, Date dateSent, String strFrom, Address addressFrom, String strTo, String strSubject, String filepathAudio, Address[] replyTo) {
        _strMsgId = strMsgId;
        _dateSent = dateSent;
        _strFrom = strFrom;
        _addressFrom = addressFrom;
        _strTo = strTo;
        _strSubject = strSubject;
        _filepathAudio = filepathAudio;
        _replyTo = replyTo;
    }

    public String getMsgId() {
        return _strMsgId;
    }

    public Date getDateSent() {
        return _dateSent;
    }

    public String getFrom() {
        return _strFrom;
    }
    
    public Address getFromAddress() {
    	return _addressFrom;
    }

    public String getTo() {
        return _strTo;
    }

    public String getSubject() {
        return _strSubject;
    }

    /**
     * Returns the audio path given at construction as is, while CannedRow builds its path from the
     * canned folder.
     */
    public String getFullFilepath() {
        return _filepathAudio;
    }

    public Address[] getReplyTo() {
        return _replyTo;
    }
    
    public boolean getPlayed() {
    	return _bPlayed;
    }

    /**
     * The dirty flag is set only when the value really changes, so repeated calls with the same
     * value do not cause another save.
     */
    public void setPlayed(boolean value) {
    	if (_bPlayed != value) {
    		_bPlayed = value;
            HistorySerializationHelper.getSingleton().setDirty(true);
    	}
    }
}
