package com.PrireRel.SafestSms;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/** Reads stored MMS data (sender, text, image) and caches MMS images by message id. */
public class MmsDataManager
{
	private static final int MAX_CACHED_BITMAPS = 32;

	public static LruCache<String, Bitmap> mBitmapCache = new LruCache<String, Bitmap>(MAX_CACHED_BITMAPS);

	public static String getAddressNumber(ContentResolver cr, Long msgId)
	{
		throw new UnsupportedOperationException("issue 6: return the MMS's sender, or insert-address-token for a sent one");
	}

	public static String getMmsText(ContentResolver cr, String partId)
	{
		throw new UnsupportedOperationException("issue 6: read the text of the MMS part");
	}

	public static void showMmsImage(Context context, String msgId, int partType)
	{
		throw new UnsupportedOperationException("issue 6: open the MMS's image part in a viewer");
	}
}
