package com.PrireRel.SafestSms.sbTelephony;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.PrireRel.SafestSms.PushMessaging.PushMessages;
import com.PrireRel.SafestSms.Security.CipherUtils;
import com.PrireRel.SafestSms.UserInterface.ConversationFragment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;

/**
 * The message being composed: text sent as SMS to each recipient, or with an attachment as MMS.
 *
 * A text is stored in content://sms/sent under the conversation's thread as the user wrote it (the
 * promo signature that SmsSingleRecipientSender adds on the way out is not kept). A framed message
 * (CipherUtils.fillFramesWithMessage: the caller sends its frames one by one through the same
 * working message) is stored once, reassembled, when its last frame "~NFrames=<n>" goes out; key
 * and ARN messages, which only the apps read, are not stored.
 *
 * With an attachment (setAttachment) the message is an MMS: saveAsMms stores it in content://mms
 * (drafts), send moves it to the outbox and hands it to TransactionService, which posts it to the
 * MMSC and moves it to the sent box.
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

	/** setAttachment's results */
	public static final int OK = 0;
	public static final int UNKNOWN_ERROR = -1;
	public static final int MESSAGE_SIZE_EXCEEDED = -2;
	public static final int UNSUPPORTED_TYPE = -3;
	public static final int IMAGE_TOO_LARGE = -4;

	/** Attachment types */
	public static final int IMAGE = 1;
	public static final int VIDEO = 2;

	/** The largest attachment an MMS carries (bytes), the size most carriers accept. */
	public static final int MAX_MESSAGE_SIZE = 300 * 1024;

	private static final String[] IMAGE_TYPES = { "image/jpeg", "image/jpg", "image/png", "image/gif", "image/bmp",
			"image/vnd.wap.wbmp" };
	private static final String[] VIDEO_TYPES = { "video/3gpp", "video/3gpp2", "video/h263", "video/mp4", "video/h264" };

	private Uri mAttachmentUri;
	private String mAttachmentContentType;
	private String mSubject;
	/** The MMS saveAsMms stored, which send hands on. */
	private Uri mMmsUri;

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
		// Any attachment type other than 0 makes the message an MMS. 0 means no attachment.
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
		// A null text is sent as an empty one.
		String text = mText == null ? "" : mText;
		if (mStatusListener != null)
		{
			mStatusListener.onPreMessageSent();
		}
		ContactList recipients = mConversation.getRecipients();
		for (Contact recipient : recipients)
		{
			// Each recipient gets its own send, but the message is stored once after the loop.
			new SmsSingleRecipientSender(mContext, recipient.getNumber(), text).sendMessage();
		}

		// A frame is stored only through reassembly. Plain text is stored without the signature,
		// so the sent box shows the text without it even when the user typed it at the end.
		String stored = SmsSingleRecipientSender.isFrame(text) ? takeFramedMessage(text)
				: SmsSingleRecipientSender.removePromoSignature(mContext, text);
		// Null means a middle frame or a key or ARN message, and nothing is stored.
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
		// Keeps the text from the frame marker on, dropping the 4-digit id and the id marker, so
		// the frames join as one.
		String data = frame.substring(frame.indexOf(CipherUtils.FRAME_MARKER.toString()));
		if (!data.contains("~NFrames="))
		{
			mFrames.append(data);
			mFrameCount++;
			return null;
		}
		String message = CipherUtils.reassembleFramesToMessage(mFrames.toString(), mFrameCount);
		// Cleared also for key and ARN messages, so the next framed message starts empty.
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
		// One thread id for all rows. A value of 0 or less leaves thread_id out of the row.
		long threadId = mConversation.ensureThreadId();
		long now = System.currentTimeMillis();
		for (Contact recipient : recipients)
		{
			ContentValues values = new ContentValues();
			values.put("address", recipient.getNumber());
			values.put("body", body);
			values.put("date", now);
			// Marked read and seen because these are the user's own sent messages.
			values.put("read", 1);
			values.put("seen", 1);
			if (threadId > 0)
			{
				values.put("thread_id", threadId);
			}
			SqliteWrapper.insert(mContext, mContentResolver, SENT_URI, values);
		}
	}

	/**
	 * Attaches the image (IMAGE) or video (VIDEO) at dataUri, replacing any earlier attachment
	 * (append or not: a message carries one). OK, or UNSUPPORTED_TYPE for a type an MMS does not
	 * carry, IMAGE_TOO_LARGE / MESSAGE_SIZE_EXCEEDED for an image / video over MAX_MESSAGE_SIZE,
	 * UNKNOWN_ERROR when it cannot be read. The listener hears of the change or of the error.
	 */
	public int setAttachment(int type, Uri dataUri, boolean append)
	{
		int result;
		try
		{
			String contentType = checkContentType(type, dataUri);
			// The whole stream is read to count its bytes. The limit is 300 * 1024 = 307200 bytes.
			if (attachmentSize(dataUri) > MAX_MESSAGE_SIZE)
				throw new ContentRestrictionException("Over " + MAX_MESSAGE_SIZE + " bytes: " + dataUri);
			// Set only after both checks pass, so a rejected attachment leaves the earlier one in
			// place.
			mAttachmentUri = dataUri;
			mAttachmentContentType = contentType;
			mAttachmentType = type;
			result = OK;
		}
		catch (UnsupportContentTypeException e)
		{
			result = UNSUPPORTED_TYPE;
		}
		catch (ContentRestrictionException e)
		{
			// Same limit for both types, but a distinct code for each.
			result = (type == IMAGE) ? IMAGE_TOO_LARGE : MESSAGE_SIZE_EXCEEDED;
		}
		catch (IOException e)
		{
			result = UNKNOWN_ERROR;
		}
		if (mStatusListener != null)
		{
			if (result == OK)
			{
				mStatusListener.onAttachmentChanged();
				mStatusListener.onProtocolChanged(true);
			}
			else
			{
				mStatusListener.onAttachmentError(result);
			}
		}
		return result;
	}

	/** The content type of the attachment, as its provider or its file name tells, when an MMS carries it. */
	private String checkContentType(int type, Uri dataUri)
	{
		// The provider's type comes first, then the extension, e.g. ".../photo.JPG" gives "jpg"
		// and then "image/jpeg".
		String contentType = mContentResolver.getType(dataUri);
		if (contentType == null)
		{
			String extension = MimeTypeMap.getFileExtensionFromUrl(dataUri.toString());
			contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
		}
		// A type other than IMAGE or VIDEO gets an empty list and always fails.
		String[] supported = (type == IMAGE) ? IMAGE_TYPES : (type == VIDEO) ? VIDEO_TYPES : new String[0];
		// Compared and returned in lower case, so "IMAGE/PNG" is accepted as "image/png".
		if (contentType != null && Arrays.asList(supported).contains(contentType.toLowerCase(Locale.US)))
			return contentType.toLowerCase(Locale.US);
		throw new UnsupportContentTypeException("Not an MMS " + ((type == VIDEO) ? "video" : "image") + ": " + contentType);
	}

	private long attachmentSize(Uri dataUri) throws IOException
	{
		InputStream in = mContentResolver.openInputStream(dataUri);
		// A provider may give no stream. That counts as unreadable, which setAttachment turns into
		// UNKNOWN_ERROR.
		if (in == null)
			throw new IOException("Cannot read " + dataUri);
		try
		{
			long size = 0;
			byte[] buffer = new byte[8192];
			for (int length; (length = in.read(buffer)) != -1;)
				size += length;
			return size;
		}
		finally
		{
			in.close();
		}
	}

	public void setSubject(String subject, boolean notify)
	{
		mSubject = subject;
		if (notify && mStatusListener != null)
			mStatusListener.onProtocolChanged(true);
	}

	/**
	 * Stores the message as an MMS in content://mms/drafts under the conversation's thread: its
	 * subject, a text part, the attachment's part and the From (insert-address-token) and To
	 * addresses. Gives its uri, content://mms/<id>, which send() then hands on; null when it could
	 * not be stored. A save is silent whatever notify says.
	 */
	public Uri saveAsMms(boolean notify)
	{
		ContentValues values = new ContentValues();
		values.put("thread_id", mConversation.ensureThreadId());
		// Seconds here, unlike the milliseconds of the SMS rows.
		values.put("date", System.currentTimeMillis() / 1000);
		values.put("m_type", GenericPdu.MESSAGE_TYPE_SEND_REQ);
		values.put("v", GenericPdu.MMS_VERSION_1_2);
		values.put("ct_t", GenericPdu.CONTENT_TYPE_MULTIPART_MIXED);
		if (mSubject != null)
		{
			values.put("sub", mSubject);
			values.put("sub_cs", GenericPdu.CHARSET_UTF8);
		}
		Uri uri = SqliteWrapper.insert(mContext, mContentResolver, Uri.parse("content://mms/drafts"), values);
		if (uri == null)
			return null;
		Uri parts = Uri.withAppendedPath(uri, "part");
		try
		{
			// The text part (seq 0) exists only for non-empty text. The attachment is always seq
			// 1, so seq may start at 1.
			if (mText != null && mText.length() > 0)
			{
				values = new ContentValues();
				values.put("seq", 0);
				values.put("ct", GenericPdu.CONTENT_TYPE_TEXT);
				values.put("cl", "text_0.txt");
				values.put("chset", GenericPdu.CHARSET_UTF8);
				values.put("text", mText);
				mContentResolver.insert(parts, values);
			}
			if (mAttachmentUri != null)
			{
				String name = ((mAttachmentType == VIDEO) ? "video_" : "image_") + mAttachmentUri.getLastPathSegment();
				values = new ContentValues();
				values.put("seq", 1);
				values.put("ct", mAttachmentContentType);
				values.put("cl", name);
				values.put("name", name);
				values.put("cid", "<" + name + ">");
				copy(mContentResolver.openInputStream(mAttachmentUri),
						mContentResolver.openOutputStream(mContentResolver.insert(parts, values)));
			}
		}
		catch (IOException e)
		{
			// Deleting the draft on a write error leaves no half-stored message behind.
			mContentResolver.delete(uri, null, null);
			return null;
		}

		values = new ContentValues();
		values.put("address", GenericPdu.INSERT_ADDRESS_TOKEN);
		values.put("type", NotificationTransaction.ADDRESS_TYPE_FROM);
		mContentResolver.insert(Uri.withAppendedPath(uri, "addr"), values);
		for (Contact recipient : mConversation.getRecipients())
		{
			values = new ContentValues();
			values.put("address", recipient.getNumber());
			values.put("type", NotificationTransaction.ADDRESS_TYPE_TO);
			values.put("charset", GenericPdu.CHARSET_UTF8);
			mContentResolver.insert(Uri.withAppendedPath(uri, "addr"), values);
		}
		// Remembered so that send() hands on this draft instead of saving a second copy.
		mMmsUri = uri;
		return uri;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			byte[] buffer = new byte[8192];
			for (int length; (length = in.read(buffer)) != -1;)
				out.write(buffer, 0, length);
		}
		finally
		{
			in.close();
			out.close();
		}
	}

	/** Moves the saved MMS (saved now when it was not) to the outbox and hands it to TransactionService to send. */
	private void sendMms()
	{
		if (mStatusListener != null)
			mStatusListener.onPreMessageSent();
		// Reuses the draft from saveAsMms when there is one.
		Uri uri = (mMmsUri != null) ? mMmsUri : saveAsMms(false);
		if (uri != null)
		{
			ContentValues values = new ContentValues();
			// Outbox. TransactionService moves the message to the sent box (2) once the MMSC
			// answers OK.
			values.put("msg_box", 4);
			mContentResolver.update(uri, values, null, null);
			Intent intent = new Intent(mContext, TransactionService.class);
			intent.putExtra("uri", uri.toString());
			intent.putExtra("type", TransactionService.SEND_TRANSACTION);
			// TransactionService sends on its own thread, so this returns before the message is
			// out.
			mContext.startService(intent);
		}
		// Cleared even when saving failed, so the next send saves the message anew.
		mMmsUri = null;
		if (mStatusListener != null)
			mStatusListener.onMessageSent();
	}
}
