package com.PrireRel.SafestSms.PushMessaging;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.PrireRel.SafestSms.TFLogger;

/**
 * Handles a pushed message intent that InboundPushBroadcastReceiver started it with (the message is its
 * extra "default"; the receiver itself passes it on or shows it): logs it, then completes the wakeful
 * intent so the wake lock the receiver took is released.
 */
public class GroupConversationService extends IntentService
{
	private static final String DEBUG_TAG = GroupConversationService.class.getSimpleName();

	public GroupConversationService()
	{
		// The name is used for the service's worker thread.
		super("GroupConversationService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		try
		{
			if (intent != null)
			{
				TFLogger.logEvent(DEBUG_TAG, "push " + intent.getAction() + ": " + intent.getStringExtra("default"));
			}
		}
		finally
		{
			// This runs in finally, so the wake lock is released even when logging throws.
			WakefulBroadcastReceiver.completeWakefulIntent(intent);
		}
	}
}
