package com.PrireRel.SafestSms.sbTelephony;

import android.content.Context;

/** Sends one text to one recipient through SmsManager and handles the promo signature. */
public class SmsSingleRecipientSender
{
	public static String removePromoSignature(Context context, String text)
	{
		throw new UnsupportedOperationException("issue 4: return the text without R.string.promo_signature");
	}
}
