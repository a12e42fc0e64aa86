package com.PrireRel.SafestSms.sbTelephony;

/** Parses the MMS PDUs the app handles (m-notification-ind, m-retrieve-conf, m-send-conf) from their bytes. */
public class PduParser
{
	public PduParser(byte[] pduDataStream)
	{
		throw new UnsupportedOperationException("issue 6: keep the PDU bytes to parse");
	}

	public GenericPdu parse()
	{
		throw new UnsupportedOperationException("issue 6: parse the PDU's headers and multipart body into a GenericPdu");
	}
}
