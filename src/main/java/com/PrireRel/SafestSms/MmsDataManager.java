package com.PrireRel.SafestSms;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.util.LruCache;

import com.PrireRel.SafestSms.sbTelephony.WorkingMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads stored MMS data (sender, text, image) and caches MMS images by message id. */
public class MmsDataManager
{
	private static final String TAG = "MmsDataManager";

	private static final int MAX_CACHED_BITMAPS = 32;

	/** The addr type of an MMS's sender. */
	private static final int ADDRESS_TYPE_FROM = 137;

	/**
	 * sizeOf is not overridden, so the cache counts entries: at most 32 bitmaps, whatever their
	 * size. It is shared with the loader threads.
	 */
	public static LruCache<String, Bitmap> mBitmapCache = new LruCache<String, Bitmap>(MAX_CACHED_BITMAPS);

	/** The MMS's sender: an address, or "insert-address-token" for one this phone sent; null when unknown. */
	public static String getAddressNumber(ContentResolver cr, Long msgId)
	{
		// Only the first address of the sender type is returned.
		Cursor c = cr.query(Uri.parse("content://mms/" + msgId + "/addr"), new String[] { "address" }, "type=?",
				new String[] { String.valueOf(ADDRESS_TYPE_FROM) }, null);
		if (c == null)
			return null;
		try
		{
			return c.moveToFirst() ? c.getString(0) : null;
		}
		finally
		{
			c.close();
		}
	}

	/** The text of the MMS msgId (its text/plain parts, kept in the row or in a file), or null when it has none. */
	public static String getMmsText(ContentResolver cr, String msgId)
	{
		Cursor c = cr.query(Uri.parse("content://mms/part"), new String[] { "_id", "_data", "text" }, "mid=? AND ct=?",
				new String[] { msgId, "text/plain" }, "seq");
		if (c == null)
			return null;
		StringBuilder text = null;
		try
		{
			while (c.moveToNext())
			{
				String part = c.getString(2);
				// A part with _data keeps its text in a file, which takes the place of the text
				// column.
				if (c.getString(1) != null)
					part = readText(cr, Uri.parse("content://mms/part/" + c.getLong(0)));
				// An unreadable part is skipped. The rest are joined in seq order with no
				// separator.
				if (part == null)
					continue;
				if (text == null)
					text = new StringBuilder(part);
				else
					text.append(part);
			}
		}
		finally
		{
			c.close();
		}
		return (text == null) ? null : text.toString();
	}

	private static String readText(ContentResolver cr, Uri partUri)
	{
		try
		{
			InputStream in = cr.openInputStream(partUri);
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int length; (length = in.read(buffer)) != -1;)
					bytes.write(buffer, 0, length);
				return bytes.toString("UTF-8");
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			Log.e(TAG, "Cannot read the text part " + partUri, e);
			return null;
		}
	}

	/**
	 * Opens the MMS's picture (partType 1) or video (2) in a viewer: ACTION_VIEW on its part,
	 * content://mms/part/<id>, with read permission granted.
	 */
	public static void showMmsImage(Context context, String msgId, int partType)
	{
		// Any partType other than VIDEO opens the first image part.
		String like = (partType == WorkingMessage.VIDEO) ? "video/%" : "image/%";
		Cursor c = context.getContentResolver().query(Uri.parse("content://mms/part"), new String[] { "_id", "ct" },
				"mid=? AND ct LIKE ?", new String[] { msgId, like }, "seq");
		if (c == null)
			return;
		Intent intent;
		try
		{
			if (!c.moveToFirst())
				return;
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("content://mms/part/" + c.getLong(0)), c.getString(1));
		}
		finally
		{
			c.close();
		}
		// The viewer can read the part only through this grant.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// Starting an activity from a context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			// With no viewer installed, nothing is shown and the failure is only logged.
			Log.e(TAG, "No viewer for " + intent.getType(), e);
		}
	}
}
