package com.PrireRel.SafestSms.sbTelephony;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

/**
 * Stores a received MMS notification in the content://mms inbox under the sender's thread: the
 * message to download later (m_type 130, content location, expiry, size, subject, st 128 not
 * downloaded yet) with its From address row.
 */
public class NotificationTransaction
{
	/** The addr type of a sender (PduHeaders FROM) and of a recipient (TO). */
	public static final int ADDRESS_TYPE_FROM = 137;
	public static final int ADDRESS_TYPE_TO = 151;

	public NotificationTransaction(Context context, int serviceId, TransactionSettings connectionSettings,
			NotificationInd ind)
	{
		String from = ind.getFrom().getString();
		ContentValues values = new ContentValues();
		// The message is filed under the sender's thread, which is created if the sender has none
		// yet.
		values.put("thread_id", Telephony.Threads.getOrCreateThreadId(context, from));
		// The mms table keeps dates in seconds, not milliseconds.
		values.put("date", System.currentTimeMillis() / 1000);
		values.put("m_type", ind.getMessageType());
		values.put("tr_id", ind.getTransactionId());
		values.put("v", ind.getMmsVersion());
		values.put("ct_l", ind.getContentLocation());
		values.put("exp", ind.getExpiry());
		values.put("m_size", ind.getMessageSize());
		values.put("m_cls", "personal");
		if (ind.getSubject() != null)
		{
			values.put("sub", ind.getSubject().getString());
			// The subject arrives already decoded to a String, so its charset is recorded as UTF-8
			// whatever the PDU used.
			values.put("sub_cs", GenericPdu.CHARSET_UTF8);
		}
		values.put("st", DownloadManager.STATE_UNSTARTED);
		values.put("read", 0);
		values.put("seen", 0);
		Uri uri = SqliteWrapper.insert(context, context.getContentResolver(), Uri.parse("content://mms/inbox"), values);
		// Without the message row there is no row to attach the From address to, so no address is
		// stored.
		if (uri == null)
			return;

		values = new ContentValues();
		values.put("address", from);
		values.put("type", ADDRESS_TYPE_FROM);
		values.put("charset", GenericPdu.CHARSET_UTF8);
		SqliteWrapper.insert(context, context.getContentResolver(), Uri.withAppendedPath(uri, "addr"), values);
	}
}
