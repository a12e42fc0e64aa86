package com.PrireRel.SafestSms.sbTelephony;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One event of the app's log file: making it appends a line (time, tag, event, text) to
 * fileNameAndPath under external storage. A file that cannot be written is only reported to the
 * Android log.
 */
public class LogObject
{
	/** The log file, relative to Environment.getExternalStorageDirectory() */
	public static String fileNameAndPath = "SafestSms.log";

	private static final String TAG = "LogObject";

	public LogObject(String tag, String event, String text)
	{
		// The time is taken before the lock, so lines from different threads can land out of time
		// order.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
		File file = new File(Environment.getExternalStorageDirectory(), fileNameAndPath);
		// The class lock keeps lines written by this process from interleaving.
		synchronized (LogObject.class)
		{
			FileWriter writer = null;
			try
			{
				// Opened in append mode and closed after every line, so each event reaches the
				// file on its own.
				writer = new FileWriter(file, true);
				writer.write(time + "\t" + tag + "\t" + event + "\t" + text + "\n");
			}
			catch (IOException e)
			{
				// The caller is never told of a failed write.
				Log.w(TAG, "Cannot write the log file " + file, e);
			}
			finally
			{
				if (writer != null)
				{
					try
					{
						writer.close();
					}
					catch (IOException e)
					{
						Log.w(TAG, "Cannot close the log file " + file, e);
					}
				}
			}
		}
	}
}
