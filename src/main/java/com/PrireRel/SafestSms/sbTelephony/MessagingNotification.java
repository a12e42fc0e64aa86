package com.PrireRel.SafestSms.sbTelephony;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.PrireRel.SafestSms.MmsDataManager;
import com.PrireRel.SafestSms.R;
import com.PrireRel.SafestSms.Security.CipherUtils;
import com.PrireRel.SafestSms.UserInterface.MainActivity;
import com.PrireRel.SafestSms.UserInterface.UnlockActivity;

/** Shows and clears the new-message notification (id 1230) and opens UnlockActivity for a new message. */
public class MessagingNotification
{
	public static final int NOTIFICATION_ID = 1230;

	/**
	 * OR binds looser than AND, so a query that adds conditions must keep this in parentheses.
	 */
	private static final String UNSEEN_SELECTION = "seen=0 OR read=0";

	/**
	 * Shared by all calls and set again by every init.
	 */
	private static NotificationManager mNotificationManager;

	public static void init(Context context)
	{
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Shows the notification for the newest unread text received (else the newest unread MMS), or
	 * clears it when none is left unread; a new message (isNew) also plays the default sound.
	 */
	public static void blockingUpdateNewMessageIndicator(Context context, boolean isNew, boolean isStatusMessage)
	{
		// init runs on every call, so the manager is set even if nothing called init before.
		init(context);
		Cursor c = SqliteWrapper.query(context, context.getContentResolver(), Telephony.Sms.Inbox.CONTENT_URI,
				new String[] { "address", "body", "thread_id" }, "read=0", null, "date DESC");
		if (c == null)
			return;
		try
		{
			// SMS come first. An unread MMS is shown only when no SMS is unread, even when the MMS
			// is newer.
			if (!c.moveToFirst())
			{
				// Closed before the swap, so the finally block closes the MMS cursor. That cursor
				// is never null.
				c.close();
				c = newestUnreadMms(context);
			}
			if (!c.moveToFirst())
			{
				mNotificationManager.cancel(NOTIFICATION_ID);
				return;
			}
			String address = c.getString(0);
			String body = c.getString(1);
			// Encrypted text is never shown in the notification.
			if (CipherUtils.isEncryptedString(body))
				body = context.getString(R.string.encrypted_string);
			Intent intent = new Intent(context, MainActivity.class);
			intent.setAction("FROM_NOTIFICATION");
			intent.putExtra("thread_id", String.valueOf(c.getLong(2)));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent. Each update
			// replaces its thread id with the newest one.
			PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(Contact.get(address, false).getName())
					.setContentText(body)
					.setContentIntent(pending)
					.setAutoCancel(true);
			// Without isNew the notification is refreshed silently.
			if (isNew)
				builder.setSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);
			mNotificationManager.notify(NOTIFICATION_ID, builder.build());
		}
		finally
		{
			c.close();
		}
	}

	/** The newest unread MMS received as a row (address, body: its subject or "Mms", thread_id), or no row. */
	private static Cursor newestUnreadMms(Context context)
	{
		// The same columns, in the same order, as the SMS query, so the caller reads both by index
		// 0 to 2.
		MatrixCursor row = new MatrixCursor(new String[] { "address", "body", "thread_id" });
		Cursor c = SqliteWrapper.query(context, context.getContentResolver(), Uri.parse("content://mms/inbox"),
				new String[] { "_id", "sub", "thread_id" }, "read=0", null, "date DESC");
		if (c == null)
			return row;
		try
		{
			if (c.moveToFirst())
				row.addRow(new Object[] { MmsDataManager.getAddressNumber(context.getContentResolver(), c.getLong(0)),
						(c.getString(1) == null) ? "Mms" : c.getString(1), c.getLong(2) });
		}
		finally
		{
			c.close();
		}
		return row;
	}

	/** Opens UnlockActivity, over the lock screen, with the new message and its sender. */
	public static void showUnlockActivity(Context context, String message, String address)
	{
		Intent intent = new Intent(context, UnlockActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("message", message);
		intent.putExtra("address", address);
		context.startActivity(intent);
	}

	/** Marks the thread's messages read and seen. */
	public static void clearUnseenCount(Context context, String threadId)
	{
		// A null or empty thread id changes nothing.
		if (threadId == null || threadId.length() == 0)
			return;
		ContentValues values = new ContentValues();
		values.put("read", 1);
		values.put("seen", 1);
		String where = "thread_id=? AND (" + UNSEEN_SELECTION + ")";
		String[] args = new String[] { threadId };
		// The same values and selection apply to both tables.
		context.getContentResolver().update(Telephony.Sms.CONTENT_URI, values, where, args);
		context.getContentResolver().update(Telephony.Mms.CONTENT_URI, values, where, args);
	}

	public static void cancelNotification(Context context, int notificationId)
	{
		init(context);
		mNotificationManager.cancel(notificationId);
	}

	/** Clears the new-message notification. */
	public static void trickNativeNotificationsNuclear(Context context)
	{
		cancelNotification(context, NOTIFICATION_ID);
	}
}
