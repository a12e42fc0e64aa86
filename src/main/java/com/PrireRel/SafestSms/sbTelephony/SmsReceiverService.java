package com.PrireRel.SafestSms.sbTelephony;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Handles a received SMS: blacklist, frames, key exchange, then stores and notifies a message. */
public class SmsReceiverService extends Service
{
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		throw new UnsupportedOperationException("issue 5: drop blacklisted senders, join frames, run the key exchange and store and notify what is left as a message");
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		throw new UnsupportedOperationException("issue 5: SmsReceiverService is started, not bound");
	}
}
