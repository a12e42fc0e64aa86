package com.PrireRel.SafestSms;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

/**
 * Registers TFUtilityBroadcastReceiver for its two actions (delete the log file, restart MainActivity)
 * for as long as the service lives. The actions come from outside the app (e.g. a broadcast sent from
 * a shell), so the receiver is exported.
 */
public class TFUtilityService extends Service
{
	private TFUtilityBroadcastReceiver mReceiver;

	@Override
	public void onCreate()
	{
		super.onCreate();
		mReceiver = new TFUtilityBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(TFUtilityBroadcastReceiver.DELETE_LOG_FILE);
		filter.addAction(TFUtilityBroadcastReceiver.RESTART_FRANKENSTEIN);
		// From API 33 the export flag can be given. Apps targeting API 34 or higher must give it,
		// or registration throws.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
		}
		else
		{
			registerReceiver(mReceiver, filter);
		}
	}

	@Override
	public void onDestroy()
	{
		// This pairs with the registration in onCreate. Without it the receiver would outlive the
		// service.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// The service is only started, never bound.
		return null;
	}
}
