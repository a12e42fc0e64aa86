package com.PrireRel.SafestSms.sbTelephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.PrireRel.SafestSms.ProcessMessagesService;
import com.PrireRel.SafestSms.Security.CipherUtils;
import com.PrireRel.SafestSms.TFLogger;

/**
 * Receives SMS_DELIVER, WAP_PUSH_DELIVER and KEY_RECEIVED_ACTION and hands them on: an SMS to
 * SmsReceiverService, the data of a WAP push to ProcessMessagesService, and a pushed key (extras
 * address and key_value) straight to the key store.
 */
public class SmsReceiver extends BroadcastReceiver
{
	private static final String DEBUG_TAG = SmsReceiver.class.getSimpleName();

	public static final String SMS_DELIVER_ACTION = "android.provider.Telephony.SMS_DELIVER";
	public static final String WAP_PUSH_DELIVER_ACTION = "android.provider.Telephony.WAP_PUSH_DELIVER";
	public static final String KEY_RECEIVED_ACTION = "android.provider.Telephony.KEY_RECEIVED_ACTION";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent == null ? null : intent.getAction();
		try
		{
			if (SMS_DELIVER_ACTION.equals(action))
			{
				// The copy keeps the action and every extra of the broadcast, so the service can
				// read the SMS PDUs from it.
				Intent service = new Intent(intent);
				service.setClass(context, SmsReceiverService.class);
				context.startService(service);
			}
			else if (WAP_PUSH_DELIVER_ACTION.equals(action))
			{
				Intent service = new Intent(context, ProcessMessagesService.class);
				service.setAction(ProcessMessagesService.RECEIVER_ACTION_MMS);
				// Only the raw bytes of the WAP push are passed on.
				service.putExtra("data", intent.getByteArrayExtra("data"));
				context.startService(service);
			}
			else if (KEY_RECEIVED_ACTION.equals(action))
			{
				CipherUtils.saveKey(context, intent.getStringExtra("key_value"), intent.getStringExtra("address"));
			}
		}
		catch (Exception e)
		{
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}
}
