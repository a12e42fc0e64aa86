package com.PrireRel.SafestSms.PushMessaging;

import android.content.Context;

/** Registers this phone's push endpoint (PushMessages.init) off the UI thread. */
public class GroupConversation
{
	public GroupConversation(Context context, String name, String token)
	{
		throw new UnsupportedOperationException("issue 8: register the push endpoint for name and token through PushMessages.init off the UI thread");
	}
}
