/*
 * Stands in for Android's telephony provider (authorities sms, mms and mms-sms) on the host, where
 * Robolectric has none. It keeps the messages in the app's own MmsSmsDatabaseHelper database and
 * serves only the URIs and columns the app uses. The start and the tests register it for the three
 * authorities at once with Robolectric.setupContentProvider(TelephonyProvider.class, "sms;mms;mms-sms").
 */
package com.PrireRel.SafestSms.host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.PrireRel.SafestSms.sbTelephony.MmsSmsDatabaseHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * content://sms[/inbox|sent|drafts|outbox|queued|conversations|<id>],
 * content://mms[/inbox|sent|drafts|outbox|<id>|part|part/<id>|<id>/part|<id>/addr],
 * content://mms-sms/conversations[/<threadId>], content://mms-sms/threadID?recipient=... and
 * content://mms-sms/canonical-addresses|canonical-address/<id> (the addresses a thread's
 * recipient_ids name).
 * Like Android's provider it puts a caller's selection in parentheses, fills a missing date (now)
 * and thread (from the address) and the type or box of the URI on insert, keeps the threads table
 * current and notifies the URI and content://mms-sms/ of each change.
 */
public class TelephonyProvider extends ContentProvider
{
	private static final Uri MMS_SMS_URI = Uri.parse("content://mms-sms/");

	private static final int SMS_ALL = 1;
	private static final int SMS_INBOX = 2;
	private static final int SMS_SENT = 3;
	private static final int SMS_DRAFTS = 4;
	private static final int SMS_OUTBOX = 5;
	private static final int SMS_QUEUED = 6;
	private static final int SMS_ID = 7;
	private static final int SMS_CONVERSATIONS = 8;
	private static final int MMS_ALL = 20;
	private static final int MMS_INBOX = 21;
	private static final int MMS_SENT = 22;
	private static final int MMS_DRAFTS = 23;
	private static final int MMS_OUTBOX = 24;
	private static final int MMS_ID = 25;
	private static final int MMS_PART = 26;
	private static final int MMS_PART_ID = 27;
	private static final int MMS_MSG_PART = 28;
	private static final int MMS_MSG_ADDR = 29;
	private static final int CONVERSATIONS = 40;
	private static final int CONVERSATION_MESSAGES = 41;
	private static final int THREAD_ID = 42;
	private static final int CANONICAL_ADDRESSES = 43;
	private static final int CANONICAL_ADDRESS_ID = 44;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		MATCHER.addURI("sms", null, SMS_ALL);
		MATCHER.addURI("sms", "inbox", SMS_INBOX);
		MATCHER.addURI("sms", "sent", SMS_SENT);
		MATCHER.addURI("sms", "drafts", SMS_DRAFTS);
		MATCHER.addURI("sms", "outbox", SMS_OUTBOX);
		MATCHER.addURI("sms", "queued", SMS_QUEUED);
		MATCHER.addURI("sms", "conversations", SMS_CONVERSATIONS);
		MATCHER.addURI("sms", "#", SMS_ID);
		MATCHER.addURI("mms", null, MMS_ALL);
		MATCHER.addURI("mms", "inbox", MMS_INBOX);
		MATCHER.addURI("mms", "sent", MMS_SENT);
		MATCHER.addURI("mms", "drafts", MMS_DRAFTS);
		MATCHER.addURI("mms", "outbox", MMS_OUTBOX);
		MATCHER.addURI("mms", "part", MMS_PART);
		MATCHER.addURI("mms", "part/#", MMS_PART_ID);
		MATCHER.addURI("mms", "#", MMS_ID);
		MATCHER.addURI("mms", "#/part", MMS_MSG_PART);
		MATCHER.addURI("mms", "#/addr", MMS_MSG_ADDR);
		MATCHER.addURI("mms-sms", "conversations", CONVERSATIONS);
		MATCHER.addURI("mms-sms", "conversations/#", CONVERSATION_MESSAGES);
		MATCHER.addURI("mms-sms", "threadID", THREAD_ID);
		MATCHER.addURI("mms-sms", "canonical-addresses", CANONICAL_ADDRESSES);
		MATCHER.addURI("mms-sms", "canonical-address/#", CANONICAL_ADDRESS_ID);
	}

	/** A table and the rows a URI names in it. */
	private static final class Target
	{
		final String table;
		final String where;
		final String[] whereArgs;

		Target(String table, String where, String... whereArgs)
		{
			this.table = table;
			this.where = where;
			this.whereArgs = whereArgs;
		}

		/** The rows of the URI that also match the caller's selection, put in parentheses. */
		Target and(String selection, String[] selectionArgs)
		{
			if (TextUtils.isEmpty(selection))
				return this;
			String combined = "(" + selection + ")";
			if (where != null)
				combined = "(" + where + ") AND " + combined;
			return new Target(table, combined, concat(whereArgs, selectionArgs));
		}
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public String getType(Uri uri)
	{
		// Gives no MIME type for any URI, unlike Android's provider, which answers with its
		// vnd.android.cursor types for SMS and MMS.
		return null;
	}

	private SQLiteDatabase db()
	{
		return MmsSmsDatabaseHelper.getInstance(getContext()).getWritableDatabase();
	}

	private static int match(Uri uri)
	{
		int match = MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return match;
	}

	/** The type (SMS) or msg_box (MMS) value of a box URI, 0 for none. */
	private static int box(int match)
	{
		switch (match)
		{
			case SMS_INBOX:
			case MMS_INBOX:
				return 1;
			case SMS_SENT:
			case MMS_SENT:
				return 2;
			case SMS_DRAFTS:
			case MMS_DRAFTS:
				return 3;
			case SMS_OUTBOX:
			case MMS_OUTBOX:
				return 4;
			case SMS_QUEUED:
				return 6;
			default:
				return 0;
		}
	}

	private static Target target(Uri uri, int match)
	{
		List<String> segments = uri.getPathSegments();
		switch (match)
		{
			case SMS_ALL:
				return new Target("sms", null);
			case SMS_INBOX:
			case SMS_SENT:
			case SMS_DRAFTS:
			case SMS_OUTBOX:
			case SMS_QUEUED:
				return new Target("sms", "type=?", String.valueOf(box(match)));
			case SMS_ID:
				return new Target("sms", "_id=?", segments.get(0));
			case MMS_ALL:
				return new Target("pdu", null);
			case MMS_INBOX:
			case MMS_SENT:
			case MMS_DRAFTS:
			case MMS_OUTBOX:
				return new Target("pdu", "msg_box=?", String.valueOf(box(match)));
			case MMS_ID:
				return new Target("pdu", "_id=?", segments.get(0));
			case MMS_PART:
				return new Target("part", null);
			case MMS_PART_ID:
				return new Target("part", "_id=?", segments.get(1));
			case MMS_MSG_PART:
				return new Target("part", "mid=?", segments.get(0));
			case MMS_MSG_ADDR:
				return new Target("addr", "msg_id=?", segments.get(0));
			case CONVERSATIONS:
				return new Target("threads", null);
			case CANONICAL_ADDRESSES:
				return new Target("canonical_addresses", null);
			case CANONICAL_ADDRESS_ID:
				return new Target("canonical_addresses", "_id=?", segments.get(1));
			default:
				throw new IllegalArgumentException("Unsupported URI " + uri);
		}
	}

	/**
	 * No caller permission is checked in this stub. Android's provider needs READ_SMS to read and
	 * holds back writes from apps other than the default SMS app.
	 */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder)
	{
		int match = match(uri);
		SQLiteDatabase db = db();
		switch (match)
		{
			case THREAD_ID:
			{
				MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
				List<String> recipients = uri.getQueryParameters("recipient");
				if (!recipients.isEmpty())
					cursor.addRow(new Object[] { getOrCreateThreadId(db, recipients) });
				return cursor;
			}
			case CONVERSATION_MESSAGES:
				return queryConversationMessages(db, uri.getPathSegments().get(1), projection, selection,
						selectionArgs, sortOrder);
			case SMS_CONVERSATIONS:
				return querySmsConversations(db, selection, selectionArgs, sortOrder);
			default:
				Target target = target(uri, match).and(selection, selectionArgs);
				if ((sortOrder == null) && ("sms".equals(target.table) || "pdu".equals(target.table)
						|| "threads".equals(target.table)))
				{
					sortOrder = "date DESC";
				}
				return db.query(target.table, projection, target.where, target.whereArgs, null, null, sortOrder);
		}
	}

	/**
	 * A thread's SMS and MMS in one cursor, over the columns of both tables (null where a table has
	 * none, MMS dates in ms), so the selection and the projection may name any of them.
	 */
	private Cursor queryConversationMessages(SQLiteDatabase db, String threadId, String[] projection,
			String selection, String[] selectionArgs, String sortOrder)
	{
		List<String> smsColumns = columns(db, "sms");
		List<String> pduColumns = columns(db, "pdu");
		List<String> all = new ArrayList<String>(smsColumns);
		for (String column : pduColumns)
		{
			if (!all.contains(column))
				all.add(column);
		}

		StringBuilder sms = new StringBuilder();
		StringBuilder pdu = new StringBuilder();
		for (String column : all)
		{
			String separator = (sms.length() == 0) ? "" : ", ";
			sms.append(separator).append(smsColumns.contains(column) ? column : "NULL AS " + column);
			pdu.append(separator).append("date".equals(column) ? "date * 1000 AS date"
					: (pduColumns.contains(column) ? column : "NULL AS " + column));
		}
		String columns = (projection == null) ? "*" : TextUtils.join(", ", projection);
		String sql = "SELECT " + columns + " FROM (SELECT " + sms + " FROM sms WHERE thread_id=?"
				+ " UNION ALL SELECT " + pdu + " FROM pdu WHERE thread_id=?)";
		if (!TextUtils.isEmpty(selection))
			sql += " WHERE (" + selection + ")";
		sql += " ORDER BY " + ((sortOrder == null) ? "date ASC" : sortOrder);
		return db.rawQuery(sql, concat(new String[] { threadId, threadId }, selectionArgs));
	}

	/** Per thread: its id, SMS count and newest SMS body. */
	private Cursor querySmsConversations(SQLiteDatabase db, String selection, String[] selectionArgs,
			String sortOrder)
	{
		String sql = "SELECT sms.thread_id AS thread_id, groups.msg_count AS msg_count, sms.body AS snippet"
				+ " FROM sms, (SELECT thread_id AS group_thread_id, MAX(date) AS group_date,"
				+ " COUNT(*) AS msg_count FROM sms GROUP BY thread_id) AS groups"
				+ " WHERE sms.thread_id = groups.group_thread_id AND sms.date = groups.group_date";
		if (!TextUtils.isEmpty(selection))
			sql += " AND (" + selection + ")";
		if (sortOrder != null)
			sql += " ORDER BY " + sortOrder;
		return db.rawQuery(sql, selectionArgs);
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues initialValues)
	{
		int match = match(uri);
		SQLiteDatabase db = db();
		ContentValues values = (initialValues == null) ? new ContentValues() : new ContentValues(initialValues);
		List<String> segments = uri.getPathSegments();
		String table;
		Uri base;
		switch (match)
		{
			case SMS_ALL:
			case SMS_INBOX:
			case SMS_SENT:
			case SMS_DRAFTS:
			case SMS_OUTBOX:
			case SMS_QUEUED:
				table = "sms";
				base = Uri.parse("content://sms");
				if (values.get("date") == null)
					values.put("date", System.currentTimeMillis());
				if (values.get("type") == null)
					values.put("type", (box(match) == 0) ? 1 : box(match));
				// Only received messages can be unread.
				if (!Integer.valueOf(1).equals(values.getAsInteger("type")))
					values.put("read", 1);
				fillThread(db, values, values.getAsString("address"));
				break;
			case MMS_ALL:
			case MMS_INBOX:
			case MMS_SENT:
			case MMS_DRAFTS:
			case MMS_OUTBOX:
				table = "pdu";
				base = Uri.parse("content://mms");
				if (values.get("date") == null)
					values.put("date", System.currentTimeMillis() / 1000);
				if (values.get("msg_box") == null)
					values.put("msg_box", (box(match) == 0) ? 1 : box(match));
				if (!Integer.valueOf(1).equals(values.getAsInteger("msg_box")))
					values.put("read", 1);
				break;
			case MMS_MSG_PART:
			case MMS_PART:
				table = "part";
				base = Uri.parse("content://mms/part");
				if (match == MMS_MSG_PART)
					values.put("mid", segments.get(0));
				// Text is kept in the row; anything else in a file, written through openFile.
				if (!"text/plain".equals(values.getAsString("ct")) && (values.get("_data") == null))
					values.put("_data", newPartFile().getAbsolutePath());
				break;
			case MMS_MSG_ADDR:
				table = "addr";
				base = uri;
				values.put("msg_id", segments.get(0));
				break;
			default:
				throw new IllegalArgumentException("Cannot insert into " + uri);
		}

		long rowId = db.insert(table, null, values);
		if (rowId <= 0)
			return null;
		if (!"addr".equals(table))
			MmsSmsDatabaseHelper.updateAllThreads(db, null, null);
		notifyChange(uri);
		return ContentUris.withAppendedId(base, rowId);
	}

	/** A missing thread comes from the address; a given thread that was dropped while empty is made again. */
	private void fillThread(SQLiteDatabase db, ContentValues values, String address)
	{
		Long threadId = values.getAsLong("thread_id");
		if (TextUtils.isEmpty(address))
			return;
		if ((threadId == null) || (threadId <= 0))
		{
			values.put("thread_id", getOrCreateThreadId(db, Collections.singletonList(address)));
		}
		else if (count(db, "threads", "_id=?", String.valueOf(threadId)) == 0)
		{
			ContentValues thread = new ContentValues();
			thread.put("_id", threadId);
			thread.put("date", System.currentTimeMillis());
			thread.put("recipient_ids", String.valueOf(getAddressId(db, address)));
			db.insert("threads", null, thread);
		}
	}

	private File newPartFile()
	{
		try
		{
			return File.createTempFile("PART_", "", getContext().getDir("parts", Context.MODE_PRIVATE));
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Cannot make a file for an MMS part", e);
		}
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int match = match(uri);
		SQLiteDatabase db = db();
		int count;
		db.beginTransaction();
		try
		{
			switch (match)
			{
				case CONVERSATION_MESSAGES:
				{
					String threadId = uri.getPathSegments().get(1);
					count = deleteRows(db, new Target("sms", "thread_id=?", threadId).and(selection, selectionArgs))
							+ deleteRows(db, new Target("pdu", "thread_id=?", threadId).and(selection, selectionArgs));
					break;
				}
				case CONVERSATIONS:
					// Like Android's provider: the messages the selection names, in both tables.
					count = deleteRows(db, new Target("sms", null).and(selection, selectionArgs))
							+ deleteRows(db, new Target("pdu", null).and(selection, selectionArgs));
					break;
				default:
					count = deleteRows(db, target(uri, match).and(selection, selectionArgs));
					break;
			}
			if (count > 0)
				MmsSmsDatabaseHelper.updateAllThreads(db, null, null);
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
		if (count > 0)
			notifyChange(uri);
		return count;
	}

	/** An MMS goes with its parts and addresses, a part with its file. */
	private int deleteRows(SQLiteDatabase db, Target target)
	{
		if ("pdu".equals(target.table))
		{
			for (String id : ids(db, target))
			{
				deleteRows(db, new Target("part", "mid=?", id));
				db.delete("addr", "msg_id=?", new String[] { id });
			}
		}
		else if ("part".equals(target.table))
		{
			Cursor cursor = db.query("part", new String[] { "_data" }, target.where, target.whereArgs,
					null, null, null);
			try
			{
				while (cursor.moveToNext())
				{
					if (cursor.getString(0) != null)
						new File(cursor.getString(0)).delete();
				}
			}
			finally
			{
				cursor.close();
			}
		}
		return db.delete(target.table, target.where, target.whereArgs);
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		int match = match(uri);
		SQLiteDatabase db = db();
		int count;
		if (match == CONVERSATION_MESSAGES)
		{
			// Each table takes the values it has a column for (read, seen, ...).
			String threadId = uri.getPathSegments().get(1);
			count = 0;
			for (String table : new String[] { "sms", "pdu" })
			{
				Target target = new Target(table, "thread_id=?", threadId).and(selection, selectionArgs);
				ContentValues tableValues = valuesFor(db, table, values);
				if (tableValues.size() > 0)
					count += db.update(table, tableValues, target.where, target.whereArgs);
			}
		}
		else
		{
			Target target = target(uri, match).and(selection, selectionArgs);
			count = db.update(target.table, values, target.where, target.whereArgs);
		}
		if (count > 0)
		{
			MmsSmsDatabaseHelper.updateAllThreads(db, null, null);
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		if (MATCHER.match(uri) != MMS_PART_ID)
			throw new FileNotFoundException("No file at " + uri);
		String path = null;
		synchronized (this)
		{
			Cursor cursor = db().query("part", new String[] { "_data" }, "_id=?",
					new String[] { uri.getPathSegments().get(1) }, null, null, null);
			try
			{
				if (cursor.moveToFirst())
					path = cursor.getString(0);
			}
			finally
			{
				cursor.close();
			}
		}
		if (path == null)
			throw new FileNotFoundException("No file for the part " + uri);
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
	}

	/** The thread of these recipients (their canonical address ids, sorted), made when there is none. */
	private long getOrCreateThreadId(SQLiteDatabase db, List<String> recipients)
	{
		ArrayList<Long> addressIds = new ArrayList<Long>();
		for (String recipient : recipients)
		{
			long id = getAddressId(db, recipient);
			if (!addressIds.contains(id))
				addressIds.add(id);
		}
		Collections.sort(addressIds);
		String recipientIds = TextUtils.join(" ", addressIds);

		Cursor cursor = db.query("threads", new String[] { "_id" }, "recipient_ids=?", new String[] { recipientIds },
				null, null, "_id");
		try
		{
			if (cursor.moveToFirst())
				return cursor.getLong(0);
		}
		finally
		{
			cursor.close();
		}

		ContentValues thread = new ContentValues();
		thread.put("date", System.currentTimeMillis());
		thread.put("recipient_ids", recipientIds);
		return db.insert("threads", null, thread);
	}

	/** The canonical address id of an address; phone numbers match as the phone compares them. */
	private long getAddressId(SQLiteDatabase db, String address)
	{
		boolean isNumber = !address.contains("@");
		Cursor cursor = db.query("canonical_addresses", new String[] { "_id", "address" }, null, null,
				null, null, "_id");
		try
		{
			while (cursor.moveToNext())
			{
				String known = cursor.getString(1);
				if (address.equals(known)
						|| (isNumber && !known.contains("@") && PhoneNumberUtils.compare(address, known)))
				{
					return cursor.getLong(0);
				}
			}
		}
		finally
		{
			cursor.close();
		}
		ContentValues values = new ContentValues();
		values.put("address", address);
		return db.insert("canonical_addresses", null, values);
	}

	private void notifyChange(Uri uri)
	{
		ContentResolver resolver = getContext().getContentResolver();
		resolver.notifyChange(uri, null);
		resolver.notifyChange(MMS_SMS_URI, null);
	}

	private static List<String> columns(SQLiteDatabase db, String table)
	{
		Cursor cursor = db.query(table, null, null, null, null, null, null, "0");
		try
		{
			return Arrays.asList(cursor.getColumnNames());
		}
		finally
		{
			cursor.close();
		}
	}

	private static ContentValues valuesFor(SQLiteDatabase db, String table, ContentValues values)
	{
		List<String> columns = columns(db, table);
		ContentValues result = new ContentValues();
		for (String key : values.keySet())
		{
			if (columns.contains(key))
				result.putObject(key, values.get(key));
		}
		return result;
	}

	private static List<String> ids(SQLiteDatabase db, Target target)
	{
		ArrayList<String> ids = new ArrayList<String>();
		Cursor cursor = db.query(target.table, new String[] { "_id" }, target.where, target.whereArgs,
				null, null, null);
		try
		{
			while (cursor.moveToNext())
				ids.add(cursor.getString(0));
		}
		finally
		{
			cursor.close();
		}
		return ids;
	}

	private static long count(SQLiteDatabase db, String table, String where, String... whereArgs)
	{
		Cursor cursor = db.query(table, new String[] { "COUNT(*)" }, where, whereArgs, null, null, null);
		try
		{
			return cursor.moveToFirst() ? cursor.getLong(0) : 0;
		}
		finally
		{
			cursor.close();
		}
	}

	private static String[] concat(String[] first, String[] second)
	{
		if ((first == null) || (first.length == 0))
			return second;
		if ((second == null) || (second.length == 0))
			return first;
		String[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}
}
