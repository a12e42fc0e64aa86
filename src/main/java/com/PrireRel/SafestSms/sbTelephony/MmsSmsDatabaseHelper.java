package com.PrireRel.SafestSms.sbTelephony;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The message store's database: SMS (sms), MMS (pdu, with its parts and addresses), the
 * conversation threads and the canonical addresses the threads' recipient_ids point to. SMS dates
 * are in milliseconds, MMS dates in seconds, thread dates in milliseconds.
 */
public class MmsSmsDatabaseHelper extends SQLiteOpenHelper
{
	static final String DATABASE_NAME = "mmssms.db";
	static final int DATABASE_VERSION = 1;

	/**
	 * MMS ids start here, so an SMS and an MMS never share an _id: the conversation screen keeps
	 * both in one cursor and deletes a message by "_id=" from both tables.
	 */
	static final long FIRST_MMS_ID = 1000001;

	private static MmsSmsDatabaseHelper mInstance;

	private final Context mContext;

	private MmsSmsDatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	/** One helper per application; a context of another application (a new host test) makes a new one. */
	public static synchronized MmsSmsDatabaseHelper getInstance(Context context)
	{
		// Getting the application context keeps one helper for the whole app, whatever context the
		// caller passes.
		Context application = context.getApplicationContext();
		if (application == null)
			application = context;

		// Contexts are compared by identity, so only another application object makes a new
		// helper.
		if ((mInstance == null) || (mInstance.mContext != application))
		{
			mInstance = new MmsSmsDatabaseHelper(application);
		}
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE sms ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "thread_id INTEGER,"
				+ "address TEXT,"
				+ "person INTEGER,"
				+ "date INTEGER,"
				+ "date_sent INTEGER DEFAULT 0,"
				+ "protocol INTEGER,"
				+ "read INTEGER DEFAULT 0,"
				+ "seen INTEGER DEFAULT 0,"
				+ "status INTEGER DEFAULT -1,"
				+ "type INTEGER,"
				+ "reply_path_present INTEGER,"
				+ "subject TEXT,"
				+ "body TEXT,"
				+ "service_center TEXT,"
				+ "locked INTEGER DEFAULT 0,"
				+ "error_code INTEGER DEFAULT 0)");

		db.execSQL("CREATE TABLE pdu ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "thread_id INTEGER,"
				+ "date INTEGER,"
				+ "date_sent INTEGER DEFAULT 0,"
				+ "msg_box INTEGER,"
				+ "read INTEGER DEFAULT 0,"
				+ "seen INTEGER DEFAULT 0,"
				+ "m_id TEXT,"
				+ "sub TEXT,"
				+ "sub_cs INTEGER,"
				+ "ct_t TEXT,"
				+ "ct_l TEXT,"
				+ "exp INTEGER,"
				+ "m_cls TEXT,"
				+ "m_type INTEGER,"
				+ "v INTEGER,"
				+ "m_size INTEGER,"
				+ "pri INTEGER,"
				+ "rr INTEGER,"
				+ "rpt_a INTEGER,"
				+ "resp_st INTEGER,"
				+ "st INTEGER,"
				+ "tr_id TEXT,"
				+ "retr_st INTEGER,"
				+ "retr_txt TEXT,"
				+ "retr_txt_cs INTEGER,"
				+ "read_status INTEGER,"
				+ "ct_cls INTEGER,"
				+ "resp_txt TEXT,"
				+ "d_tm INTEGER,"
				+ "d_rpt INTEGER,"
				+ "locked INTEGER DEFAULT 0)");
		// SQLite makes sqlite_sequence with the first AUTOINCREMENT table, so this must follow the
		// CREATE TABLE above. AUTOINCREMENT then hands the first pdu _id 1000001. SMS ids stay
		// apart from MMS ids only while they remain below that.
		db.execSQL("INSERT INTO sqlite_sequence (name, seq) VALUES (?, ?)", new Object[] { "pdu", FIRST_MMS_ID - 1 });

		db.execSQL("CREATE TABLE part ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "mid INTEGER,"
				+ "seq INTEGER DEFAULT 0,"
				+ "ct TEXT,"
				+ "name TEXT,"
				+ "chset INTEGER,"
				+ "cd TEXT,"
				+ "fn TEXT,"
				+ "cid TEXT,"
				+ "cl TEXT,"
				+ "ctt_s INTEGER,"
				+ "ctt_t TEXT,"
				+ "_data TEXT,"
				+ "text TEXT)");

		db.execSQL("CREATE TABLE addr ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "msg_id INTEGER,"
				+ "contact_id INTEGER,"
				+ "address TEXT,"
				+ "type INTEGER,"
				+ "charset INTEGER)");

		db.execSQL("CREATE TABLE threads ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "date INTEGER DEFAULT 0,"
				+ "message_count INTEGER DEFAULT 0,"
				+ "recipient_ids TEXT,"
				+ "snippet TEXT,"
				+ "snippet_cs INTEGER DEFAULT 0,"
				+ "read INTEGER DEFAULT 1,"
				+ "type INTEGER DEFAULT 0,"
				+ "error INTEGER DEFAULT 0,"
				+ "has_attachment INTEGER DEFAULT 0)");

		db.execSQL("CREATE TABLE canonical_addresses ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "address TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Only version 1 exists.
	}

	/**
	 * Recomputes the date, message count, snippet, read flag and attachment flag of the threads
	 * the where clause selects (all when null) from their SMS and MMS, and drops those left
	 * without messages.
	 */
	public static void updateAllThreads(SQLiteDatabase db, String where, String[] whereArgs)
	{
		ArrayList<Long> threadIds = new ArrayList<Long>();
		// The ids are collected and the cursor closed first, because updateThread deletes rows
		// from the table being read.
		Cursor cursor = db.query("threads", new String[] { "_id" }, where, whereArgs, null, null, null);
		try
		{
			while (cursor.moveToNext())
			{
				threadIds.add(cursor.getLong(0));
			}
		}
		finally
		{
			cursor.close();
		}

		// One transaction: every selected thread is updated, or none is if one fails.
		db.beginTransaction();
		try
		{
			for (Long threadId : threadIds)
			{
				updateThread(db, threadId);
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	private static void updateThread(SQLiteDatabase db, long threadId)
	{
		String id = String.valueOf(threadId);
		long count = DatabaseUtils.longForQuery(db,
				"SELECT (SELECT COUNT(*) FROM sms WHERE thread_id=?) + (SELECT COUNT(*) FROM pdu WHERE thread_id=?)",
				new String[] { id, id });
		// A thread left with no SMS or MMS is removed, not kept with a count of 0.
		if (count == 0)
		{
			db.delete("threads", "_id=?", new String[] { id });
			return;
		}

		ContentValues values = new ContentValues();
		values.put("message_count", count);

		// The newest message gives the date and the snippet (an MMS's subject).
		Cursor newest = db.rawQuery("SELECT date, snippet, snippet_cs FROM ("
				+ "SELECT date, body AS snippet, 0 AS snippet_cs FROM sms WHERE thread_id=? "
				+ "UNION ALL SELECT date * 1000 AS date, sub AS snippet, sub_cs AS snippet_cs FROM pdu WHERE thread_id=?) "
				+ "ORDER BY date DESC LIMIT 1", new String[] { id, id });
		try
		{
			if (newest.moveToFirst())
			{
				values.put("date", newest.getLong(0));
				values.put("snippet", newest.getString(1));
				values.put("snippet_cs", newest.getInt(2));
			}
		}
		finally
		{
			newest.close();
		}

		// Unread: a received message not read yet.
		long unread = DatabaseUtils.longForQuery(db,
				"SELECT (SELECT COUNT(*) FROM sms WHERE thread_id=? AND read=0 AND type=?)"
				+ " + (SELECT COUNT(*) FROM pdu WHERE thread_id=? AND read=0 AND msg_box=?)",
				new String[] { id, "1", id, "1" });
		values.put("read", (unread == 0) ? 1 : 0);

		// An attachment: an MMS part that is neither text nor the SMIL layout.
		long attachments = DatabaseUtils.longForQuery(db,
				"SELECT COUNT(*) FROM part JOIN pdu ON part.mid=pdu._id"
				+ " WHERE pdu.thread_id=? AND part.ct<>? AND part.ct<>?",
				new String[] { id, "text/plain", "application/smil" });
		values.put("has_attachment", (attachments > 0) ? 1 : 0);

		db.update("threads", values, "_id=?", new String[] { id });
	}
}
