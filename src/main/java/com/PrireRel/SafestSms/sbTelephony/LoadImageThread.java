package com.PrireRel.SafestSms.sbTelephony;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;

/** Loads a picked image into the MMS preview off the UI thread. */
public class LoadImageThread extends Thread
{
	private static final String TAG = "LoadImageThread";

	/** The preview is decoded no smaller than this on both sides, when the image is that large. */
	static final int PREVIEW_SIZE = 320;

	private final Context mContext;
	private final ImageView mImageView;
	private final Uri mImageUri;
	private final ProgressBar mProgressBar;

	public LoadImageThread(Context context, ImageView imageView, Uri imageUri, ProgressBar progressBar)
	{
		// The application context, so the thread outlives no activity through it.
		mContext = context.getApplicationContext();
		mImageView = imageView;
		mImageUri = imageUri;
		mProgressBar = progressBar;
	}

	@Override
	public void run()
	{
		Bitmap bitmap = null;
		try
		{
			bitmap = decode(mContext, mImageUri, PREVIEW_SIZE);
		}
		catch (IOException e)
		{
			// After a read failure the bitmap stays null. The view is still cleared and the
			// progress bar hidden.
			Log.e(TAG, "Cannot read the image " + mImageUri, e);
		}
		final Bitmap shown = bitmap;
		// The views are touched only on the UI thread, through post.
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

	/** The image at uri, halved while both sides stay at least size, so a large photo is not read whole. */
	static Bitmap decode(Context context, Uri uri, int size) throws IOException
	{
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// The first pass reads only the image's size and decodes no pixels.
		bounds.inJustDecodeBounds = true;
		InputStream in = context.getContentResolver().openInputStream(uri);
		try
		{
			BitmapFactory.decodeStream(in, null, bounds);
		}
		finally
		{
			in.close();
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// A 4000x3000 image with size 320 stops at inSampleSize 8, giving 500x375, since 16 would
		// make 250x187. An image smaller than size keeps 1.
		while ((bounds.outWidth / (options.inSampleSize * 2) >= size) && (bounds.outHeight / (options.inSampleSize * 2) >= size))
			options.inSampleSize *= 2;
		in = context.getContentResolver().openInputStream(uri);
		try
		{
			return BitmapFactory.decodeStream(in, null, options);
		}
		finally
		{
			in.close();
		}
	}
}
