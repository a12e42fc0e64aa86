package com.PrireRel.SafestSms.sbTelephony;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Contact names for numbers, read from the contacts provider with a content resolver.
 */
public class ContactsHelper
{
	private static final String TAG = "ContactsHelper";

	/**
	 * The contact holding an address: a cursor of one row or none with the contact id and the
	 * display name, from the phone lookup (or the e-mail lookup for an address with an @). Null
	 * for an empty address.
	 */
	static Cursor queryContact(ContentResolver resolver, String address)
	{
		if (address == null || address.length() == 0)
			return null;
		// Any address with an @ takes the e-mail lookup.
		if (address.contains("@"))
		{
			// Uri.encode keeps characters such as "/" or "+" inside the one path segment.
			Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(address));
			return resolver.query(uri, new String[] { ContactsContract.CommonDataKinds.Email.CONTACT_ID,
					ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
		}
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
		// Both branches put the id in column 0 and the name in column 1; callers read them by
		// position.
		return resolver.query(uri, new String[] { ContactsContract.PhoneLookup._ID,
				ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
	}

	/** The name of the contact holding the number, null when no contact holds it. */
	public static String getContactNameByMobileNumber(ContentResolver resolver, String number)
	{
		String name = null;
		Cursor cursor = null;
		try
		{
			cursor = queryContact(resolver, number);
			if (cursor != null && cursor.moveToFirst())
				name = cursor.getString(1);
		}
		catch (Exception e)
		{
			Log.e(TAG, "contact lookup failed for " + number, e);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return name;
	}

	/**
	 * A thread's first recipient: "thread_id" the thread id, "address" the recipient's address
	 * and "name" its contact's name (null when no contact holds it; both null for a thread without
	 * recipients). All values are strings.
	 */
	public static HashMap<String, String> getContactNameAndNumberAndAddressThreadId(ContentResolver resolver, long threadId)
	{
		HashMap<String, String> result = new HashMap<String, String>();
		result.put("thread_id", String.valueOf(threadId));
		String address = null;
		ArrayList<String> addresses = Conversation.getThreadAddresses(resolver, threadId);
		// Only the first recipient is named, even for a thread with several.
		if (!addresses.isEmpty())
			address = addresses.get(0);
		result.put("address", address);
		// A null address gives a null name, since queryContact returns null for it.
		result.put("name", getContactNameByMobileNumber(resolver, address));
		return result;
	}
}
