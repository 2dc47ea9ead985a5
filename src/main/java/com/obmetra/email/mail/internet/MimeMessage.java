package com.obmetra.email.mail.internet;

import com.obmetra.email.mail.Address;
import com.obmetra.email.mail.Body;
import com.obmetra.email.mail.Message;

import java.util.Date;

public class MimeMessage extends Message {
	protected Address[] mFrom;
	protected Address[] mTo;
	protected String mSubject;
	protected Date mSentDate;
	protected Body mBody;

	public void setFrom(Address from) {
		mFrom = new Address[] { from };
	}

	@Override
	public Address[] getFrom() {
		return mFrom;
	}

	public void setRecipients(RecipientType type, Address[] addresses) {
		mTo = addresses;
	}

	@Override
	public Address[] getRecipients(RecipientType type) {
		return mTo != null ? mTo : new Address[0];
	}

	public void setSubject(String subject) {
		mSubject = subject;
	}

	@Override
	public String getSubject() {
		return mSubject;
	}

	public void setSentDate(Date sentDate) {
		mSentDate = sentDate;
	}

	@Override
	public Date getSentDate() {
		return mSentDate;
	}

	public void setBody(Body body) {
		mBody = body;
	}

	@Override
	public Body getBody() {
		return mBody;
	}

	/** A message's body is always a multipart here. */
	@Override
	public String getContentType() {
		return "multipart/mixed";
	}

	@Override
	public String getDisposition() {
		return null;
	}

	@Override
	public String getMimeType() {
		return getContentType();
	}
}
