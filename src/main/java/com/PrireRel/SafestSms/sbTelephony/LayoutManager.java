package com.PrireRel.SafestSms.sbTelephony;

import android.content.Context;

/** Keeps the app's one LayoutManager (the layout of message content), made by init. */
public class LayoutManager
{
	public static void init(Context context)
	{
		throw new UnsupportedOperationException("issue 4: create the LayoutManager singleton");
	}
}
