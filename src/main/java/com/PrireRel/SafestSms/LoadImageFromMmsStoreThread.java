package com.PrireRel.SafestSms;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.PrireRel.SafestSms.Security.CipherUtils;
import com.PrireRel.SafestSms.Security.EncryptionKey;
import com.PrireRel.SafestSms.sbTelephony.TransactionService;
import com.PrireRel.SafestSms.sbTelephony.VideoAttachmentView;

import java.io.IOException;

/**
 * Loads the picture of a stored MMS (its first image part, or a frame of its video) into a bubble
 * off the UI thread. An image marked as encrypted (CipherUtils.decryptImage knows the mark) is
 * decrypted with the conversation's key. The result is kept in MmsDataManager.mBitmapCache under
 * the message id.
 */
public class LoadImageFromMmsStoreThread extends Thread
{
	private static final String TAG = "LoadImageFromMmsStore";

	/** A bubble's picture is decoded no smaller than this on both sides, when the image is that large. */
	static final int BUBBLE_SIZE = 320;

	private final Context mContext;
	private final ImageView mImageView;
	private final String mMediaId;
	private final ProgressBar mProgressBar;
	private final EncryptionKey mKey;

	/** mediaId: the id of the MMS whose picture to show. */
	public LoadImageFromMmsStoreThread(Context context, ImageView imageView, String mediaId, ProgressBar progressBar,
			EncryptionKey key)
	{
		// The application context keeps this thread from holding on to an activity.
		mContext = context.getApplicationContext();
		mImageView = imageView;
		mMediaId = mediaId;
		mProgressBar = progressBar;
		mKey = key;
	}

	@Override
	public void run()
	{
		// Only a successful load is cached, so a missing picture or a failed read is tried again
		// on the next request.
		Bitmap bitmap = MmsDataManager.mBitmapCache.get(mMediaId);
		if (bitmap == null)
		{
			try
			{
				bitmap = load();
			}
			catch (IOException e)
			{
				Log.e(TAG, "Cannot read the picture of MMS " + mMediaId, e);
			}
			if (bitmap != null)
				MmsDataManager.mBitmapCache.put(mMediaId, bitmap);
		}
		final Bitmap shown = bitmap;
		// Views may only be touched on the UI thread. A null bitmap still clears the image and
		// hides the progress bar.
		mImageView.post(new Runnable()
		{
			public void run()
			{
				mImageView.setImageBitmap(shown);
				if (mProgressBar != null)
					mProgressBar.setVisibility(View.GONE);
			}
		});
	}

	private Bitmap load() throws IOException
	{
		ContentResolver resolver = mContext.getContentResolver();
		Cursor c = resolver.query(Uri.parse("content://mms/part"), new String[] { "_id", "ct" },
				"mid=? AND (ct LIKE 'image/%' OR ct LIKE 'video/%')", new String[] { mMediaId }, "seq");
		if (c == null)
			return null;
		Uri partUri;
		String contentType;
		try
		{
			if (!c.moveToFirst())
				return null;
			partUri = Uri.parse("content://mms/part/" + c.getLong(0));
			contentType = c.getString(1);
		}
		finally
		{
			c.close();
		}
		if (contentType.startsWith("video/"))
			return VideoAttachmentView.createVideoThumbnail(mContext, partUri);

		byte[] data = TransactionService.read(resolver.openInputStream(partUri));
		Bitmap decrypted = null;
		try
		{
			// An image without the mark, or one this key cannot decrypt, falls through to a plain
			// decode.
			decrypted = CipherUtils.getInstance(mContext).decryptImage(data, mKey);
		}
		catch (Exception e)
		{
			// not marked, or not decryptable with this key: shown as stored
		}
		if (decrypted != null)
			return decrypted;

		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size and allocates no pixels. Data that is not an image
		// leaves the size at -1, so sampleSize stays 1.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int sampleSize = 1;
		// The sample size doubles while both halved sides stay at least BUBBLE_SIZE. For 1600x1200
		// it stops at 2 (next would be 400x300), so 800x600 is decoded.
		while ((options.outWidth / (sampleSize * 2) >= BUBBLE_SIZE) && (options.outHeight / (sampleSize * 2) >= BUBBLE_SIZE))
			sampleSize *= 2;
		// New options are used so that inJustDecodeBounds is false again.
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
