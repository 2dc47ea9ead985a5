package com.obmetra.email.mail;

public interface Part {
	String getContentType();

	String getDisposition();

	String getMimeType();

	Body getBody();
}
