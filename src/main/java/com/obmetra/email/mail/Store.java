package com.obmetra.email.mail;

import android.app.Application;

import com.obmetra.email.mail.store.LocalStore;

import java.util.HashMap;

/**
 * A store of message folders. Only the local store is reached through
 * here; the servers are reached by MessagingController.
 */
public abstract class Store {
	static final HashMap<String, Store> sStores = new HashMap<String, Store>();

	public static synchronized Store getInstance(String uri, Application application)
			throws MessagingException {
		Store store = sStores.get(uri);
		if (store == null) {
			if (!uri.startsWith("local://")) {
				throw new MessagingException("No store for " + uri);
			}
			store = new LocalStore(uri);
			sStores.put(uri, store);
		}
		return store;
	}

	public abstract Folder getFolder(String name) throws MessagingException;
}
