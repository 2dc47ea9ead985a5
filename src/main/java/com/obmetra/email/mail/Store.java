package com.obmetra.email.mail;

import android.app.Application;

import com.obmetra.email.mail.store.LocalStore;

import java.util.HashMap;

/**
 * Only the local store is reached through here; the servers are reached
 * by MessagingController.
 */
public abstract class Store {
	static final HashMap<String, Store> sStores = new HashMap<String, Store>();

	public static synchronized Store getInstance(String uri, Application application)
			throws MessagingException {
		Store store = sStores.get(uri);
		if (store == null) {
			store = new LocalStore(uri);
			sStores.put(uri, store);
		}
		return store;
	}

	public abstract Folder getFolder(String name) throws MessagingException;
}
