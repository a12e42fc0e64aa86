package com.PrireRel.SafestSms.sbTelephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives SMS_DELIVER, WAP_PUSH_DELIVER and KEY_RECEIVED_ACTION and hands them on. */
public class SmsReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		throw new UnsupportedOperationException("issue 5: hand SMS to SmsReceiverService, WAP push data to ProcessMessagesService and save a pushed key");
	}
}
