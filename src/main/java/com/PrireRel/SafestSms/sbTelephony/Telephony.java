package com.PrireRel.SafestSms.sbTelephony;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Collections;
import java.util.List;

/**
 * The URIs of the phone's telephony provider (SMS, MMS, threads, APNs), as the app's own copy of
 * android.provider.Telephony.
 */
public final class Telephony
{
	private Telephony()
	{
	}

	/** Text messages */
	public static final class Sms
	{
		public static final Uri CONTENT_URI = Uri.parse("content://sms");

		private Sms()
		{
		}

		/** Received text messages */
		public static final class Inbox
		{
			public static final Uri CONTENT_URI = Uri.parse("content://sms/inbox");

			private Inbox()
			{
			}
		}
	}

	/** Multimedia messages (the pdu table) */
	public static final class Mms
	{
		public static final Uri CONTENT_URI = Uri.parse("content://mms");

		private Mms()
		{
		}
	}

	/** Conversations: one thread per set of recipients */
	public static final class Threads
	{
		/** The threads, newest first */
		public static final Uri CONTENT_URI = Uri.parse("content://mms-sms/conversations");
		private static final Uri THREAD_ID_CONTENT_URI = Uri.parse("content://mms-sms/threadID");

		private Threads()
		{
		}

		/**
		 * The id of the thread with this one recipient, made when there is none yet.
		 *
		 * @throws IllegalArgumentException when the provider gives no thread
		 */
		public static long getOrCreateThreadId(Context context, String recipient)
		{
			// A one-element list. It is immutable, which is fine because the overload only reads
			// it.
			return getOrCreateThreadId(context, Collections.singletonList(recipient));
		}

		/** The id of the thread with these recipients, made when there is none yet. */
		public static long getOrCreateThreadId(Context context, List<String> recipients)
		{
			Uri.Builder builder = THREAD_ID_CONTENT_URI.buildUpon();
			for (String recipient : recipients)
			{
				builder.appendQueryParameter("recipient", recipient);
			}
			Uri uri = builder.build();
			Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), uri,
					new String[] { "_id" }, null, null, null);
			// A null cursor (the error already logged) and an empty cursor both end in the
			// IllegalArgumentException below.
			if (cursor != null)
			{
				try
				{
					if (cursor.moveToFirst())
					{
						return cursor.getLong(0);
					}
				}
				finally
				{
					// Closed on every path, including the return from inside the try.
					cursor.close();
				}
			}
			throw new IllegalArgumentException("Unable to find or allocate a thread ID for " + recipients);
		}
	}

	/** The APNs */
	public static final class Carriers
	{
		public static final Uri CONTENT_URI = Uri.parse("content://telephony/carriers");

		private Carriers()
		{
		}
	}
}
