package com.PrireRel.SafestSms.sbTelephony;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

/** Makes the preview frame of a video attachment. */
public class VideoAttachmentView
{
	public static Bitmap createVideoThumbnail(Context context, Uri uri)
	{
		throw new UnsupportedOperationException("issue 6: return a frame of the video at uri as its thumbnail");
	}
}
