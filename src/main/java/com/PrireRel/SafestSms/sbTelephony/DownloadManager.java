package com.PrireRel.SafestSms.sbTelephony;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/** Keeps the download state of received MMS messages. */
public class DownloadManager
{
	public static final int STATE_UNSTARTED = 128;
	public static final int STATE_DOWNLOADING = 129;
	public static final int STATE_TRANSIENT_FAILURE = 130;
	public static final int STATE_PERMANENT_FAILURE = 135;
	/** Downloaded: the bubble shows the message's parts. */
	public static final int STATE_DONE = 0;

	/**
	 * Made once by init. Later calls keep the first instance, whatever context they pass.
	 */
	private static DownloadManager sInstance;

	private final Context mContext;

	private DownloadManager(Context context)
	{
		// The application context, so the singleton never holds an activity.
		mContext = context.getApplicationContext();
	}

	public static void init(Context context)
	{
		if (sInstance == null)
			sInstance = new DownloadManager(context);
	}

	public static DownloadManager getInstance()
	{
		// Use before init fails at once rather than making an instance without a context.
		if (sInstance == null)
			throw new IllegalStateException("DownloadManager.init was not called");
		return sInstance;
	}

	/** Makes the instance. The roaming state is not followed: nothing reads it. */
	public static void registerRoamingStateListener(Context context)
	{
		init(context);
	}

	/** Nothing was registered to undo. */
	public static void unregisterRoamingStateListener(Context context)
	{
	}

	/** The MMS's download state (its st column): 128 unstarted, 129 downloading, 130 transient failure, 135 permanent failure; 0 done. */
	public int getState(Uri uri)
	{
		Cursor c = SqliteWrapper.query(mContext, mContext.getContentResolver(), uri, new String[] { "st" }, null, null, null);
		// A null cursor and a missing row both read as STATE_UNSTARTED.
		if (c == null)
			return STATE_UNSTARTED;
		try
		{
			return c.moveToFirst() ? c.getInt(0) : STATE_UNSTARTED;
		}
		finally
		{
			c.close();
		}
	}

	/** Stores the MMS's download state (its st column). */
	public void markState(Uri uri, int state)
	{
		ContentValues values = new ContentValues();
		values.put("st", state);
		// The count of updated rows is not looked at, so a uri that matches no row changes
		// nothing.
		mContext.getContentResolver().update(uri, values, null, null);
	}
}
