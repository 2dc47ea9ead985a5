/*
 * Stand-in for the app store's in-app billing service (com.android.vending.billing), which is
 * not on this machine: billing is not supported and nothing is purchased, unless a test calls
 * setBillingSupported() or reportPurchase() (the app never does).
 */
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.List;

public class BillingService {

	public interface PurchaseObserver {
		void onPurchased(String sku);
	}

	static boolean g_billingSupported = false;
	static final List<PurchaseObserver> g_observers = new ArrayList<PurchaseObserver>();

	public static synchronized boolean isBillingSupported() {
		return g_billingSupported;
	}

	public static boolean requestPurchase(String sku) {
		return false;
	}

	public static synchronized void addObserver(PurchaseObserver observer) {
		g_observers.add(observer);
	}

	public static synchronized void removeObserver(PurchaseObserver observer) {
		g_observers.remove(observer);
	}

	public static synchronized void setBillingSupported(boolean value) {
		g_billingSupported = value;
	}

	public static void reportPurchase(String sku) {
		List<PurchaseObserver> copy;
		synchronized (BillingService.class) {
			copy = new ArrayList<PurchaseObserver>(g_observers);
		}
		for (PurchaseObserver observer : copy) {
			observer.onPurchased(sku);
		}
	}
}
