package com.obmetra.email.mail.internet;

import com.obmetra.email.mail.MessagingException;
import com.obmetra.email.mail.Multipart;

import java.io.InputStream;

public class MimeMultipart extends Multipart {

	/** A multipart is written out part by part, never as one stream. */
	@Override
	public InputStream getInputStream() throws MessagingException {
		throw new MessagingException("multipart has no single stream");
	}
}
