package com.PrireRel.SafestSms.sbTelephony;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Old-message pruning: a thread keeps its newest SMS and MMS up to the per-thread limits of the
 * settings and loses the older ones.
 */
public final class Recycler
{
	private static SmsRecycler mSmsRecycler;
	private static MmsRecycler mMmsRecycler;

	private Recycler()
	{
	}

	public static synchronized SmsRecycler getSmsRecycler()
	{
		if (mSmsRecycler == null)
			mSmsRecycler = new SmsRecycler();
		return mSmsRecycler;
	}

	public static synchronized MmsRecycler getMmsRecycler()
	{
		if (mMmsRecycler == null)
			mMmsRecycler = new MmsRecycler();
		return mMmsRecycler;
	}

	/** Whether a thread holds more SMS or more MMS than its limit. */
	public static boolean checkForThreadsOverLimit(Context context)
	{
		return getSmsRecycler().isAnyThreadOverLimit(context) || getMmsRecycler().isAnyThreadOverLimit(context);
	}

	/** Prunes the SMS of each thread to "MaxSmsMessagesPerThread" (200 when unset). */
	public static final class SmsRecycler extends MessageRecycler
	{
		private SmsRecycler()
		{
			super(Telephony.Sms.CONTENT_URI, "MaxSmsMessagesPerThread", "_MaxSmsMessagesPerThread", 200);
		}
	}

	/** Prunes the MMS of each thread to "MaxMmsMessagesPerThread" (20 when unset). */
	public static final class MmsRecycler extends MessageRecycler
	{
		private MmsRecycler()
		{
			super(Telephony.Mms.CONTENT_URI, "MaxMmsMessagesPerThread", "_MaxMmsMessagesPerThread", 20);
		}
	}

	/** The messages of one table and the setting that limits them per thread. */
	abstract static class MessageRecycler
	{
		private final Uri mUri;
		private final String mLimitKey;
		private final String mListKey;
		private final int mDefaultLimit;

		MessageRecycler(Uri uri, String limitKey, String listKey, int defaultLimit)
		{
			mUri = uri;
			mLimitKey = limitKey;
			mListKey = listKey;
			mDefaultLimit = defaultLimit;
		}

		/**
		 * EditPreferencesActivity copies the setting into the int mLimitKey when it changes; until
		 * then there is only the text the ListPreference (mListKey) stored.
		 */
		int getMessageLimit(Context context)
		{
			PersistentSharedPreferences prefs = PersistentSharedPreferences.getInstance(context);
			int limit = prefs.getInt(mLimitKey);
			// -1 means the int setting is unset or unreadable.
			if (limit < 0)
				limit = prefs.getIntFromStringSafe(mListKey);
			// With no int and list text "50", the limit is 50. With neither, the default applies.
			// A limit of 0 is kept and empties every thread.
			return (limit < 0) ? mDefaultLimit : limit;
		}

		boolean isAnyThreadOverLimit(Context context)
		{
			int limit = getMessageLimit(context);
			for (String threadId : getThreadIds(context))
			{
				Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), mUri,
						new String[] { "_id" }, "thread_id=?", new String[] { threadId }, null);
				// A thread whose query fails counts as within its limit.
				if (cursor != null)
				{
					int count = cursor.getCount();
					cursor.close();
					if (count > limit)
						return true;
				}
			}
			return false;
		}

		/** Deletes, in each thread, the messages older than the newest "limit" ones. */
		public void deleteOldMessages(Context context)
		{
			int limit = getMessageLimit(context);
			ContentResolver resolver = context.getContentResolver();
			for (String threadId : getThreadIds(context))
			{
				Cursor cursor = SqliteWrapper.query(context, resolver, mUri, new String[] { "date" },
						"thread_id=?", new String[] { threadId }, "date DESC");
				if (cursor == null)
					continue;

				String oldestKept = null;
				try
				{
					// This continue still closes the cursor in the finally block.
					if (cursor.getCount() <= limit)
						continue;
					if (limit > 0)
					{
						cursor.moveToPosition(limit - 1);
						oldestKept = cursor.getString(0);
					}
				}
				finally
				{
					cursor.close();
				}

				// With a limit of 0, the whole thread's messages go. Otherwise only dates strictly
				// older than the oldest kept one go, so messages sharing its date all stay and a
				// thread can end above its limit.
				if (oldestKept == null)
					SqliteWrapper.delete(context, resolver, mUri, "thread_id=?", new String[] { threadId });
				else
					SqliteWrapper.delete(context, resolver, mUri, "thread_id=? AND date<?",
							new String[] { threadId, oldestKept });
			}
		}

		private static ArrayList<String> getThreadIds(Context context)
		{
			ArrayList<String> threadIds = new ArrayList<String>();
			Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(),
					Telephony.Threads.CONTENT_URI, new String[] { "_id" }, null, null, null);
			if (cursor != null)
			{
				while (cursor.moveToNext())
					threadIds.add(cursor.getString(0));
				cursor.close();
			}
			return threadIds;
		}
	}
}
