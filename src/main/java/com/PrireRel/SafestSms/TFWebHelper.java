package com.PrireRel.SafestSms;

import android.content.Context;

import com.PrireRel.SafestSms.sbTelephony.PersistentSharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the ad-pacing profile from the server at most daily and holds the pacing defaults TFAdProfile
 * copies. The profile's address is the preference AD_PROFILE_URL (with none set nothing is fetched);
 * it is a JSON object whose adFirstWindowStart, adSecondWindowStart, adThirdWindowStart and
 * adFinalWindowStart give the window starts in days (a missing one takes the default below).
 */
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
	/**
	 * These are window starts in days, used when the profile lacks the matching key.
	 */
	public static final int FIRST_WINDOW_START = 7;
	public static final int SECOND_WINDOW_START = 14;
	public static final int THIRD_WINDOW_START = 21;
	public static final int FOURTH_WINDOW_START = 28;

	/** Preference: the address of the ad-pacing profile. */
	public static final String AD_PROFILE_URL = "ad_profile_url";
	/** Preference: when the app last asked the server for the profile (ms). */
	public static final String LAST_SERVER_CONTACT_MS = "last_server_contact_ms";

	private static final String DEBUG_TAG = TFWebHelper.class.getSimpleName();
	/**
	 * 86,400,000 ms.
	 */
	private static final long ONE_DAY_MS = 24L * 60 * 60 * 1000;
	private static final int TIMEOUT_MS = 15 * 1000;

	/** True when a profile address is set and the server was not asked in the last day. */
	public static boolean isItTimeToTalkToTheServer(Context context)
	{
		PersistentSharedPreferences prefs = PersistentSharedPreferences.getInstance(context);
		String url = prefs.getString(AD_PROFILE_URL);
		if (url == null || url.trim().length() == 0)
		{
			return false;
		}
		long last = prefs.getLong(LAST_SERVER_CONTACT_MS);
		long now = System.currentTimeMillis();
		// -1 is taken as never asked. now < last means the clock moved back, and the server is
		// asked rather than waiting.
		return (last == -1) || (now - last >= ONE_DAY_MS) || (now < last);
	}

	/**
	 * Fetches the profile and stores its window starts with TFAdProfile.GlobalAdProfile.put*; unless
	 * forced, only when isItTimeToTalkToTheServer. The time of asking is remembered whatever the answer,
	 * so a failing server is asked again the next day.
	 */
	public static void getGlobalAdProfile(Context context, boolean force)
	{
		if (!force && !isItTimeToTalkToTheServer(context))
		{
			return;
		}
		PersistentSharedPreferences prefs = PersistentSharedPreferences.getInstance(context);
		String url = prefs.getString(AD_PROFILE_URL);
		if (url == null || url.trim().length() == 0)
		{
			return;
		}
		// The time is stored before the request, so a timeout or failure mid-fetch still counts as
		// asked.
		prefs.putLong(LAST_SERVER_CONTACT_MS, System.currentTimeMillis());
		try
		{
			// A reply that is not a JSON object throws here, before any put, so nothing is stored.
			// optInt falls back to the default for a missing key or a non-numeric value.
			JSONObject profile = new JSONObject(fetch(url.trim()));
			TFAdProfile.GlobalAdProfile.putFirstWindowStart(prefs,
					profile.optInt(TFAdProfile.GlobalAdProfile.ADS_FIRST_WINDOW_START, FIRST_WINDOW_START));
			TFAdProfile.GlobalAdProfile.putSecondWindowStart(prefs,
					profile.optInt(TFAdProfile.GlobalAdProfile.ADS_SECOND_WINDOW_START, SECOND_WINDOW_START));
			TFAdProfile.GlobalAdProfile.putThirdWindowStart(prefs,
					profile.optInt(TFAdProfile.GlobalAdProfile.ADS_THIRD_WINDOW_START, THIRD_WINDOW_START));
			TFAdProfile.GlobalAdProfile.putFinalWindowStart(prefs,
					profile.optInt(TFAdProfile.GlobalAdProfile.ADS_FINAL_WINDOW_START, FOURTH_WINDOW_START));
		}
		catch (IOException e)
		{
			TFLogger.logEvent(DEBUG_TAG, e);
		}
		catch (JSONException e)
		{
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}

	private static String fetch(String address) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		try
		{
			// Timeouts must be set before getResponseCode, which connects. Callers must be off the
			// main thread, where Android throws NetworkOnMainThreadException for network use.
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			int status = connection.getResponseCode();
			// Any status other than 200 is treated as a failure and logged by the caller.
			if (status != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("ad profile: HTTP " + status + " from " + address);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
			{
				bytes.write(buffer, 0, n);
			}
			in.close();
			return new String(bytes.toByteArray(), "UTF-8");
		}
		finally
		{
			connection.disconnect();
		}
	}
}
