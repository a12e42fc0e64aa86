package com.PrireRel.SafestSms.PushMessaging;

import android.app.IntentService;
import android.content.Intent;

/** Handles a pushed message intent and completes the wakeful intent. */
public class GroupConversationService extends IntentService
{
	public GroupConversationService()
	{
		super("GroupConversationService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		throw new UnsupportedOperationException("issue 8: handle the pushed intent, then complete the wakeful intent");
	}
}
