package com.obmetra.email.mail.internet;

import com.obmetra.email.mail.Body;
import com.obmetra.email.mail.Part;

import java.util.LinkedHashMap;
import java.util.Map;

public class MimeBodyPart implements Part {
	protected Map<String, String> mHeaders = new LinkedHashMap<String, String>();
	protected Body mBody;

	public MimeBodyPart(Body body) {
		mBody = body;
	}

	public MimeBodyPart(Body body, String mimeType) {
		this(body);
		setHeader("Content-Type", mimeType);
	}

	public void setHeader(String name, String value) {
		mHeaders.put(name, value);
	}

	public Map<String, String> getHeaders() {
		return mHeaders;
	}

	@Override
	public String getContentType() {
		return mHeaders.get("Content-Type");
	}

	@Override
	public String getDisposition() {
		return mHeaders.get("Content-Disposition");
	}

	@Override
	public String getMimeType() {
		return MimeUtility.getHeaderParameter(
				MimeUtility.unfoldAndDecode(getContentType()), null).toLowerCase();
	}

	@Override
	public Body getBody() {
		return mBody;
	}
}
