package com.obmetra.common;

import java.io.Closeable;

public class CloseUtils {

	/** Closes c if it is not null, ignoring any failure. */
	public static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			}
			catch (Exception ignore) {
			}
		}
	}
}
