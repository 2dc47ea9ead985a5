package com.obmetra.jsputils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncodingUtils {
	static final String ENCODED_PREFIX = "_Encoded";
	static final byte[] VAR_KEY = "gnutsp".getBytes();

	public static String shaEncode(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			return base64Encode(md.digest(s.getBytes("UTF-8")));
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String base64Encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static String urlEncode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decodeVar(String s) {
		if (!s.startsWith(ENCODED_PREFIX)) {
			return s;
		}
		try {
			return new String(xor(Base64.decode(s.substring(ENCODED_PREFIX.length()), Base64.NO_WRAP)), "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String encodeVar(String s) {
		try {
			return ENCODED_PREFIX + base64Encode(xor(s.getBytes("UTF-8")));
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] xor(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			data[i] ^= VAR_KEY[i % VAR_KEY.length];
		}
		return data;
	}
}
