package com.PrireRel.SafestSms.sbTelephony;

/** The headers every MMS PDU has (message type, sender), as PduParser returns them. */
public class GenericPdu
{
	public int getMessageType()
	{
		throw new UnsupportedOperationException("issue 6: return the X-Mms-Message-Type header (130 for m-notification-ind)");
	}

	public EncodedStringValue getFrom()
	{
		throw new UnsupportedOperationException("issue 6: return the From header");
	}
}
