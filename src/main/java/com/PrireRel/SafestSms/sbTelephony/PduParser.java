package com.PrireRel.SafestSms.sbTelephony;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Parses the MMS PDUs the app handles (m-notification-ind, m-retrieve-conf, m-send-conf, and the
 * m-send-req it composes) from their bytes. Headers it does not use are skipped by their encoding.
 */
public class PduParser
{
	private static final String TAG = "PduParser";

	private final byte[] mData;
	private int mPos;

	public PduParser(byte[] pduDataStream)
	{
		mData = pduDataStream;
	}

	/**
	 * The PDU (a NotificationInd for an m-notification-ind), or null when the bytes are not a PDU
	 * starting with its message type.
	 */
	public GenericPdu parse()
	{
		// The first byte must be the message-type header. A PDU needs at least that byte and its
		// value.
		if ((mData == null) || (mData.length < 2) || ((mData[0] & 0xFF) != GenericPdu.MESSAGE_TYPE))
			return null;
		try
		{
			mPos = 1;
			int type = next();
			GenericPdu pdu = (type == GenericPdu.MESSAGE_TYPE_NOTIFICATION_IND) ? new NotificationInd() : new GenericPdu();
			pdu.setMessageType(type);
			while (mPos < mData.length)
			{
				int field = next();
				switch (field)
				{
					case GenericPdu.TRANSACTION_ID:
						pdu.setTransactionId(readText());
						break;
					case GenericPdu.MMS_VERSION:
						// A short integer loses its high bit: 0x92 is stored as 0x12.
						pdu.setMmsVersion(next() & 0x7F);
						break;
					case GenericPdu.MESSAGE_ID:
						pdu.setMessageId(readText());
						break;
					case GenericPdu.RESPONSE_STATUS:
						pdu.setResponseStatus(next());
						break;
					case GenericPdu.DATE:
						pdu.setDate(readLongInteger());
						break;
					case GenericPdu.FROM:
						pdu.setFrom(readFrom());
						break;
					case GenericPdu.TO:
						pdu.addTo(new EncodedStringValue(withoutAddressType(readEncodedString())));
						break;
					case GenericPdu.SUBJECT:
						pdu.setSubject(new EncodedStringValue(readEncodedString()));
						break;
					case GenericPdu.MESSAGE_SIZE:
						pdu.setMessageSize(readLongInteger());
						break;
					case GenericPdu.EXPIRY:
						pdu.setExpiry(readExpiry());
						break;
					case GenericPdu.CONTENT_LOCATION:
						pdu.setContentLocation(readText());
						break;
					case GenericPdu.CONTENT_TYPE:
						// Content-Type is the last header and the body follows it, so parsing ends
						// here for both multipart and single bodies.
						pdu.setContentType(readContentType());
						if (pdu.getContentType().startsWith("application/vnd.wap.multipart."))
							readParts(pdu);
						return pdu;
					default:
						if (field < 0x80)
						{
							// An application header: its name was this text, its value the next
							mPos--;
							readText();
							readText();
						}
						else
						{
							skipValue();
						}
						break;
				}
			}
			return pdu;
		}
		catch (RuntimeException e)
		{
			Log.e(TAG, "Cannot parse the PDU", e);
			return null;
		}
	}

	private int next()
	{
		if (mPos >= mData.length)
			throw new IllegalArgumentException("The PDU ends early");
		return mData[mPos++] & 0xFF;
	}

	private int peek()
	{
		if (mPos >= mData.length)
			throw new IllegalArgumentException("The PDU ends early");
		return mData[mPos] & 0xFF;
	}

	/** Skips a header value of unknown meaning by its form: length-prefixed, text or one byte. */
	private void skipValue()
	{
		int first = peek();
		if (first < 31)
		{
			// The value of mPos is taken before next() runs, so this lands past the length byte
			// plus the value. Length 3 at position 10 ends at 14.
			mPos += 1 + next();
		}
		else if (first == 31)
		{
			mPos++;
			mPos += (int) readUintvar();
		}
		else if (first < 128)
		{
			readText();
		}
		else
		{
			mPos++;
		}
	}

	private long readUintvar()
	{
		long value = 0;
		int b;
		do
		{
			b = next();
			value = (value << 7) | (b & 0x7F);
		}
		while ((b & 0x80) != 0);
		return value;
	}

	/**
	 * A first byte under 31 is the length itself. A byte of 31 is followed by a uintvar.
	 */
	private int readValueLength()
	{
		int first = next();
		if (first < 31)
			return first;
		if (first == 31)
			return (int) readUintvar();
		throw new IllegalArgumentException("Not a value length: " + first);
	}

	/**
	 * A length byte, then that many bytes, big-endian: 0x02 0x01 0x00 is 256.
	 */
	private long readLongInteger()
	{
		int length = next();
		if (length > 8)
			throw new IllegalArgumentException("Long integer of " + length + " bytes");
		long value = 0;
		for (int i = 0; i < length; i++)
			value = (value << 8) | next();
		return value;
	}

	/** A short integer (one byte over 127) or a long integer. */
	private long readInteger()
	{
		// 0x83 reads as 3.
		if (peek() >= 0x80)
			return next() & 0x7F;
		return readLongInteger();
	}

	private byte[] readTextBytes()
	{
		// A leading quote byte is not part of the text. The NUL ends the text and is dropped, and
		// input with no NUL before the end throws.
		if ((peek() == 0x7F) || (peek() == '"'))
			mPos++;
		int start = mPos;
		while (next() != 0)
		{
		}
		return Arrays.copyOfRange(mData, start, mPos - 1);
	}

	private String readText()
	{
		return new String(readTextBytes(), StandardCharsets.UTF_8);
	}

	/** Text, or a length, a charset and text. */
	private String readEncodedString()
	{
		if (peek() > 31)
			return readText();
		int end = readValueLength() + mPos;
		long charset = readInteger();
		byte[] text = readTextBytes();
		// Jumping to the end skips anything the length covers after the text.
		mPos = end;
		return decode(text, charset);
	}

	private static String decode(byte[] text, long charset)
	{
		String name;
		// Any charset number other than these two is read as UTF-8.
		if (charset == 4)
			name = "ISO-8859-1";
		else if (charset == 1000)
			name = "UTF-16";
		else
			name = "UTF-8";
		try
		{
			return new String(text, name);
		}
		catch (UnsupportedEncodingException e)
		{
			return new String(text, StandardCharsets.UTF_8);
		}
	}

	private EncodedStringValue readFrom()
	{
		int end = readValueLength() + mPos;
		int token = next();
		// Any token other than address-present makes the insert-address token the From value.
		String address = (token == GenericPdu.ADDRESS_PRESENT_TOKEN) ? withoutAddressType(readEncodedString())
				: GenericPdu.INSERT_ADDRESS_TOKEN;
		// This jumps past anything the length covers after the address.
		mPos = end;
		return new EncodedStringValue(address);
	}

	/** The address without the "/TYPE=PLMN" its encoding adds. */
	private static String withoutAddressType(String address)
	{
		// "123/TYPE=PLMN" gives "123".
		int type = address.indexOf("/TYPE=");
		return (type < 0) ? address : address.substring(0, type);
	}

	/** In seconds since 1970: an absolute date, or now plus a relative one. */
	private long readExpiry()
	{
		int end = readValueLength() + mPos;
		int token = next();
		long value = readLongInteger();
		mPos = end;
		if (token == GenericPdu.EXPIRY_RELATIVE_TOKEN)
			return (System.currentTimeMillis() / 1000) + value;
		return value;
	}

	/** A well-known number, a name, or either in a length-prefixed form with parameters (skipped). */
	private String readContentType()
	{
		int first = peek();
		if (first >= 0x80)
			return wellKnownType(next() & 0x7F);
		if (first > 31)
			return readText();
		int end = readValueLength() + mPos;
		// Parameters after the type are skipped by jumping to the end of the length.
		String type = (peek() >= 0x80) ? wellKnownType(next() & 0x7F) : readText();
		mPos = end;
		return type;
	}

	private static String wellKnownType(int number)
	{
		// A number past the table, or one without an entry, reads as application/octet-stream.
		String type = (number < GenericPdu.WELL_KNOWN_TYPES.length) ? GenericPdu.WELL_KNOWN_TYPES[number] : null;
		return (type == null) ? "application/octet-stream" : type;
	}

	/** The multipart body: a count, then each part's header length, data length, headers and data. */
	private void readParts(GenericPdu pdu)
	{
		long count = readUintvar();
		for (long i = 0; i < count; i++)
		{
			int headersLength = (int) readUintvar();
			int dataLength = (int) readUintvar();
			int headersEnd = mPos + headersLength;
			String contentType = readContentType();
			GenericPdu.Part part = new GenericPdu.Part(contentType, null, null);
			while (mPos < headersEnd)
			{
				int header = next();
				if (header == GenericPdu.PART_CONTENT_LOCATION)
					part.mName = readText();
				else if (header == GenericPdu.PART_CONTENT_ID)
					part.mContentId = readText();
				else if (header < 0x80)
				{
					// An application header starts with the text of its name, so the byte just
					// read is put back.
					mPos--;
					readText();
					readText();
				}
				else
					skipValue();
			}
			// This realigns to the end of the headers, whatever the header loop read.
			mPos = headersEnd;
			// Arrays.copyOfRange pads with zeros past the array's end, so an overlong part is
			// refused here instead of being padded.
			if (headersEnd + dataLength > mData.length)
				throw new IllegalArgumentException("A part runs past the PDU's end");
			part.mData = Arrays.copyOfRange(mData, mPos, mPos + dataLength);
			mPos += dataLength;
			pdu.addPart(part);
		}
	}
}
