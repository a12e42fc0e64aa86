package com.PrireRel.SafestSms.sbTelephony;

import android.content.Context;

/** Keeps the app's one RateController (the pace of outgoing messages), made by init. */
public class RateController
{
	public static void init(Context context)
	{
		throw new UnsupportedOperationException("issue 4: create the RateController singleton");
	}
}
