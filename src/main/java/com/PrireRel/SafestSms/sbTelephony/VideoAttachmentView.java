package com.PrireRel.SafestSms.sbTelephony;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

/** Makes the preview frame of a video attachment. */
public class VideoAttachmentView
{
	private static final String TAG = "VideoAttachmentView";

	/** A frame of the video at uri (the one the retriever picks as representative), or null. */
	public static Bitmap createVideoThumbnail(Context context, Uri uri)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(context, uri);
			// Time -1 lets the retriever choose the frame instead of one at a set time.
			return retriever.getFrameAtTime(-1);
		}
		catch (RuntimeException e)
		{
			Log.e(TAG, "No frame from " + uri, e);
			return null;
		}
		finally
		{
			try
			{
				// Released on success and on error alike. Its own exception is swallowed so it
				// cannot replace the frame or the null.
				retriever.release();
			}
			catch (Exception e)
			{
				// nothing more to free
			}
		}
	}
}
