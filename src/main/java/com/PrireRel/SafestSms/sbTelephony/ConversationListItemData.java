package com.PrireRel.SafestSms.sbTelephony;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.PrireRel.SafestSms.R;
import com.PrireRel.SafestSms.Security.CipherUtils;
import com.PrireRel.SafestSms.SmileyHelper;
import com.PrireRel.SafestSms.SmsDataManager;

/**
 * What a row of the conversation list shows of a conversation: who, how many messages and how
 * many unread, the snippet, the date, and the draft, lock, attachment and error marks.
 */
public class ConversationListItemData
{
	/** Received messages not read yet: in SMS their type, in MMS their box, is 1 (inbox). */
	private static final Uri[] INBOX_URIS = { Uri.parse("content://sms/inbox"), Uri.parse("content://mms/inbox") };

	/**
	 * The context is used only to query the inboxes, read the draft preferences and load strings.
	 */
	private final Context mContext;
	private final Conversation mConversation;
	private ContactList mContacts;
	/**
	 * -1 means not counted yet. getNumUnread fills this once and then returns the kept number, so
	 * messages read later do not change this item.
	 */
	private int mNumUnread = -1;

	public ConversationListItemData(Context context, Conversation conv)
	{
		mContext = context;
		mConversation = conv;
		mContacts = conv.getRecipients();
	}

	public long getThreadId()
	{
		return mConversation.getThreadId();
	}

	/** The recipients' names (their numbers where no contact holds them). */
	public String getFrom()
	{
		return mContacts.formatNames(", ");
	}

	public int getMessageCount()
	{
		return mConversation.getMessageCount();
	}

	/** The thread's unread messages, SMS and MMS, counted once. */
	public int getNumUnread()
	{
		if (mNumUnread < 0)
		{
			int unread = 0;
			// Each inbox is queried on its own and the counts are added. A null cursor adds
			// nothing.
			for (Uri uri : INBOX_URIS)
			{
				Cursor cursor = null;
				try
				{
					cursor = mContext.getContentResolver().query(uri, new String[] { "_id" }, "thread_id = ? AND read = 0",
							new String[] { String.valueOf(getThreadId()) }, null);
					if (cursor != null)
						unread += cursor.getCount();
				}
				finally
				{
					if (cursor != null)
						cursor.close();
				}
			}
			mNumUnread = unread;
		}
		return mNumUnread;
	}

	public ContactList getContacts()
	{
		return mContacts;
	}

	/** The date of the thread's last message, relative to now ("5 min. ago"). */
	public String getDate()
	{
		return SmsDataManager.millisToDate(mConversation.getDate());
	}

	/** The snippet, its smileys as image tags; an encrypted text as the "encrypted" string. */
	public String getSubject()
	{
		String snippet = mConversation.getSnippet();
		// Checked before the smiley replacement, so an encrypted snippet is never shown or
		// rewritten. A null snippet goes on to SmileyHelper as it is.
		if (snippet != null && CipherUtils.isEncryptedString(snippet))
			return mContext.getString(R.string.encrypted_string);
		return SmileyHelper.replaceEmoticonStringsWithImageTags(snippet);
	}

	public boolean hasAttachment()
	{
		return mConversation.hasAttachment();
	}

	/** Whether ConversationFragment keeps a draft text for the thread. */
	public boolean hasDraft()
	{
		PersistentSharedPreferences prefs = PersistentSharedPreferences.getInstance(mContext);
		String threadId = String.valueOf(getThreadId());
		// Either draft, SMS or MMS, marks the thread. An empty string counts as no draft.
		return !TextUtils.isEmpty(prefs.getString(threadId + " draftSms"))
				|| !TextUtils.isEmpty(prefs.getString(threadId + " draftMms"));
	}

	public boolean hasError()
	{
		return mConversation.hasError();
	}

	public boolean isRead()
	{
		return mConversation.isRead();
	}

	public boolean isSecure()
	{
		return mConversation.isSecure();
	}

	/** Takes the recipients' current contact details, looking up again those that went stale. */
	public void updateRecipients()
	{
		// A new list is built and swapped in, so a list already handed out by getContacts stays as
		// it was.
		ContactList contacts = new ContactList();
		for (Contact contact : mContacts)
		{
			contacts.add(Contact.get(contact.getNumber(), true));
		}
		mContacts = contacts;
	}
}
