package com.PrireRel.SafestSms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.PrireRel.SafestSms.host.Host;
import com.PrireRel.SafestSms.sbTelephony.Contact;
import com.PrireRel.SafestSms.sbTelephony.Conversation;
import com.PrireRel.SafestSms.sbTelephony.PersistentSharedPreferences;
import com.PrireRel.SafestSms.sbTelephony.Telephony;

/** The rules the main screen's jobs rest on: preferences, threads, the merged message order, recipients. */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest
{
	@Test
	public void preferencesReadValuesStoredAsAnotherType()
	{
		// Values are written raw into the default SharedPreferences as strings and one boolean, so
		// each getter below reads a mismatched type.
		PreferenceManager.getDefaultSharedPreferences(Host.context()).edit()
				.putString("limit", "200").putString("word", "many").putString("flag", "true").putBoolean("bool", true).commit();
		PersistentSharedPreferences prefs = PersistentSharedPreferences.getInstance(Host.context());
		assertEquals(200, prefs.getIntFromStringSafe("limit"));
		// Text that is no number, a boolean read as an int, and an absent key all give -1; an
		// absent string gives null.
		assertEquals(-1, prefs.getInt("word"));
		assertEquals(-1, prefs.getInt("bool"));
		assertEquals(-1, prefs.getLong("absent"));
		assertEquals(null, prefs.getString("absent"));
		assertTrue(prefs.getBooleanComplex("flag", false));
		// "true" stored as a string reads as true, and with a default of true the non-boolean text
		// "many" also yields true.
		assertTrue(prefs.getBooleanComplex("word", true));
	}

	@Test
	public void threadsFollowTheirMessagesAndGoWithTheLast()
	{
		Uri first = AppTestSupport.insertSms("+15550001111", "first", "inbox");
		AppTestSupport.insertSms("+15550001111", "second", "sent");
		ContentResolver resolver = Host.context().getContentResolver();
		long threadId = Telephony.Threads.getOrCreateThreadId(Host.context(), "+15550001111");

		// Two messages give a count of 2 and the newer body as snippet; read is 0 while the inbox
		// message remains and 1 once only the sent one is left.
		assertThread(resolver, threadId, 2, "second", 0);
		resolver.delete(first, null, null);
		assertThread(resolver, threadId, 1, "second", 1);
		// Deleting the thread's last messages removes its conversation row entirely.
		resolver.delete(Telephony.Sms.CONTENT_URI, "thread_id=?", new String[] { String.valueOf(threadId) });
		Cursor threads = resolver.query(Uri.parse("content://mms-sms/conversations"), null, null, null, null);
		assertEquals(0, threads.getCount());
		threads.close();
	}

	private static void assertThread(ContentResolver resolver, long threadId, int count, String snippet, int read)
	{
		// Only the first row is checked, as this test has one thread.
		Cursor c = resolver.query(Uri.parse("content://mms-sms/conversations"), new String[] { "_id", "message_count", "snippet", "read" },
				null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(threadId, c.getLong(0));
		assertEquals(count, c.getInt(1));
		assertEquals(snippet, c.getString(2));
		assertEquals(read, c.getInt(3));
		c.close();
	}

	@Test
	public void sortCursorMergesByDateAndAnswersForEachRowsOwnColumns()
	{
		MatrixCursor sms = new MatrixCursor(new String[] { "_id", "date", "body" });
		sms.addRow(new Object[] { 1, 1700000000000L, "before" });
		sms.addRow(new Object[] { 2, 1700000002000L, "after" });
		MatrixCursor mms = new MatrixCursor(new String[] { "_id", "date" });
		// This date is in seconds while the texts' are in milliseconds; the merge order asserted
		// puts it between them, as 1700000001000 ms.
		mms.addRow(new Object[] { 7, 1700000001L });
		SortCursor merged = new SortCursor(new Cursor[] { mms, sms }, "date");

		assertEquals(3, merged.getCount());
		merged.moveToPosition(1);
		assertEquals(7, merged.getInt(merged.getColumnIndexOrThrow("_id")));
		try
		{
			// Column lookup follows the current row's own cursor, so on the MMS row "body" throws
			// IllegalArgumentException.
			merged.getColumnIndexOrThrow("body");
			fail("an MMS row has no body");
		}
		catch (IllegalArgumentException expected)
		{
		}
		merged.moveToPosition(2);
		assertEquals("after", merged.getString(merged.getColumnIndexOrThrow("body")));
	}

	@Test
	public void aConversationFromAnSmsUriHasThatRecipientAndThread()
	{
		AppTestSupport.installHost();
		// The recipient's number is taken from the URI, and the thread id matches the one got or
		// created for that number.
		Conversation conversation = Conversation.get(Host.context(), Uri.parse("@value sms:+15550003333"), true);
		assertEquals("+15550003333", conversation.getRecipients().get(0).getNumber());
		assertEquals(Telephony.Threads.getOrCreateThreadId(Host.context(), "+15550003333"), conversation.getThreadId());

		// A number not in contacts yields a contact that is not in the database and whose name
		// falls back to the number.
		Contact unknown = Contact.get("+15550003333", true);
		assertFalse(unknown.existsInDatabase());
		assertEquals("+15550003333", unknown.getName());
		assertEquals("Ann <+15550004444>", Contact.formatNameAndNumber("Ann", "+15550004444"));
	}
}
