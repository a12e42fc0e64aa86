/*
 * Registers a FileBackupHelper for the file named MESSAGES_BACKUP_FILENAME under the key
 * FILES_BACKUP_KEY, so Android's backup service saves and restores that file.
 */
package com.PrireRel.SafestSms;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;

public class TFBackupAgent extends BackupAgentHelper {

    public static String MESSAGES_BACKUP_FILENAME = "messages";
    public static String FILES_BACKUP_KEY = "myfiles";


    @Override
    public void onCreate() {
        FileBackupHelper helper =
                new FileBackupHelper(this, MESSAGES_BACKUP_FILENAME);
        addHelper(FILES_BACKUP_KEY, helper);
    }
}
