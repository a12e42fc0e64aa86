package com.PrireRel.SafestSms.sbTelephony;

/** An encoded string header value of an MMS PDU, such as its sender address. */
public class EncodedStringValue
{
	public String getString()
	{
		throw new UnsupportedOperationException("issue 6: decode the header value to a String");
	}
}
