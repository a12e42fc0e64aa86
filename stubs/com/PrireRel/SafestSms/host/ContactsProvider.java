/*
 * Stand-in for Android's contacts provider (com.android.contacts) on the host, where Robolectric
 * has none. Registered by the start and the tests with Robolectric.setupContentProvider. It keeps
 * raw contacts and their data rows in an in-memory database and answers only what the app asks:
 * phone lookup by number, e-mail lookup, phones filtered by name, a contact's photo, and the
 * raw contact and data inserts (one by one or through applyBatch). Each raw contact is its own
 * contact, so a contact id is its raw contact id.
 */
package com.PrireRel.SafestSms.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;

public class ContactsProvider extends ContentProvider
{
	private static final int PHONE_LOOKUP = 1;
	private static final int PHONES = 2;
	private static final int EMAIL_LOOKUP = 3;
	private static final int CONTACT_PHOTO = 4;
	private static final int RAW_CONTACTS = 5;
	private static final int DATA = 6;

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		String authority = ContactsContract.AUTHORITY;
		sMatcher.addURI(authority, "phone_lookup/*", PHONE_LOOKUP);
		sMatcher.addURI(authority, "data/phones", PHONES);
		sMatcher.addURI(authority, "data/emails/lookup/*", EMAIL_LOOKUP);
		sMatcher.addURI(authority, "contacts/#/photo", CONTACT_PHOTO);
		sMatcher.addURI(authority, "raw_contacts", RAW_CONTACTS);
		sMatcher.addURI(authority, "data", DATA);
	}

	/** The columns a phone lookup answers when asked for none in particular. */
	private static final String[] PHONE_LOOKUP_COLUMNS = { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME,
			PhoneLookup.NUMBER, PhoneLookup.TYPE, PhoneLookup.LABEL, PhoneLookup.LOOKUP_KEY };

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate()
	{
		// The contacts live in an in-memory database, so they are gone once this provider instance
		// is; Android's contacts provider keeps them on disk.
		mDb = SQLiteDatabase.create(null);
		StringBuilder dataColumns = new StringBuilder();
		StringBuilder viewColumns = new StringBuilder();
		for (int i = 1; i <= 15; i++)
		{
			dataColumns.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
			viewColumns.append(", data").append(i);
		}
		mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, "
				+ "account_name TEXT, display_name TEXT)");
		mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, "
				+ "mimetype TEXT" + dataColumns + ")");
		// contact_id is the raw contact id itself; Android's provider instead joins raw contacts
		// into aggregate contacts with their own ids.
		mDb.execSQL("CREATE VIEW view_data AS SELECT data._id AS _id, raw_contact_id, raw_contact_id AS contact_id, "
				+ "raw_contacts.display_name AS display_name, mimetype" + viewColumns
				+ " FROM data JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Cursor cursor;
		switch (sMatcher.match(uri))
		{
			case PHONE_LOOKUP:
				cursor = lookupPhone(uri.getLastPathSegment(), projection);
				break;
			case PHONES:
				cursor = queryData(Phone.CONTENT_ITEM_TYPE, null, null, projection, selection, selectionArgs, sortOrder);
				break;
			case EMAIL_LOOKUP:
				cursor = queryData(Email.CONTENT_ITEM_TYPE, "data1 = ? COLLATE NOCASE", uri.getLastPathSegment(),
						projection, selection, selectionArgs, sortOrder);
				break;
			case CONTACT_PHOTO:
				cursor = queryData(Photo.CONTENT_ITEM_TYPE, "contact_id = ?", uri.getPathSegments().get(1),
						projection, selection, selectionArgs, sortOrder);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return cursor;
	}

	/** Data rows of one kind, narrowed by an own condition with its value and the caller's selection. */
	private Cursor queryData(String mimeType, String where, String whereValue, String[] projection,
			String selection, String[] selectionArgs, String sortOrder)
	{
		StringBuilder fullSelection = new StringBuilder("mimetype = ?");
		ArrayList<String> args = new ArrayList<String>();
		args.add(mimeType);
		if (where != null)
		{
			fullSelection.append(" AND ").append(where);
			args.add(whereValue);
		}
		if (!TextUtils.isEmpty(selection))
		{
			fullSelection.append(" AND (").append(selection).append(")");
			if (selectionArgs != null)
			{
				for (String arg : selectionArgs)
				{
					args.add(arg);
				}
			}
		}
		return mDb.query("view_data", projection, fullSelection.toString(), args.toArray(new String[args.size()]),
				null, null, sortOrder);
	}

	/** The contacts holding a number that matches, one row each, as Android's phone lookup. */
	private Cursor lookupPhone(String number, String[] projection)
	{
		String[] columns = projection != null ? projection : PHONE_LOOKUP_COLUMNS;
		MatrixCursor result = new MatrixCursor(columns);
		Cursor phones = mDb.query("view_data", new String[] { "contact_id", "display_name", "data1", "data2", "data3" },
				"mimetype = ?", new String[] { Phone.CONTENT_ITEM_TYPE }, null, null, "contact_id");
		try
		{
			HashSet<Long> found = new HashSet<Long>();
			while (phones.moveToNext())
			{
				long contactId = phones.getLong(0);
				String phoneNumber = phones.getString(2);
				if (phoneNumber == null || number == null || !PhoneNumberUtils.compare(phoneNumber, number)
						|| !found.add(contactId))
					continue;
				Object[] row = new Object[columns.length];
				for (int i = 0; i < columns.length; i++)
				{
					String column = columns[i];
					if (PhoneLookup._ID.equals(column))
						row[i] = contactId;
					else if (PhoneLookup.LOOKUP_KEY.equals(column))
						row[i] = String.valueOf(contactId);
					else if (PhoneLookup.DISPLAY_NAME.equals(column))
						row[i] = phones.getString(1);
					else if (PhoneLookup.NUMBER.equals(column))
						row[i] = phoneNumber;
					else if (PhoneLookup.TYPE.equals(column))
						row[i] = phones.getString(3);
					else if (PhoneLookup.LABEL.equals(column))
						row[i] = phones.getString(4);
				}
				result.addRow(row);
			}
		}
		finally
		{
			phones.close();
		}
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		Uri result;
		switch (sMatcher.match(uri))
		{
			case RAW_CONTACTS:
			{
				ContentValues row = new ContentValues();
				row.put("account_type", values.getAsString(ContactsContract.RawContacts.ACCOUNT_TYPE));
				row.put("account_name", values.getAsString(ContactsContract.RawContacts.ACCOUNT_NAME));
				long id = mDb.insert("raw_contacts", null, row);
				result = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
				break;
			}
			case DATA:
			{
				ContentValues row = new ContentValues();
				Long rawContactId = values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
				String mimeType = values.getAsString(ContactsContract.Data.MIMETYPE);
				row.put("raw_contact_id", rawContactId);
				row.put("mimetype", mimeType);
				for (int i = 1; i < 15; i++)
				{
					row.put("data" + i, values.getAsString("data" + i));
				}
				row.put("data15", values.getAsByteArray("data15"));
				long id = mDb.insert("data", null, row);
				if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType) && rawContactId != null)
				{
					ContentValues name = new ContentValues();
					name.put("display_name", displayName(values));
					mDb.update("raw_contacts", name, "_id = ?", new String[] { String.valueOf(rawContactId) });
				}
				result = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
				break;
			}
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
		// Robolectric passes a change only to observers of that uri or its descendants.
		getContext().getContentResolver().notifyChange(PhoneLookup.CONTENT_FILTER_URI, null);
		return result;
	}

	/** The display name of a structured name: as given, else the given and family names joined. */
	private static String displayName(ContentValues values)
	{
		String displayName = values.getAsString(StructuredName.DISPLAY_NAME);
		if (!TextUtils.isEmpty(displayName))
			return displayName;
		String given = values.getAsString(StructuredName.GIVEN_NAME);
		String family = values.getAsString(StructuredName.FAMILY_NAME);
		return ((given == null ? "" : given) + " " + (family == null ? "" : family)).trim();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		// Deletes nothing and reports 0 rows for every uri, unlike Android's provider, which
		// removes the matching rows.
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		// Changes nothing and reports 0 rows for every uri, unlike Android's provider, which
		// writes the given values to the matching rows.
		return 0;
	}

	@Override
	public String getType(Uri uri)
	{
		// Gives null for every uri, where Android's provider answers with the MIME type of the
		// contacts, data or lookup uri it is asked about.
		return null;
	}
}
