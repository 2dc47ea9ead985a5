package com.obmetra.email.mail;

import java.io.InputStream;

public interface Body {
	InputStream getInputStream() throws MessagingException;
}
