package com.obmetra.email.mail;

import java.util.ArrayList;

/**
 * What Folder.fetch should load into the messages it is given.
 */
public class FetchProfile extends ArrayList<FetchProfile.Item> {
	private static final long serialVersionUID = 1L;

	public enum Item {
		/** Subject, addresses, date and flags. */
		ENVELOPE,
		/** The parts: text and attachments. */
		BODY
	}
}
