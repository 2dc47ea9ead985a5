package com.obmetra.common;

import java.io.Closeable;

public class CloseUtils {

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
