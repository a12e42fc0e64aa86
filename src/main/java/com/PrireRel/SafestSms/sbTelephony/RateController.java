package com.PrireRel.SafestSms.sbTelephony;

import android.content.Context;

/** Keeps the app's one RateController (the pace of outgoing messages), made by init. */
public class RateController
{
	private static RateController sInstance;

	public static synchronized void init(Context context)
	{
		// Later calls keep the first instance.
		if (sInstance == null)
		{
			sInstance = new RateController();
		}
	}
}
