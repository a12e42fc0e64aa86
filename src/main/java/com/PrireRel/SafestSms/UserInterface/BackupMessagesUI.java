package com.PrireRel.SafestSms.UserInterface;

import android.support.v4.app.FragmentActivity;

/** Backs up every conversation as "<name>_qtouch_backup.zip" in the format RestoreMessagesUI reads. */
public class BackupMessagesUI
{
	public static void showAlert(FragmentActivity parentActivity)
	{
		throw new UnsupportedOperationException("issue 7: ask for a name and write every conversation with its images into <name>_qtouch_backup.zip");
	}
}
