package com.PrireRel.SafestSms.sbTelephony;

import android.content.Context;

/** Keeps the app's one LayoutManager (the layout of message content), made by init. */
public class LayoutManager
{
	private static LayoutManager sInstance;

	private final Context mContext;

	private LayoutManager(Context context)
	{
		mContext = context;
	}

	public static synchronized void init(Context context)
	{
		if (sInstance == null)
		{
			sInstance = new LayoutManager(context.getApplicationContext());
		}
	}

	public static synchronized LayoutManager getInstance()
	{
		return sInstance;
	}
}
