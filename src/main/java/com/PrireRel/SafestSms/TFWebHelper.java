package com.PrireRel.SafestSms;

import android.content.Context;

/** Fetches the ad-pacing profile from the server at most daily and holds the pacing defaults TFAdProfile copies. */
public class TFWebHelper
{
	public static final int NO_AD_PERIOD = 7;
	public static final int BEGIN_TEXTS_PER_AD = 20;
	public static final int END_TEXTS_PER_AD = 10;
	public static final int TEXTS_PER_AD_TRANSITION_TIME = 30;
	public static final int TEXTS_BEFORE_FIRST_AD = 5;
	public static final int BEGIN_AD_INTERVAL = 120;
	public static final int END_AD_INTERVAL = 60;
	public static final int AD_INTERVAL_TRANSITION_TIME = 30;
	public static final int FIRST_WINDOW_START = 7;
	public static final int SECOND_WINDOW_START = 14;
	public static final int THIRD_WINDOW_START = 21;
	public static final int FOURTH_WINDOW_START = 28;

	public static boolean isItTimeToTalkToTheServer(Context context)
	{
		throw new UnsupportedOperationException("issue 8: tell whether a day has passed since the last profile fetch, remembered in preferences");
	}

	public static void getGlobalAdProfile(Context context, boolean force)
	{
		throw new UnsupportedOperationException("issue 8: fetch the ad profile from the URL in a preference and store it with TFAdProfile.GlobalAdProfile.put*");
	}
}
