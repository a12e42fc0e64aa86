/*
 * Each received broadcast creates a fresh observer, sets the backup key on TFBackupAgent and asks
 * BackupManager to restore. The observer logs progress by package name and logs the end of the
 * restore.
 */
package com.PrireRel.SafestSms;

import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

// Requests a restore of the app's backed-up data when a broadcast arrives.
public class TFRestoreBackupReceiver extends BroadcastReceiver {

	/**
	 * Static, so it holds only the observer from the latest broadcast.
	 */
	public static TFRestoreObserver mRestoreObserver;

	@Override
	public void onReceive(Context context, Intent intent) {
		mRestoreObserver = new TFRestoreObserver();
		TFBackupAgent.FILES_BACKUP_KEY = "5550104477";
		BackupManager bm = new BackupManager(context);
		// requestRestore returns at once, and results arrive later through the observer callbacks.
		bm.requestRestore(mRestoreObserver);

	}
	  class TFRestoreObserver extends RestoreObserver {

	          @Override
	          public void onUpdate(int nowBeingProcessed, String currentPackageName) {
	        	  super.onUpdate(nowBeingProcessed, currentPackageName);
	                  Log.d("RESTORE", "restore udpate: " + currentPackageName);
	          }

	          @Override
	          public void restoreFinished(int error) {
	        	  super.restoreFinished(error);
	                  Log.d("RESTORE", "restore complete: ");
	          }

	  }

}
