package com.PrireRel.SafestSms.sbTelephony;

import android.content.Context;

/**
 * The drafts' singleton. The drafts themselves live in preferences under "<threadId> draftSms" and
 * "<threadId> draftMms" ("compose" for a new message), as ConversationFragment writes them, so
 * nothing is loaded here.
 */
public class DraftCache
{
	private static DraftCache mInstance;

	private DraftCache()
	{
	}

	/**
	 * Synchronized, so two first calls make only one instance. The context is not kept.
	 */
	public static synchronized void init(Context context)
	{
		if (mInstance == null)
		{
			mInstance = new DraftCache();
		}
	}
}
