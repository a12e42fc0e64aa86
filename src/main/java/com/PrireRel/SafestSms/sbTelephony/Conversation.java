package com.PrireRel.SafestSms.sbTelephony;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.PrireRel.SafestSms.Security.CipherUtils;
import com.PrireRel.SafestSms.Security.EncryptionKey;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A thread of the message store with its recipients and, from the thread row, its date, message
 * count, snippet and read, error and attachment state. A conversation's encryption key belongs to
 * its recipients and is kept in the preferences: "<recipients> key" holds the key value and, as
 * EncryptionKey reads them, "<key value> timestamp" its time and "<key value> active" whether
 * texts are encrypted with it (active unless switched off). <recipients> is the recipients'
 * addresses without separators, sorted and joined by commas.
 *
 * The allowQuery arguments of get are taken for the callers' sake: the thread is always read
 * from the store, which is the app's own.
 */
public class Conversation
{
	private static final Uri CONVERSATIONS_URI = Telephony.Threads.CONTENT_URI;
	/**
	 * Each id in a thread's recipient_ids names one row here.
	 */
	private static final Uri CANONICAL_ADDRESS_URI = Uri.parse("content://mms-sms/canonical-address");

	/** Broadcast when a conversation's key is switched on or off; extra "encrypted". */
	private static final String ENCRYPTION_KEY_ACTION = "ENCRYPTION_KEY";

	/**
	 * This is a counter rather than a flag, so overlapping loads on several threads keep
	 * loadingThreads true until the last one ends. It is guarded by the class lock.
	 */
	private static int sLoadingThreads;

	private final Context mContext;
	private long mThreadId;
	private ContactList mRecipients = new ContactList();
	private long mDate;
	private int mMessageCount;
	private String mSnippet;
	private boolean mRead = true;
	private boolean mHasError;
	private boolean mHasAttachment;

	private Conversation(Context context, long threadId)
	{
		mContext = context;
		mThreadId = threadId;
	}

	/** The conversation of a thread; one without recipients when the store has no such thread. */
	public static Conversation get(Context context, long threadId, boolean allowQuery)
	{
		Conversation conv = new Conversation(context, threadId);
		Cursor cursor = null;
		try
		{
			// A failed query throws to the caller. A missing row leaves the conversation empty,
			// keeping the thread id it was given.
			cursor = context.getContentResolver().query(CONVERSATIONS_URI, null, "_id = ?",
					new String[] { String.valueOf(threadId) }, null);
			if (cursor != null && cursor.moveToFirst())
				conv.fillFromCursor(cursor);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return conv;
	}

	/** The conversation with these recipients; its thread is found, or made when there is none. */
	public static Conversation get(Context context, ContactList recipients, boolean allowQuery)
	{
		if (recipients == null || recipients.isEmpty())
			return new Conversation(context, 0);
		long threadId = getOrCreateThreadId(context, recipients);
		Conversation conv = get(context, threadId, allowQuery);
		// Recipients read from the thread row take precedence; the given list is used only when
		// the row gave none.
		if (conv.mRecipients.isEmpty())
			conv.mRecipients.addAll(recipients);
		return conv;
	}

	/** The conversation with the recipient of a uri, the address after its first colon ("sms:<number>"). */
	public static Conversation get(Context context, Uri uri, boolean allowQuery)
	{
		String text = uri.toString();
		// Without a colon, indexOf is -1 and the whole text is kept. For example, "sms:5551234"
		// gives "5551234".
		String address = text.substring(text.indexOf(':') + 1).trim();
		ContactList recipients = new ContactList();
		if (address.length() > 0)
			recipients.add(Contact.get(address, true));
		return get(context, recipients, allowQuery);
	}

	/** The conversation of the current row of a cursor over content://mms-sms/conversations. */
	public static Conversation from(Context context, Cursor cursor)
	{
		Conversation conv = new Conversation(context, cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
		conv.fillFromCursor(cursor);
		return conv;
	}

	/** Whether a conversation is reading its recipients at this moment. */
	public static synchronized boolean loadingThreads()
	{
		return sLoadingThreads > 0;
	}

	private static synchronized void setLoadingThreads(boolean loading)
	{
		sLoadingThreads += loading ? 1 : -1;
	}

	/** Queries every thread, newest first, for the handler's onQueryComplete. */
	public static void startQueryForAll(AsyncQueryHandler handler, int token)
	{
		// A query still waiting under this token is cancelled, so only the latest one reports.
		handler.cancelOperation(token);
		handler.startQuery(token, null, CONVERSATIONS_URI, null, null, null, "date DESC");
	}

	/** Deletes a thread's messages (only the unlocked ones unless deleteAll), for the handler's onDeleteComplete. */
	public static void startDelete(AsyncQueryHandler handler, int token, boolean deleteAll, long threadId)
	{
		Uri uri = ContentUris.withAppendedId(CONVERSATIONS_URI, threadId);
		// A null selection deletes every message; "locked = 0" keeps the locked ones.
		handler.startDelete(token, null, uri, deleteAll ? null : "locked = 0", null);
	}

	private void fillFromCursor(Cursor cursor)
	{
		mDate = getLong(cursor, "date");
		// getLong gives 0 for a missing or null column, so absent fields read as 0 or false.
		mMessageCount = (int) getLong(cursor, "message_count");
		int snippet = cursor.getColumnIndex("snippet");
		mSnippet = snippet < 0 ? null : cursor.getString(snippet);
		int read = cursor.getColumnIndex("read");
		// A missing read column counts as read, matching mRead's default.
		mRead = read < 0 || cursor.getInt(read) != 0;
		mHasError = getLong(cursor, "error") != 0;
		mHasAttachment = getLong(cursor, "has_attachment") != 0;
		// Per-id queries and blocking contact lookups run here, on the caller's thread.
		loadRecipients(cursor);
	}

	private static long getLong(Cursor cursor, String column)
	{
		int index = cursor.getColumnIndex(column);
		return index < 0 || cursor.isNull(index) ? 0 : cursor.getLong(index);
	}

	/** Takes the recipients the thread row's recipient_ids name. */
	private void loadRecipients(Cursor threadRow)
	{
		// The counter goes up before the try and down in finally, so a throw cannot leave it
		// raised.
		setLoadingThreads(true);
		try
		{
			ContactList recipients = new ContactList();
			int column = threadRow.getColumnIndex("recipient_ids");
			String recipientIds = column < 0 ? null : threadRow.getString(column);
			for (String address : getAddresses(mContext.getContentResolver(), recipientIds))
			{
				recipients.add(Contact.get(address, true));
			}
			mRecipients = recipients;
		}
		finally
		{
			setLoadingThreads(false);
		}
	}

	/** The addresses of a thread's recipients, none when the store has no such thread. */
	static ArrayList<String> getThreadAddresses(ContentResolver resolver, long threadId)
	{
		String recipientIds = null;
		Cursor cursor = resolver.query(CONVERSATIONS_URI, new String[] { "recipient_ids" }, "_id = ?",
				new String[] { String.valueOf(threadId) }, null);
		if (cursor != null)
		{
			try
			{
				if (cursor.moveToFirst())
					recipientIds = cursor.getString(0);
			}
			finally
			{
				cursor.close();
			}
		}
		return getAddresses(resolver, recipientIds);
	}

	/** The canonical addresses named by a thread's recipient_ids (ids separated by spaces). */
	private static ArrayList<String> getAddresses(ContentResolver resolver, String recipientIds)
	{
		ArrayList<String> addresses = new ArrayList<String>();
		if (TextUtils.isEmpty(recipientIds))
			return addresses;
		// Runs of spaces split as one, e.g. " 3  7 " gives "3" and "7".
		for (String id : recipientIds.trim().split(" +"))
		{
			Cursor cursor = resolver.query(Uri.withAppendedPath(CANONICAL_ADDRESS_URI, id), new String[] { "address" },
					null, null, null);
			if (cursor == null)
				continue;
			try
			{
				// Ids with no row or an empty address are skipped, so the list may be shorter than
				// the ids.
				if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0)))
					addresses.add(cursor.getString(0));
			}
			finally
			{
				cursor.close();
			}
		}
		return addresses;
	}

	/** The thread of these recipients, made when there is none. */
	private static long getOrCreateThreadId(Context context, ContactList recipients)
	{
		ArrayList<String> numbers = new ArrayList<String>();
		for (Contact contact : recipients)
		{
			numbers.add(contact.getNumber());
		}
		return Telephony.Threads.getOrCreateThreadId(context, numbers);
	}

	public long getThreadId()
	{
		return mThreadId;
	}

	/** The thread id, finding or making the recipients' thread when there is none yet. */
	public long ensureThreadId()
	{
		if (mThreadId <= 0 && !mRecipients.isEmpty())
			mThreadId = getOrCreateThreadId(mContext, mRecipients);
		return mThreadId;
	}

	public ContactList getRecipients()
	{
		return mRecipients;
	}

	/** Gives the conversation these recipients; its thread is looked up again by ensureThreadId. */
	public void setRecipients(ContactList recipients)
	{
		mRecipients = recipients != null ? recipients : new ContactList();
		// The old thread belonged to other recipients, so it is dropped.
		mThreadId = 0;
	}

	/** The recipients whose app registered a push endpoint. */
	public ContactList getPushRecipients()
	{
		ContactList push = new ContactList();
		for (Contact contact : mRecipients)
		{
			if (!TextUtils.isEmpty(contact.getEndPointArn(mContext)))
				push.add(contact);
		}
		return push;
	}

	public long getDate()
	{
		return mDate;
	}

	public int getMessageCount()
	{
		return mMessageCount;
	}

	public String getSnippet()
	{
		return mSnippet;
	}

	public boolean isRead()
	{
		return mRead;
	}

	public boolean hasError()
	{
		return mHasError;
	}

	public boolean hasAttachment()
	{
		return mHasAttachment;
	}

	/** The preference holding this conversation's key value: "<recipients> key"; null without recipients. */
	private String keyPreference()
	{
		if (mRecipients.isEmpty())
			return null;
		ArrayList<String> addresses = new ArrayList<String>();
		for (Contact contact : mRecipients)
		{
			String address = contact.getNumber();
			if (address.contains("@"))
				addresses.add(address.trim().toLowerCase());
			else
				addresses.add(PhoneNumberUtils.stripSeparators(address));
		}
		// Sorting gives the same recipients the same preference in any order. "+15551234" and
		// "5551234" still differ.
		Collections.sort(addresses);
		return TextUtils.join(",", addresses) + " key";
	}

	/**
	 * The conversation's key, never null: with no key held, its value and timestamp are null. The
	 * strength (key length) does not pick among keys; a conversation holds one.
	 */
	public EncryptionKey getEncryptionKey(int strength)
	{
		String preference = keyPreference();
		String value = preference == null ? null : PersistentSharedPreferences.getInstance(mContext).getString(preference);
		// An empty stored value counts as no key.
		EncryptionKey key = new EncryptionKey(null, TextUtils.isEmpty(value) ? null : value);
		key.getTimeStamp(mContext);
		return key;
	}

	/** Makes key the conversation's key; a key without a value, or a conversation without recipients, is ignored. */
	public void putEncryptionKey(EncryptionKey key, int strength)
	{
		String preference = keyPreference();
		// The text "null" is refused as a value too, so it is never stored as a key.
		if (preference == null || key == null || TextUtils.isEmpty(key.mKeyValue) || "null".equals(key.mKeyValue))
			return;
		PersistentSharedPreferences prefs = PersistentSharedPreferences.getInstance(mContext);
		prefs.putString(preference, key.mKeyValue);
		// The timestamp is kept under the key value, not the recipients, so it follows that value
		// wherever it is held.
		prefs.putString(key.mKeyValue + " timestamp", key.mTimeStamp);
	}

	/** Makes a new key, dated now, the conversation's key. */
	public EncryptionKey createEncryptionKey(int strength)
	{
		String value;
		try
		{
			value = CipherUtils.getInstance(mContext).generateAESKeys(strength);
		}
		catch (UnsupportedEncodingException e)
		{
			// The exception is wrapped unchecked so callers need not handle it.
			throw new IllegalStateException(e);
		}
		EncryptionKey key = new EncryptionKey(String.valueOf(System.currentTimeMillis()), value);
		putEncryptionKey(key, strength);
		return key;
	}

	/** Whether the conversation holds a key. */
	public boolean isSecure()
	{
		// The strength plays no part in the lookup.
		return getEncryptionKey(0).mKeyValue != null;
	}

	/** Switches the key on (when one is held); returns whether it was on before. */
	public boolean activateEncryptionKey()
	{
		EncryptionKey key = getEncryptionKey(0);
		// The state is read before switching, so the return gives the earlier state.
		boolean wasActive = key.isActive(mContext);
		if (key.mKeyValue != null)
			PersistentSharedPreferences.getInstance(mContext).putBooleanComplex(key.mKeyValue + " active", true);
		// The broadcast goes out even when nothing changed, and reports encrypted only when a key
		// is held.
		broadcastEncryptionState(key.mKeyValue != null);
		return wasActive;
	}

	/** Switches the key off: texts go unencrypted until it is activated again. */
	public void deactivateEncryptionKey()
	{
		EncryptionKey key = getEncryptionKey(0);
		if (key.mKeyValue != null)
			PersistentSharedPreferences.getInstance(mContext).putBooleanComplex(key.mKeyValue + " active", false);
		broadcastEncryptionState(false);
	}

	/** Drops the conversation's key: texts go unencrypted, and a new key can be exchanged. */
	public void removeEncryptionKey()
	{
		String preference = keyPreference();
		if (preference != null)
			PersistentSharedPreferences.getInstance(mContext).putString(preference, null);
		broadcastEncryptionState(false);
	}

	private void broadcastEncryptionState(boolean encrypted)
	{
		Intent intent = new Intent(ENCRYPTION_KEY_ACTION);
		intent.putExtra("encrypted", encrypted);
		// setPackage limits the broadcast to this app's receivers.
		intent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(intent);
	}

	/** The text encrypted with the conversation's key when it holds an active one, else the text unchanged. */
	public String encryptMessage(String text) throws Exception
	{
		EncryptionKey key = getEncryptionKey(0);
		// With no key, or an inactive one, the text comes back unchanged, and the caller cannot
		// tell which case it was.
		if (key.mKeyValue == null || !key.isActive(mContext))
			return text;
		return CipherUtils.getInstance(mContext).encrypt(text, key.mKeyValue);
	}
}
