/*
 * Stand-in for the app store's in-app billing service (Google Play's billing service,
 * com.android.vending.billing), which is not on this machine.
 * It answers as a store that sells nothing: billing is not supported and no purchase is made.
 * Only a test's own call to setBillingSupported() or reportPurchase() changes that; nothing in
 * the app calls them.
 */
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.List;

public class BillingService {

	/** Told when the store reports the state of a purchase. */
	public interface PurchaseObserver {
		void onPurchased(String sku);
	}

	static boolean g_billingSupported = false;
	static final List<PurchaseObserver> g_observers = new ArrayList<PurchaseObserver>();

	public static synchronized boolean isBillingSupported() {
		return g_billingSupported;
	}

	/** Asks the store to sell sku; answers whether it was purchased (never, here). */
	public static boolean requestPurchase(String sku) {
		return false;
	}

	public static synchronized void addObserver(PurchaseObserver observer) {
		g_observers.add(observer);
	}

	public static synchronized void removeObserver(PurchaseObserver observer) {
		g_observers.remove(observer);
	}

	/** For tests only. */
	public static synchronized void setBillingSupported(boolean value) {
		g_billingSupported = value;
	}

	/** For tests only: the store reports that sku was purchased. */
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
