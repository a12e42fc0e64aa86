package com.PrireRel.SafestSms.sbTelephony;

/** An m-notification-ind PDU: transaction id, from, subject, message size, expiry and content location of an MMS to download. */
public class NotificationInd extends GenericPdu
{
	public NotificationInd()
	{
		// Set here too, so a NotificationInd built directly reports its type before any parsing.
		setMessageType(MESSAGE_TYPE_NOTIFICATION_IND);
	}
}
