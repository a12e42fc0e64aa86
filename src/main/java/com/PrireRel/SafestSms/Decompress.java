package com.PrireRel.SafestSms;

/** Unzips a backup zip into a folder (the inverse of BackupMessagesUI's zip). */
public class Decompress
{
	public Decompress(String zipFile, String targetFolder)
	{
		throw new UnsupportedOperationException("issue 7: keep the zip file and the folder to unzip into");
	}

	public void unzip()
	{
		throw new UnsupportedOperationException("issue 7: unzip every entry of the zip into the folder");
	}
}
