package com.obmetra.email.mail.internet;

import com.obmetra.email.mail.Address;
import com.obmetra.email.mail.Body;
import com.obmetra.email.mail.Message;
import com.obmetra.email.mail.Multipart;

import java.util.Date;

public class MimeMessage extends Message {
	protected Address[] mFrom;
	protected Address[] mTo;
	protected Address[] mCc;
	protected Address[] mBcc;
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
		switch (type) {
		case TO:
			mTo = addresses;
			break;
		case CC:
			mCc = addresses;
			break;
		default:
			mBcc = addresses;
			break;
		}
	}

	/** The recipients of that type; an empty array when there are none. */
	@Override
	public Address[] getRecipients(RecipientType type) {
		Address[] output;
		switch (type) {
		case TO:
			output = mTo;
			break;
		case CC:
			output = mCc;
			break;
		default:
			output = mBcc;
			break;
		}
		return output != null ? output : new Address[0];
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

	/** Null until the message has been sent (or for a received one, without a Date). */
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

	@Override
	public String getContentType() {
		return mBody instanceof Multipart ? ((Multipart)mBody).getContentType() : "text/plain";
	}

	@Override
	public String getDisposition() {
		return null;
	}

	@Override
	public String getMimeType() {
		return MimeUtility.getHeaderParameter(getContentType(), null).toLowerCase();
	}
}
