package com.PrireRel.SafestSms.sbTelephony;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Downloads MMS from the MMSC and sends outgoing MMS, then broadcasts TRANSACTION_COMPLETED_ACTION. */
public class TransactionService extends Service
{
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		throw new UnsupportedOperationException("issue 6: download the MMS at the extras' uri (type 1) or post an outgoing MMS to the MMSC, then broadcast TRANSACTION_COMPLETED_ACTION");
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		throw new UnsupportedOperationException("issue 6: TransactionService is started, not bound");
	}
}
