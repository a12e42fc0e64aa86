/*
 * Handles two broadcast actions. One deletes the log file at LogObject.fileNameAndPath under
 * external storage and shows a toast, and the other starts MainActivity in a new task.
 */
package com.PrireRel.SafestSms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.Toast;

import com.PrireRel.SafestSms.UserInterface.MainActivity;
import com.PrireRel.SafestSms.sbTelephony.LogObject;

import java.io.File;

public class TFUtilityBroadcastReceiver extends BroadcastReceiver {
	// Actions: delete the log file, or restart the main activity.

	public static String DELETE_LOG_FILE = "delete_log_file";
	public static String RESTART_FRANKENSTEIN = 
		"com.ThumbFly.FastestSmsLib.TFUtilityBroadcastReceiver.RESTART_FRANKENSTEIN";
	@Override
	public void onReceive(Context c, Intent i) {
		if(DELETE_LOG_FILE.equals(i.getAction())) {
			File logFile = new File(Environment.getExternalStorageDirectory(), LogObject.fileNameAndPath);
			// The toast appears whether or not the delete succeeded, because its boolean result is
			// not checked.
			logFile.delete();
			Toast.makeText(c, "Log File Cleared", 1000).show();
		}
		
		if(RESTART_FRANKENSTEIN.equals(i.getAction())) {
			Intent startConversationMain = new Intent(c, MainActivity.class);
			// FLAG_ACTIVITY_NEW_TASK is needed because a receiver's Context is not an Activity.
			startConversationMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(startConversationMain);
		}
		
	}
	
}
