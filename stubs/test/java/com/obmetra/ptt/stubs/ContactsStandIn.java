package com.obmetra.ptt.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Contacts;

import org.robolectric.Robolectric;

/**
 * Stands in for the phone's contacts provider (the "contacts" authority of the
 * android.provider.Contacts API) under Robolectric: people and their contact methods
 * in an in-memory SQLite database; no photos.
 */
public class ContactsStandIn extends ContentProvider {
	private static final int PEOPLE = 1, PERSON_METHODS = 2, PERSON_PHOTO = 3, EMAIL_METHODS = 4;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(Contacts.AUTHORITY, "people", PEOPLE);
		MATCHER.addURI(Contacts.AUTHORITY, "people/#/contact_methods", PERSON_METHODS);
		MATCHER.addURI(Contacts.AUTHORITY, "people/#/photo", PERSON_PHOTO);
		MATCHER.addURI(Contacts.AUTHORITY, "contact_methods/email", EMAIL_METHODS);
	}

	private SQLiteDatabase mDb;

	public static ContactsStandIn install() {
		return Robolectric.setupContentProvider(ContactsStandIn.class, Contacts.AUTHORITY);
	}

	public long addContact(String name, String email) {
		ContentValues values = new ContentValues();
		values.put(Contacts.People.NAME, name);
		Uri person = insert(Contacts.People.CONTENT_URI, values);
		if (email != null) {
			values = new ContentValues();
			values.put(Contacts.ContactMethods.KIND, Contacts.KIND_EMAIL);
			values.put(Contacts.ContactMethods.TYPE, Contacts.ContactMethods.TYPE_HOME);
			values.put(Contacts.ContactMethods.DATA, email);
			insert(Uri.withAppendedPath(person, Contacts.People.ContactMethods.CONTENT_DIRECTORY), values);
		}
		return ContentUris.parseId(person);
	}

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE people (_id INTEGER PRIMARY KEY, name TEXT, times_contacted INTEGER DEFAULT 0)");
		mDb.execSQL("CREATE TABLE contact_methods (_id INTEGER PRIMARY KEY, person INTEGER, kind INTEGER,"
				+ " data TEXT, type INTEGER)");
		// contact methods are read joined with their person, as the real provider does
		mDb.execSQL("CREATE VIEW methods AS SELECT m.*, p.name AS name, p.times_contacted"
				+ " FROM contact_methods m JOIN people p ON m.person = p._id");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		switch (MATCHER.match(uri)) {
			case PERSON_PHOTO: return new MatrixCursor(projection);
			case EMAIL_METHODS: return mDb.query("methods", projection, and("kind=" + Contacts.KIND_EMAIL, selection), args, null, null, sort);
			default: throw new IllegalArgumentException("unknown uri " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (MATCHER.match(uri)) {
			case PEOPLE:
				return ContentUris.withAppendedId(uri, mDb.insert("people", null, values));
			case PERSON_METHODS:
				values = new ContentValues(values);
				values.put(Contacts.ContactMethods.PERSON_ID, id(uri));
				return ContentUris.withAppendedId(uri, mDb.insert("contact_methods", null, values));
			default: throw new IllegalArgumentException("unknown uri " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException("the app updates no contacts");
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		throw new UnsupportedOperationException("the app deletes no contacts");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static long id(Uri uri) {
		return Long.parseLong(uri.getPathSegments().get(1));
	}

	private static String and(String where, String selection) {
		return selection == null ? where : where + " AND (" + selection + ")";
	}
}
