package com.obmetra.email.mail.internet;

import com.obmetra.email.mail.Body;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class TextBody implements Body {
	String mText;

	public TextBody(String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	@Override
	public InputStream getInputStream() {
		return new ByteArrayInputStream(mText.getBytes(StandardCharsets.UTF_8));
	}
}
