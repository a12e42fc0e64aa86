package com.PrireRel.SafestSms.sbTelephony;

import android.content.Context;

/** Keeps the app's one RateController (the pace of outgoing messages), made by init. */
public class RateController
{
	private static RateController sInstance;

	private final Context mContext;

	private RateController(Context context)
	{
		mContext = context;
	}

	public static synchronized void init(Context context)
	{
		if (sInstance == null)
		{
			sInstance = new RateController(context.getApplicationContext());
		}
	}

	public static synchronized RateController getInstance()
	{
		return sInstance;
	}
}
