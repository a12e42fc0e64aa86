package com.PrireRel.SafestSms;

import android.content.Context;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.PrireRel.SafestSms.Security.EncryptionKey;

/** Loads a stored MMS image into a bubble off the UI thread, decrypting it when marked. */
public class LoadImageFromMmsStoreThread extends Thread
{
	public LoadImageFromMmsStoreThread(Context context, ImageView imageView, String mediaId, ProgressBar progressBar,
			EncryptionKey key)
	{
		throw new UnsupportedOperationException("issue 6: keep the image view, MMS part id, progress bar and key to load with");
	}

	@Override
	public void run()
	{
		throw new UnsupportedOperationException("issue 6: load the MMS image (decrypted with CipherUtils.decryptImage when marked), cache it in MmsDataManager.mBitmapCache and show it");
	}
}
