package com.obmetra.common;

import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NicUtils {
	public final static String LOG_TAG = NicUtils.class.getSimpleName();

	public static InetAddress getFirstNonLocalIpAddress() {
		try {
			for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!nic.isUp() || nic.isLoopback()) {
					continue;
				}
				for (InetAddress addr : Collections.list(nic.getInetAddresses())) {
					if (!addr.isLoopbackAddress()) {
						return addr;
					}
				}
			}
		}
		catch (Exception e) {
			Log.w(LOG_TAG, "failed to list network interfaces", e);
		}
		return null;
	}
}
