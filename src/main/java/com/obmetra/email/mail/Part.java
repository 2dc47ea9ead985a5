package com.obmetra.email.mail;

public interface Part {
	/** The Content-Type header as it is, possibly folded. */
	String getContentType();

	/** The Content-Disposition header as it is, or null. */
	String getDisposition();

	/** The content type without its parameters, e.g. "text/plain". */
	String getMimeType();

	Body getBody();
}
