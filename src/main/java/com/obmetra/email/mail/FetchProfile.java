package com.obmetra.email.mail;

import java.util.ArrayList;

public class FetchProfile extends ArrayList<FetchProfile.Item> {
	private static final long serialVersionUID = 1L;

	public enum Item {
		ENVELOPE,
		BODY
	}
}
