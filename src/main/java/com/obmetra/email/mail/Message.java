package com.obmetra.email.mail;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public abstract class Message implements Part {
	public enum RecipientType {
		TO
	}

	protected String mUid;
	protected Set<Flag> mFlags = new HashSet<Flag>();

	public String getUid() {
		return mUid;
	}

	public void setUid(String uid) {
		mUid = uid;
	}

	public abstract String getSubject();

	public abstract Date getSentDate();

	public abstract Address[] getFrom();

	public abstract Address[] getRecipients(RecipientType type);

	public void setFlag(Flag flag, boolean set) throws MessagingException {
		if (set) {
			mFlags.add(flag);
		} else {
			mFlags.remove(flag);
		}
	}

	public boolean isSet(Flag flag) {
		return mFlags.contains(flag);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ":" + mUid;
	}
}
