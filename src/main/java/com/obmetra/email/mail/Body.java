package com.obmetra.email.mail;

import java.io.InputStream;

/**
 * The content of a part: text, a multipart or attachment bytes.
 */
public interface Body {
	InputStream getInputStream() throws MessagingException;
}
