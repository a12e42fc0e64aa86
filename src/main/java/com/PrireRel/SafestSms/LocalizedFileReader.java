package com.PrireRel.SafestSms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import android.content.Context;
import android.util.Log;

/** Reads a text asset such as assets/EULAText. */
public class LocalizedFileReader
{
	private static final String TAG = LocalizedFileReader.class.getName();

	/** The asset's text, or an empty text when it cannot be read. */
	public static CharSequence LoadLocalizedFile(String fileName, Context context)
	{
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		try
		{
			InputStream is = context.getAssets().open(fileName);
			try
			{
				byte[] buffer = new byte[4096];
				int read;
				while ((read = is.read(buffer)) != -1)
					text.write(buffer, 0, read);
			}
			finally
			{
				is.close();
			}
		}
		catch (IOException e)
		{
			Log.e(TAG, "Cannot read asset " + fileName, e);
		}
		// After a failed read, this returns whatever was read so far, possibly nothing. The bytes
		// are decoded as UTF-8 all at once, so a character split between buffer reads stays whole.
		return new String(text.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
	}
}
