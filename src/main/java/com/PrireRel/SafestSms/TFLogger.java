/*
 * Static logging helpers. start records whether Flurry is on and opens a session if it is, and
 * stop ends that session. The logEvent overloads write to Logcat only while useLogger is true. The
 * exception overload also hands the trace to a new LogObject, and the cursor overload adds the
 * cursor's column names.
 */
package com.PrireRel.SafestSms;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import com.PrireRel.SafestSms.sbTelephony.LogObject;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.Map;

public class TFLogger {
    private static File tfLogFile;
    
    private static String logFileLocation = "/data/";
    private static String logFileExtension = ".tfg";

    public static boolean useFlurry = false;
    
    public static boolean useLogger = true;
    private static String FE_CAPTURE_COLUMNS = "flurry_event_capture_cursor_columns";
    
	/**
	 * Also builds a log File named from SmsDataManager.getNow() plus the .tfg extension, at the
	 * root of external storage.
	 */
	public static void start(Context context, boolean flurryEnabled) {
		useFlurry = flurryEnabled;
		if(useFlurry)	FlurryAgent.onStartSession(context, "YOUR_FLURRY_API_KEY");  
		
    	String now = SmsDataManager.getNow();
    	tfLogFile = new File(Environment.getExternalStorageDirectory(), now + logFileExtension);
	}

	public static void stop(Context context) {
		if(useFlurry) 	FlurryAgent.onEndSession(context);
	}
	
    public static void logEvent(String tag, String message) {
    	if(useLogger)
    		Log.d(tag, message);
	}
    
    /**
     * A null exception logs "*** UNKNOWN ***" in place of the message and the stack trace.
     */
    public static void logEvent(String tag, Exception ex) {
    	String stackTrace;
    	if(ex == null) {
    		stackTrace = "*** UNKNOWN ***";
    	} else
    		stackTrace = ex.getMessage() + " \n" +
    			"Stack Dump: \n" +
    			Log.getStackTraceString(ex);

    	if(useLogger) {
    		Log.d(tag, stackTrace);
    		new LogObject(tag, "*LOG_EVENT*", stackTrace);
    	}
	}
    
	/**
	 * With useLogger off nothing is written. With it on, a null cursor logs "Null cursor" and any
	 * other cursor logs its column names.
	 */
	public static void logEvent(String tag, Exception ex, Cursor cursor) {
    	logEvent(tag, ex);
    	if(useLogger && cursor == null) {
    		Log.d(tag, "Null cursor");
    	} else {
    		if(useLogger)
    			LogCursorColumnHeaders(cursor);
    	}
	}

    public static void logEvent(String tag, String message, boolean timed) {
    	if(useLogger)
    		Log.d(tag, message);
	}


	public static void logEvent(String tag, String message, Map<String, String> parameters) {
    	if(useLogger)
    		Log.d(tag, message);
	}

	public static void logEvent(String tag, String message, Map<String, String> parameters, boolean timed) {
    	if(useLogger)
    		Log.d(tag, message);
	}

	/**
	 * Moves the cursor to its first row as a side effect. Columns _id and body log as " | _id |
	 * body", always under the SmsDataManager tag.
	 */
	public static void LogCursorColumnHeaders(Cursor dataCursor) {
		dataCursor.moveToFirst();
		String columnHeaders = "";
        for(int count = 0; count < dataCursor.getColumnCount(); count++) {
        	columnHeaders += " | " + dataCursor.getColumnName(count);
        }
        Log.d(SmsDataManager.class.getSimpleName(), columnHeaders);
	}
	
}
