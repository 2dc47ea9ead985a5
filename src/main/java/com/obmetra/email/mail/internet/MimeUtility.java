package com.obmetra.email.mail.internet;

import com.obmetra.email.mail.Body;
import com.obmetra.email.mail.Multipart;
import com.obmetra.email.mail.Part;

import java.io.UnsupportedEncodingException;

public class MimeUtility {

	public static String unfoldAndDecode(String s) {
		String unfolded = s.replaceAll("\r?\n(?=[ \t])", "");
		try {
			return jakarta.mail.internet.MimeUtility.decodeText(unfolded);
		} catch (UnsupportedEncodingException e) {
			return unfolded;
		}
	}

	public static String getHeaderParameter(String header, String name) {
		boolean inQuotes = false;
		int start = 0;
		for (int i = 0; i <= header.length(); i++) {
			char c = i < header.length() ? header.charAt(i) : ';';
			if (c == '"') {
				inQuotes = !inQuotes;
			} else if (c == ';' && (!inQuotes || i == header.length())) {
				String token = header.substring(start, i).trim();
				start = i + 1;
				if (name == null) {
					return token;
				}
				int eq = token.indexOf('=');
				if (eq > 0 && token.substring(0, eq).trim().equalsIgnoreCase(name)) {
					String value = token.substring(eq + 1).trim();
					if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
						value = value.substring(1, value.length() - 1);
					}
					return value;
				}
			}
		}
		return null;
	}

	public static Part findFirstPartByMimeType(Part part, String mimeType) {
		Body body = part.getBody();
		if (body instanceof Multipart) {
			Multipart mp = (Multipart)body;
			for (int i = 0; i < mp.getCount(); i++) {
				Part found = findFirstPartByMimeType(mp.getBodyPart(i), mimeType);
				if (found != null) {
					return found;
				}
			}
		} else if (mimeType.equalsIgnoreCase(part.getMimeType())) {
			return part;
		}
		return null;
	}

	public static String getTextFromPart(Part part) {
		Body body = part.getBody();
		return body instanceof TextBody ? ((TextBody)body).getText() : null;
	}
}
