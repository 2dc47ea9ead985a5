package com.obmetra.email.provider;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.obmetra.email.Account;
import com.obmetra.email.Preferences;
import com.obmetra.email.mail.MessagingException;
import com.obmetra.email.mail.Store;
import com.obmetra.email.mail.store.LocalStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class AttachmentProvider extends ContentProvider {
	static final Uri CONTENT_URI = Uri.parse("content://com.obmetra.ptt.attachmentprovider");

	public static Uri getAttachmentUri(Account account, long id) {
		return CONTENT_URI.buildUpon()
				.appendPath(account.getUuid())
				.appendPath(Long.toString(id))
				.build();
	}

	public static File getFile(Context context, Uri uri) throws FileNotFoundException {
		List<String> segments = uri.getPathSegments();
		for (Account account : Preferences.getPreferences(context).getAccounts()) {
			if (account.getUuid().equals(segments.get(0))) {
				try {
					LocalStore store = (LocalStore)Store.getInstance(account.getLocalStoreUri(),
							(Application)context.getApplicationContext());
					return store.getAttachmentFile(Long.parseLong(segments.get(1)));
				} catch (MessagingException e) {
					throw new FileNotFoundException(e.getMessage());
				}
			}
		}
		throw new FileNotFoundException("no account for " + uri);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(getFile(getContext(), uri),
				ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
