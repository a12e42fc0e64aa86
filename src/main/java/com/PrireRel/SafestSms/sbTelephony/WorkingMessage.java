package com.PrireRel.SafestSms.sbTelephony;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.PrireRel.SafestSms.PushMessaging.PushMessages;
import com.PrireRel.SafestSms.Security.CipherUtils;
import com.PrireRel.SafestSms.UserInterface.ConversationFragment;

/**
 * The message being composed: text sent as SMS to each recipient, or with an attachment as MMS.
 *
 * A text is stored in content://sms/sent under the conversation's thread as the user wrote it (the
 * promo signature that SmsSingleRecipientSender adds on the way out is not kept). A framed message
 * (CipherUtils.fillFramesWithMessage: the caller sends its frames one by one through the same
 * working message) is stored once, reassembled, when its last frame "~NFrames=<n>" goes out; key
 * and ARN messages, which only the apps read, are not stored.
 */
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

	private static final Uri SENT_URI = Uri.parse("content://sms/sent");

	protected Context mContext;
	protected ContentResolver mContentResolver;
	protected MessageStatusListener mStatusListener;
	protected int mAttachmentType;
	protected String mText;

	private Conversation mConversation;

	/** The data frames of a framed message sent so far, from their frame marker on. */
	private final StringBuilder mFrames = new StringBuilder();
	private int mFrameCount;

	protected WorkingMessage(ConversationFragment fragment)
	{
		this(fragment.getActivity());
		mStatusListener = fragment;
	}

	protected WorkingMessage(Context context)
	{
		mContext = context;
		mContentResolver = context.getContentResolver();
		mText = "";
	}

	public void setConversation(Conversation conv)
	{
		mConversation = conv;
	}

	public void setText(String text)
	{
		mText = text;
	}

	public void send()
	{
		if (mAttachmentType != 0)
		{
			sendMms();
		}
		else
		{
			sendSms();
		}
	}

	private void sendSms()
	{
		String text = mText == null ? "" : mText;
		if (mStatusListener != null)
		{
			mStatusListener.onPreMessageSent();
		}
		ContactList recipients = mConversation.getRecipients();
		for (Contact recipient : recipients)
		{
			new SmsSingleRecipientSender(mContext, recipient.getNumber(), text).sendMessage();
		}

		String stored = SmsSingleRecipientSender.isFrame(text) ? takeFramedMessage(text)
				: SmsSingleRecipientSender.removePromoSignature(mContext, text);
		if (stored != null)
		{
			storeSent(recipients, stored);
		}
		if (mStatusListener != null)
		{
			mStatusListener.onMessageSent();
		}
	}

	/**
	 * Keeps a data frame and returns null; on the last frame returns the reassembled message, or
	 * null for a key or ARN message.
	 */
	private String takeFramedMessage(String frame)
	{
		String data = frame.substring(frame.indexOf(CipherUtils.FRAME_MARKER.toString()));
		if (!data.contains("~NFrames="))
		{
			mFrames.append(data);
			mFrameCount++;
			return null;
		}
		String message = CipherUtils.reassembleFramesToMessage(mFrames.toString(), mFrameCount);
		mFrames.setLength(0);
		mFrameCount = 0;
		if (message.startsWith(CipherUtils.mPublicKeyHeader) || message.startsWith(PushMessages.mArnHeader))
		{
			return null;
		}
		return message;
	}

	/** One row per recipient, all under the conversation's thread and of one date. */
	private void storeSent(ContactList recipients, String body)
	{
		long threadId = mConversation.ensureThreadId();
		long now = System.currentTimeMillis();
		for (Contact recipient : recipients)
		{
			ContentValues values = new ContentValues();
			values.put("address", recipient.getNumber());
			values.put("body", body);
			values.put("date", now);
			values.put("read", 1);
			values.put("seen", 1);
			if (threadId > 0)
			{
				values.put("thread_id", threadId);
			}
			SqliteWrapper.insert(mContext, mContentResolver, SENT_URI, values);
		}
	}

	private void sendMms()
	{
		throw new UnsupportedOperationException("issue 6: hand the saved MMS to TransactionService");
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
