package com.PrireRel.SafestSms.sbTelephony;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An MMS PDU (OMA MMS encapsulation): the headers the app uses (message type, transaction id,
 * version, from, to, subject, content location, message size, expiry, date, message id, response
 * status, content type) and the parts of a multipart body. PduParser reads one from its bytes;
 * compose() writes it back. Only the headers and parts of m-send-req, m-send-conf,
 * m-notification-ind and m-retrieve-conf are handled.
 */
public class GenericPdu
{
	public static final int MESSAGE_TYPE_SEND_REQ = 128;
	public static final int MESSAGE_TYPE_SEND_CONF = 129;
	public static final int MESSAGE_TYPE_NOTIFICATION_IND = 130;
	public static final int MESSAGE_TYPE_RETRIEVE_CONF = 132;

	public static final int RESPONSE_STATUS_OK = 0x80;
	/**
	 * Major version in the high nibble, minor in the low one. compose sets the high bit, so 0x12
	 * goes out as 0x92.
	 */
	public static final int MMS_VERSION_1_2 = 0x12;

	/** The From value of a message the phone sends: the MMSC puts in the sender's address. */
	public static final String INSERT_ADDRESS_TOKEN = "insert-address-token";

	public static final String CONTENT_TYPE_MMS = "application/vnd.wap.mms-message";
	public static final String CONTENT_TYPE_MULTIPART_MIXED = "application/vnd.wap.multipart.mixed";
	public static final String CONTENT_TYPE_TEXT = "text/plain";

	// Header field names (short integers, with the high bit set)
	static final int BCC = 0x81;
	static final int CC = 0x82;
	static final int CONTENT_LOCATION = 0x83;
	static final int CONTENT_TYPE = 0x84;
	static final int DATE = 0x85;
	static final int EXPIRY = 0x88;
	static final int FROM = 0x89;
	static final int MESSAGE_CLASS = 0x8A;
	static final int MESSAGE_ID = 0x8B;
	static final int MESSAGE_TYPE = 0x8C;
	static final int MMS_VERSION = 0x8D;
	static final int MESSAGE_SIZE = 0x8E;
	static final int RESPONSE_STATUS = 0x92;
	static final int SUBJECT = 0x96;
	static final int TO = 0x97;
	static final int TRANSACTION_ID = 0x98;

	// Part header fields (WSP well-known headers)
	static final int PART_CONTENT_LOCATION = 0x8E;
	static final int PART_CONTENT_ID = 0xC0;

	static final int ADDRESS_PRESENT_TOKEN = 0x80;
	static final int INSERT_ADDRESS_TOKEN_VALUE = 0x81;
	static final int EXPIRY_ABSOLUTE_TOKEN = 0x80;
	static final int EXPIRY_RELATIVE_TOKEN = 0x81;
	static final int MESSAGE_CLASS_PERSONAL = 0x80;
	static final int CHARSET_PARAMETER = 0x81;
	static final int CHARSET_UTF8 = 106;

	/** The WSP well-known content types the app sends or reads, at their assigned numbers. */
	static final String[] WELL_KNOWN_TYPES = new String[0x3F];
	static
	{
		WELL_KNOWN_TYPES[0x00] = "*/*";
		WELL_KNOWN_TYPES[0x01] = "text/*";
		WELL_KNOWN_TYPES[0x02] = "text/html";
		WELL_KNOWN_TYPES[0x03] = CONTENT_TYPE_TEXT;
		WELL_KNOWN_TYPES[0x1C] = "image/*";
		WELL_KNOWN_TYPES[0x1D] = "image/gif";
		WELL_KNOWN_TYPES[0x1E] = "image/jpeg";
		WELL_KNOWN_TYPES[0x1F] = "image/tiff";
		WELL_KNOWN_TYPES[0x20] = "image/png";
		WELL_KNOWN_TYPES[0x21] = "image/vnd.wap.wbmp";
		WELL_KNOWN_TYPES[0x22] = "application/vnd.wap.multipart.*";
		WELL_KNOWN_TYPES[0x23] = CONTENT_TYPE_MULTIPART_MIXED;
		WELL_KNOWN_TYPES[0x33] = "application/vnd.wap.multipart.related";
		WELL_KNOWN_TYPES[0x3E] = CONTENT_TYPE_MMS;
	}

	/** One part of a multipart body: its content type, name (Content-Location), Content-ID and data. */
	public static class Part
	{
		public String mContentType;
		public String mName;
		public String mContentId;
		public byte[] mData;

		public Part(String contentType, String name, byte[] data)
		{
			mContentType = contentType;
			mName = name;
			mData = data;
		}

		public String getText()
		{
			// Always decoded as UTF-8, the charset compose declares for every text part.
			return new String(mData, StandardCharsets.UTF_8);
		}
	}

	private int mMessageType;
	private String mTransactionId;
	private int mMmsVersion = MMS_VERSION_1_2;
	private EncodedStringValue mFrom;
	private final List<EncodedStringValue> mTo = new ArrayList<EncodedStringValue>();
	private EncodedStringValue mSubject;
	private String mContentLocation;
	/**
	 * -1 marks an absent field. compose skips every numeric field below zero.
	 */
	private long mMessageSize = -1;
	private long mExpiry = -1;
	private long mDate = -1;
	private String mMessageId;
	private int mResponseStatus = -1;
	private String mContentType;
	private final List<Part> mParts = new ArrayList<Part>();

	public int getMessageType()
	{
		return mMessageType;
	}

	public void setMessageType(int messageType)
	{
		mMessageType = messageType;
	}

	public String getTransactionId()
	{
		return mTransactionId;
	}

	public void setTransactionId(String transactionId)
	{
		mTransactionId = transactionId;
	}

	public int getMmsVersion()
	{
		return mMmsVersion;
	}

	public void setMmsVersion(int version)
	{
		mMmsVersion = version;
	}

	/** The sender: an address, or INSERT_ADDRESS_TOKEN in a message the phone sends. */
	public EncodedStringValue getFrom()
	{
		return mFrom;
	}

	public void setFrom(EncodedStringValue from)
	{
		mFrom = from;
	}

	public List<EncodedStringValue> getTo()
	{
		return mTo;
	}

	public void addTo(EncodedStringValue to)
	{
		mTo.add(to);
	}

	public EncodedStringValue getSubject()
	{
		return mSubject;
	}

	public void setSubject(EncodedStringValue subject)
	{
		mSubject = subject;
	}

	public String getContentLocation()
	{
		return mContentLocation;
	}

	public void setContentLocation(String contentLocation)
	{
		mContentLocation = contentLocation;
	}

	/** In bytes, -1 when absent. */
	public long getMessageSize()
	{
		return mMessageSize;
	}

	public void setMessageSize(long messageSize)
	{
		mMessageSize = messageSize;
	}

	/** When the message expires, in seconds since 1970, -1 when absent. */
	public long getExpiry()
	{
		return mExpiry;
	}

	public void setExpiry(long expirySeconds)
	{
		mExpiry = expirySeconds;
	}

	/** In seconds since 1970, -1 when absent. */
	public long getDate()
	{
		return mDate;
	}

	public void setDate(long dateSeconds)
	{
		mDate = dateSeconds;
	}

	public String getMessageId()
	{
		return mMessageId;
	}

	public void setMessageId(String messageId)
	{
		mMessageId = messageId;
	}

	/** X-Mms-Response-Status of an m-send-conf (RESPONSE_STATUS_OK), -1 when absent. */
	public int getResponseStatus()
	{
		return mResponseStatus;
	}

	public void setResponseStatus(int responseStatus)
	{
		mResponseStatus = responseStatus;
	}

	public String getContentType()
	{
		return mContentType;
	}

	public void setContentType(String contentType)
	{
		mContentType = contentType;
	}

	public List<Part> getParts()
	{
		return mParts;
	}

	public void addPart(Part part)
	{
		mParts.add(part);
	}

	/** The PDU's bytes: Message-Type, Transaction-Id and MMS-Version first, Content-Type and the body last. */
	public byte[] compose()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Message-Type is written first, since a reader decides what the PDU is from it.
		// Content-Type comes last because the multipart body follows it with no length of its own.
		out.write(MESSAGE_TYPE);
		out.write(mMessageType);
		if (mTransactionId != null)
		{
			out.write(TRANSACTION_ID);
			writeText(out, mTransactionId);
		}
		out.write(MMS_VERSION);
		out.write(mMmsVersion | 0x80);
		if (mMessageId != null)
		{
			out.write(MESSAGE_ID);
			writeText(out, mMessageId);
		}
		if (mResponseStatus >= 0)
		{
			out.write(RESPONSE_STATUS);
			out.write(mResponseStatus);
		}
		if (mDate >= 0)
		{
			out.write(DATE);
			// Seconds as a long integer: 1000000000 goes out as 04 3B 9A CA 00.
			writeLongInteger(out, mDate);
		}
		if (mFrom != null)
		{
			out.write(FROM);
			// The insert-address token has a value length of 1, then the token byte.
			if (INSERT_ADDRESS_TOKEN.equals(mFrom.getString()))
			{
				out.write(1);
				out.write(INSERT_ADDRESS_TOKEN_VALUE);
			}
			else
			{
				// The token and address share one value length, so they are built in their own
				// buffer first to learn its size.
				ByteArrayOutputStream address = new ByteArrayOutputStream();
				address.write(ADDRESS_PRESENT_TOKEN);
				writeEncodedString(address, withAddressType(mFrom.getString()));
				writeValueLength(out, address.size());
				out.write(address.toByteArray(), 0, address.size());
			}
		}
		for (EncodedStringValue to : mTo)
		{
			out.write(TO);
			// One To field is written per recipient, each repeating the field code.
			writeEncodedString(out, withAddressType(to.getString()));
		}
		if (mSubject != null)
		{
			out.write(SUBJECT);
			writeEncodedString(out, mSubject.getString());
		}
		// Only a notification carries a message class, always personal.
		if (mMessageType == MESSAGE_TYPE_NOTIFICATION_IND)
		{
			out.write(MESSAGE_CLASS);
			out.write(MESSAGE_CLASS_PERSONAL);
		}
		if (mMessageSize >= 0)
		{
			out.write(MESSAGE_SIZE);
			writeLongInteger(out, mMessageSize);
		}
		if (mExpiry >= 0)
		{
			// The expiry is always written as absolute seconds. For a 4-byte time the value is 80
			// 04 xx xx xx xx, so the value length is 6.
			ByteArrayOutputStream expiry = new ByteArrayOutputStream();
			expiry.write(EXPIRY_ABSOLUTE_TOKEN);
			writeLongInteger(expiry, mExpiry);
			out.write(EXPIRY);
			writeValueLength(out, expiry.size());
			out.write(expiry.toByteArray(), 0, expiry.size());
		}
		if (mContentLocation != null)
		{
			out.write(CONTENT_LOCATION);
			writeText(out, mContentLocation);
		}
		// Without a content type, no body is written and any parts are dropped.
		if (mContentType != null)
		{
			out.write(CONTENT_TYPE);
			writeContentType(out, mContentType);
			// The body is the part count, then for each part: header length, data length, headers,
			// data.
			writeUintvar(out, mParts.size());
			for (Part part : mParts)
			{
				// The headers are built apart because their length goes before them.
				ByteArrayOutputStream headers = new ByteArrayOutputStream();
				writeContentType(headers, part.mContentType);
				if (part.mName != null)
				{
					headers.write(PART_CONTENT_LOCATION);
					writeText(headers, part.mName);
				}
				if (part.mContentId != null)
				{
					headers.write(PART_CONTENT_ID);
					// A quoted string: a leading quote mark and a closing NUL, with no closing
					// quote.
					headers.write('"');
					writeTextBytes(headers, part.mContentId);
				}
				writeUintvar(out, headers.size());
				// mData must be set; a part with null data cannot be written.
				writeUintvar(out, part.mData.length);
				out.write(headers.toByteArray(), 0, headers.size());
				out.write(part.mData, 0, part.mData.length);
			}
		}
		return out.toByteArray();
	}

	/** A phone number travels as "<number>/TYPE=PLMN"; an e-mail address as it is. */
	private static String withAddressType(String address)
	{
		return (address.contains("@") || address.contains("/TYPE=")) ? address : address + "/TYPE=PLMN";
	}

	static int wellKnownType(String contentType)
	{
		for (int i = 0; i < WELL_KNOWN_TYPES.length; i++)
		{
			// equalsIgnoreCase is false for a null slot, so the gaps never match.
			if (contentType.equalsIgnoreCase(WELL_KNOWN_TYPES[i]))
				return i;
		}
		return -1;
	}

	/** Text is sent with its charset (UTF-8); other types as a well-known number or as their name. */
	private static void writeContentType(ByteArrayOutputStream out, String contentType)
	{
		int known = wellKnownType(contentType);
		// Text always takes the general form with a charset, even when well known. text/plain
		// gives 03 83 81 EA: length 3, type 0x83, charset field, UTF-8 (106 | 0x80).
		if (contentType.startsWith("text/"))
		{
			ByteArrayOutputStream general = new ByteArrayOutputStream();
			if (known >= 0)
				general.write(known | 0x80);
			else
				writeText(general, contentType);
			general.write(CHARSET_PARAMETER);
			general.write(CHARSET_UTF8 | 0x80);
			writeValueLength(out, general.size());
			out.write(general.toByteArray(), 0, general.size());
		}
		else if (known >= 0)
		{
			out.write(known | 0x80);
		}
		else
		{
			writeText(out, contentType);
		}
	}

	/** Plain text when it is ASCII, else marked as UTF-8. */
	private static void writeEncodedString(ByteArrayOutputStream out, String text)
	{
		boolean ascii = true;
		// Any char at 0x80 or above switches the whole value to the UTF-8 form.
		for (int i = 0; i < text.length(); i++)
		{
			if (text.charAt(i) >= 0x80)
				ascii = false;
		}
		if (ascii)
		{
			writeText(out, text);
			return;
		}
		ByteArrayOutputStream value = new ByteArrayOutputStream();
		value.write(CHARSET_UTF8 | 0x80);
		writeText(value, text);
		writeValueLength(out, value.size());
		out.write(value.toByteArray(), 0, value.size());
	}

	/** A text string ends with a NUL; one starting with a byte over 127 is quoted with 127. */
	private static void writeText(ByteArrayOutputStream out, String text)
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		// A leading byte with the high bit set would read as a short integer. The 0x7F quote keeps
		// it text.
		if ((bytes.length > 0) && ((bytes[0] & 0x80) != 0))
			out.write(0x7F);
		out.write(bytes, 0, bytes.length);
		out.write(0);
	}

	/**
	 * No quote byte is added, since the caller writes its own prefix.
	 */
	private static void writeTextBytes(ByteArrayOutputStream out, String text)
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		out.write(bytes, 0, bytes.length);
		out.write(0);
	}

	private static void writeValueLength(ByteArrayOutputStream out, int length)
	{
		// Lengths 0 to 30 fit in one byte. 31 marks a uintvar length that follows: 200 goes out as
		// 1F 81 48.
		if (length < 31)
		{
			out.write(length);
		}
		else
		{
			out.write(31);
			writeUintvar(out, length);
		}
	}

	/** Seven bits a byte, most significant first, the high bit set on all but the last. */
	private static void writeUintvar(ByteArrayOutputStream out, long value)
	{
		int shift = 0;
		// The shift reaches the highest non-zero 7-bit group: 300 goes out as 82 2C, and 0 as a
		// single 00.
		while ((value >> (shift + 7)) != 0)
			shift += 7;
		for (; shift > 0; shift -= 7)
			out.write((int) ((value >> shift) & 0x7F) | 0x80);
		out.write((int) (value & 0x7F));
	}

	/** A length byte, then the value's bytes, most significant first. */
	private static void writeLongInteger(ByteArrayOutputStream out, long value)
	{
		int length = 1;
		// One to eight bytes. The unsigned shift sizes the value by its bits, so 300 goes out as
		// 02 01 2C.
		while ((length < 8) && ((value >>> (8 * length)) != 0))
			length++;
		out.write(length);
		for (int i = length - 1; i >= 0; i--)
			out.write((int) ((value >>> (8 * i)) & 0xFF));
	}
}
