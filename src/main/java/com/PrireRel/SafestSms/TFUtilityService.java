package com.PrireRel.SafestSms;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Registers TFUtilityBroadcastReceiver for its two actions (delete the log file, restart MainActivity). */
public class TFUtilityService extends Service
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		throw new UnsupportedOperationException("issue 8: register TFUtilityBroadcastReceiver for DELETE_LOG_FILE and RESTART_FRANKENSTEIN");
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		throw new UnsupportedOperationException("issue 8: TFUtilityService is started, not bound");
	}
}
