package com.PrireRel.SafestSms.sbTelephony;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ProgressBar;

/** Loads a picked image into the MMS preview off the UI thread. */
public class LoadImageThread extends Thread
{
	public LoadImageThread(Context context, ImageView imageView, Uri imageUri, ProgressBar progressBar)
	{
		throw new UnsupportedOperationException("issue 6: keep the image view, image uri and progress bar to load into");
	}

	@Override
	public void run()
	{
		throw new UnsupportedOperationException("issue 6: decode the picked image and show it in the image view");
	}
}
