package com.obmetra.email;

import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.obmetra.email.mail.Address;
import com.obmetra.ptt.R;

public class EmailAddressAdapter extends ResourceCursorAdapter {
	private static final String[] PROJECTION = {
		Contacts.ContactMethods._ID,
		Contacts.ContactMethods.PERSON_ID,
		Contacts.ContactMethods.NAME,
		Contacts.ContactMethods.DATA
	};
	private static final int PERSON_ID_INDEX = 1;
	private static final int NAME_INDEX = 2;
	private static final int DATA_INDEX = 3;

	private static final String SORT_ORDER =
		Contacts.ContactMethods.TIMES_CONTACTED + " DESC, " + Contacts.ContactMethods.NAME + " ASC";

	private final Context mContext;

	public EmailAddressAdapter(Context context) {
		super(context, R.layout.email_address_item, null, 0);
		mContext = context;
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		return mContext.getContentResolver().query(Contacts.ContactMethods.CONTENT_EMAIL_URI,
				PROJECTION, null, null, SORT_ORDER);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final String name = cursor.getString(NAME_INDEX);
		final String email = cursor.getString(DATA_INDEX);

		((TextView)view.findViewById(R.id.name)).setText(name);
		((TextView)view.findViewById(R.id.address)).setText(email);
		view.setTag(new Address(cursor.getInt(PERSON_ID_INDEX), email, name));
	}

	public Address unbindView(View view) {
		return (Address)view.getTag();
	}

	public static Integer getPersonIdByEmail(Context context, String email) {
		Integer personId = null;
		final Cursor c = context.getContentResolver().query(Contacts.ContactMethods.CONTENT_EMAIL_URI,
				new String[] { Contacts.ContactMethods.PERSON_ID },
				Contacts.ContactMethods.DATA + "=? COLLATE NOCASE", new String[] { email }, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					personId = c.getInt(0);
				}
			} finally {
				c.close();
			}
		}
		return personId;
	}
}
