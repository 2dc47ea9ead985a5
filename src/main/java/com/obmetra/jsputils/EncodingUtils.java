package com.obmetra.jsputils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class EncodingUtils {
	static final String ENCODED_PREFIX = "_Encoded";
	static final byte[] VAR_KEY = "gnutsp".getBytes(StandardCharsets.UTF_8);

	/** Base64 (no line breaks) of the SHA-1 of s's UTF-8 bytes. */
	public static String shaEncode(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			return base64Encode(md.digest(s.getBytes(StandardCharsets.UTF_8)));
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String base64Encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static String urlEncode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** Reverses {@link #encodeVar}; a value without the "_Encoded" prefix is returned as it is. */
	public static String decodeVar(String s) {
		if (!s.startsWith(ENCODED_PREFIX)) {
			return s;
		}
		byte[] data = Base64.getDecoder().decode(s.substring(ENCODED_PREFIX.length()));
		return new String(xor(data), StandardCharsets.UTF_8);
	}

	/** XORs the UTF-8 bytes with the repeating key, Base64-encodes them and adds the prefix. */
	public static String encodeVar(String s) {
		return ENCODED_PREFIX + base64Encode(xor(s.getBytes(StandardCharsets.UTF_8)));
	}

	static byte[] xor(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			data[i] ^= VAR_KEY[i % VAR_KEY.length];
		}
		return data;
	}
}
