package com.obmetra.email.mail;

public enum Flag {
	DELETED,
	SEEN,
	X_DOWNLOADED_FULL
}
