package com.PrireRel.SafestSms.sbTelephony;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.PrireRel.SafestSms.UserInterface.ConversationFragment;

/** The message being composed: text sent as SMS to each recipient, or with an attachment as MMS. */
public class WorkingMessage
{
	public interface MessageStatusListener
	{
		void onProtocolChanged(boolean mms);

		void onAttachmentChanged();

		void onPreMessageSent();

		void onMessageSent();

		void onMaxPendingMessagesReached();

		void onAttachmentError(int error);
	}

	protected Context mContext;
	protected ContentResolver mContentResolver;
	protected MessageStatusListener mStatusListener;
	protected int mAttachmentType;
	protected String mText;

	protected WorkingMessage(ConversationFragment fragment)
	{
		throw new UnsupportedOperationException("issue 4: start an empty message reporting to the fragment");
	}

	protected WorkingMessage(Context context)
	{
		throw new UnsupportedOperationException("issue 4: start an empty message with no listener");
	}

	public void setConversation(Conversation conv)
	{
		throw new UnsupportedOperationException("issue 4: address the message to the conversation's recipients");
	}

	public void setText(String text)
	{
		throw new UnsupportedOperationException("issue 4: set the message text");
	}

	public void send()
	{
		throw new UnsupportedOperationException("issue 4: send the text to each recipient through SmsSingleRecipientSender and store it in content://sms/sent, or hand a saved MMS to TransactionService");
	}

	public int setAttachment(int type, Uri dataUri, boolean append)
	{
		throw new UnsupportedOperationException("issue 6: attach the image (1) or video (2) at dataUri: 0, or -2/-4 over the size limit, -3 for an unsupported type");
	}

	public void setSubject(String subject, boolean notify)
	{
		throw new UnsupportedOperationException("issue 6: set the MMS subject");
	}

	public Uri saveAsMms(boolean notify)
	{
		throw new UnsupportedOperationException("issue 6: store the message as an MMS and return its uri");
	}
}
