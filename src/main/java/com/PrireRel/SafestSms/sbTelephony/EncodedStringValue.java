package com.PrireRel.SafestSms.sbTelephony;

/** An encoded string header value of an MMS PDU, such as its sender address or its subject. */
public class EncodedStringValue
{
	/**
	 * Kept as a Java string. The charset is chosen only when GenericPdu writes it.
	 */
	private final String mText;

	public EncodedStringValue(String text)
	{
		mText = text;
	}

	public String getString()
	{
		return mText;
	}

	@Override
	public String toString()
	{
		return mText;
	}
}
