package com.obmetra.email.mail.internet;

import com.obmetra.email.mail.Body;
import com.obmetra.email.mail.MessagingException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class TextBody implements Body {
	String mText;

	public TextBody(String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	@Override
	public InputStream getInputStream() throws MessagingException {
		try {
			return new ByteArrayInputStream(mText.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e) {
			throw new MessagingException("cannot encode text", e);
		}
	}
}
