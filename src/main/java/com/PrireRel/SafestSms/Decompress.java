package com.PrireRel.SafestSms;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Unzips a backup zip into a folder (the inverse of BackupMessagesUI's zip). */
public class Decompress
{
	private static final String DEBUG_TAG = Decompress.class.getName();

	private String mZipFile;
	private File mTargetFolder;

	public Decompress(String zipFile, String targetFolder)
	{
		mZipFile = zipFile;
		mTargetFolder = new File(targetFolder);
	}

	/**
	 * Writes every file entry of the zip into the folder, replacing files of the same name. An
	 * entry whose path would lead out of the folder (a name holding "../") is skipped; a zip that
	 * cannot be read is logged and leaves what was unzipped so far.
	 */
	public void unzip()
	{
		try
		{
			mTargetFolder.mkdirs();
			// The trailing separator stops a sibling folder whose name only begins the same, such
			// as "out2" next to "out", from passing the prefix test below.
			String base = mTargetFolder.getCanonicalPath() + File.separator;
			InputStream fileIn = new FileInputStream(mZipFile);
			ZipInputStream zipIn = new ZipInputStream(fileIn);
			try
			{
				byte[] buffer = new byte[4096];
				ZipEntry entry;
				while ((entry = zipIn.getNextEntry()) != null)
				{
					File target = new File(mTargetFolder, entry.getName());
					// The canonical path resolves "." and ".." segments, so an entry named "../x"
					// or "a/../../x" ends up outside base and is skipped.
					if (!target.getCanonicalPath().startsWith(base))
					{
						TFLogger.logEvent(DEBUG_TAG, "skipping zip entry outside the folder: " + entry.getName());
						continue;
					}
					if (entry.isDirectory())
					{
						target.mkdirs();
						continue;
					}
					// A file entry may come before its folder's entry, or with none at all, so its
					// parent folders are made here.
					target.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(target);
					try
					{
						for (int len; (len = zipIn.read(buffer)) != -1;)
							out.write(buffer, 0, len);
					}
					finally
					{
						out.close();
					}
					zipIn.closeEntry();
				}
			}
			finally
			{
				zipIn.close();
			}
		}
		catch (IOException e)
		{
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}
}
