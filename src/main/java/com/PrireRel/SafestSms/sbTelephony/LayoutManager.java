package com.PrireRel.SafestSms.sbTelephony;

import android.content.Context;

/** Keeps the app's one LayoutManager (the layout of message content), made by init. */
public class LayoutManager
{
	private static LayoutManager sInstance;

	/**
	 * Synchronized, so two first calls make only one instance. The context is not used.
	 */
	public static synchronized void init(Context context)
	{
		if (sInstance == null)
		{
			sInstance = new LayoutManager();
		}
	}
}
