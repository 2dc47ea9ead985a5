package com.obmetra.email.mail;

public enum Flag {
	DELETED,
	SEEN,
	/** The whole message (body and attachments) is in the local store. */
	X_DOWNLOADED_FULL
}
