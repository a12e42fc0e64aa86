/*
 * Static helpers that read, count, delete and insert SMS and MMS data through the Android
 * telephony content providers. Read methods build string maps of message fields, and dates in
 * those maps go through millisToDate to become relative-time text. Failures inside their try
 * blocks are logged through TFLogger and become a sentinel instead of an exception: "-1", -1, an
 * empty or partly filled map, or a null Uri. Three methods are synchronized on the class, so they
 * share one lock. The nested CalendarAdd is a standalone console program and does not touch the
 * rest of the class.
 */
package com.PrireRel.SafestSms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;

import com.PrireRel.SafestSms.sbTelephony.SqliteWrapper;
import com.PrireRel.SafestSms.sbTelephony.Telephony;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/*
 * this class reads sms/mms data from the telephony database,
 * inserts messages into it and deletes them.
 */
public class SmsDataManager {
	/**
	 * Tag passed to every TFLogger call in this class.
	 */
	private static String DEBUG_TAG = SmsDataManager.class.getSimpleName();
	private static SmsDataManager instance = null;
	/**
	 * Every member is static, so the class is used without creating instances.
	 */
	private SmsDataManager(){    		
	} 
	/**
	 * Keys for the maps built by the two getSmsData methods; their values equal the provider
	 * column names they are read from.
	 */
	public static String ID="_id", THREAD_ID="thread_id",  ADDRESS="address",PERSON="person",DATE="date",BODY="body",TYPE="type";

	
	public static int deleteSmsMmsMessengesFromThreadId(ContentResolver c, String thread_id) {
		
		// Stays -1 only when the delete call throws.
		int result = -1;

		try {
				String str = "thread_id = " + thread_id;

				Uri uri = Uri.parse ("content://mms-sms/conversations/"
						+ thread_id);

				result =  c.delete (uri, str, null);						
			
		}
		catch (Exception ex) {
			
			TFLogger.logEvent(DEBUG_TAG, ex);
		}

		return result;
	}
	
	/**
	 * Matches the given value against the _id column of the conversation list and maps the first
	 * row's type, body, address, date and thread id. A null cursor or an empty result gives an
	 * empty map. If a later column read fails, the map keeps the entries already put, for example
	 * TYPE, BODY and ADDRESS without DATE.
	 */
	public static HashMap<String,String> getSmsDataFromThreadId(ContentResolver c, String thread_id) {
		HashMap<String,String> retValue = new HashMap<String,String>();
		
		try {
				String str = "_id = " + thread_id;

				Uri uri = Uri.parse ("content://mms-sms/conversations/");

				// The "*" projection asks the provider for every column.
				final Cursor cursor = c.query(uri, new String[] { "*" }, str, null, null);
					
				if (cursor != null) {
					// An empty result is closed and gives the empty map.
					if (!cursor.moveToFirst()) {
						cursor.close();
						return retValue;
					}

					// Type is stored as its decimal string.
					retValue.put(TYPE, String.valueOf(cursor.getInt(cursor.getColumnIndex("type"))));
					retValue.put(BODY, cursor.getString(cursor.getColumnIndexOrThrow("body")));
					retValue.put(ADDRESS, cursor.getString(cursor.getColumnIndexOrThrow("address")));
					String dateMillis = cursor.getString(cursor.getColumnIndexOrThrow("date"));

					// The date column holds epoch milliseconds as text. A non-numeric value throws
					// NumberFormatException, which is caught below and leaves DATE and THREAD_ID
					// out of the map.
					long milliseconds = Long.parseLong(dateMillis);					
					retValue.put(DATE, millisToDate(milliseconds));
					retValue.put(THREAD_ID, cursor.getString(cursor.getColumnIndexOrThrow("thread_id")));
					
					if (!cursor.isClosed())
						cursor.close();					
					
				}												
			
		} 	
		catch (Exception ex) {
			
			TFLogger.logEvent(DEBUG_TAG, ex);
		}

		return retValue;
	}

	
	/**
	 * Maps the cursor's current row like getSmsDataFromThreadId, but without the body. It neither
	 * moves nor closes the cursor, so the caller owns its position and lifetime. It shares the
	 * class lock with getDataOfLastSms and insertMessageIntoSmsDatabase.
	 */
	public static synchronized HashMap<String,String> getSmsDataFromCursor(Cursor cursor) {
			HashMap<String,String> retValue = new HashMap<String,String>();
			
			try {

					retValue.put(TYPE, String.valueOf(cursor.getInt(cursor.getColumnIndex("type"))));
					retValue.put(ADDRESS, cursor.getString(cursor.getColumnIndexOrThrow("address")));
					String dateMillis = cursor.getString(cursor.getColumnIndexOrThrow("date"));

					long milliseconds = Long.parseLong(dateMillis);					
					retValue.put(DATE, millisToDate(milliseconds));
					retValue.put(THREAD_ID, cursor.getString(cursor.getColumnIndexOrThrow("thread_id")));
				
			} 	
			catch (Exception ex) {
				
				TFLogger.logEvent(DEBUG_TAG, ex);
			}
	
			return retValue;
	}

	// return -1 for failure.
	public static String getConversationSnippet(ContentResolver cr, String convID)
	{		
		// "-1" also remains when the thread has no row.
		String retString = "-1";
		
		try
		{
			final String str = "thread_id = "+convID;
		    final Uri uri = Uri.parse("content://sms/conversations");
		    // Sorting by date descending puts the newest entry first, so its snippet column is the
		    // one read.
		    final Cursor smsCursor = cr.query(uri, null, str, null, "date desc");
		    
			
			// A null cursor throws here and the catch below returns "-1".
			if (smsCursor.moveToFirst())
				retString = smsCursor.getString(smsCursor.getColumnIndexOrThrow("snippet"));
			
			smsCursor.close();
			
		}
		catch(Exception ex)
		{
			// The failure is logged and "-1" is returned.
			try {
				TFLogger.logEvent(DEBUG_TAG, ex);
			}
			catch (Exception ex1) {
				
				// Runs only if the first logging call itself threw, and in that case the result
				// becomes "..." instead of "-1".
				TFLogger.logEvent(DEBUG_TAG, ex1);
				retString = "...";
			}
		}
		
		return retString;
	}

	/**
	 * Counts the thread's SMS rows and MMS rows together and returns the total as a string. For
	 * example, 5 SMS and 2 MMS give "7". It returns "-1" if anything throws.
	 */
	public static String getConversationMessageCount(ContentResolver cr, String convID)
	{		
		String retString = "-1";
		
		try
		{
			final String str = "thread_id = "+convID;
			
	        Cursor smsCursor =
                    cr.query(Uri.parse("content://sms"),
                            new String[] {
                                    "_id", "thread_id", "address"
                            },
                            str, null,
                            "date desc");
	        
	        Cursor mmsCursor =
	                cr.query(Uri.parse("content://mms"),
	                        new String[] {
	                                "_id", "thread_id"
	                        },
	                        str, null,
	                        null);				
			
			// A MergeCursor's count is the sum of its parts' counts.
			MergeCursor mc = new MergeCursor(new Cursor[]{smsCursor,mmsCursor});
			
			int numItems = mc.getCount();
			
			// Closing the MergeCursor also closes its parts, so the isClosed checks keep each
			// cursor from being closed twice.
			if (!smsCursor.isClosed())
				smsCursor.close();
			if (!mmsCursor.isClosed())				
				mmsCursor.close();
			if (!mc.isClosed())
				mc.close();
			
			// The count was taken before closing, so it remains valid here.
			retString = String.valueOf(numItems);
		}
		catch(Exception ex)
		{
			try {
				TFLogger.logEvent(DEBUG_TAG, ex);
			}
			catch (Exception ex1) {
				
				TFLogger.logEvent(DEBUG_TAG, ex1);
			}
		}
		
		return retString;
	}

	/**
	 * Returns the thread of the newest SMS whose address matches the argument with LIKE, or "-1"
	 * when none does. The value is bound through "?", but % and _ in it still act as wildcards. A
	 * null address becomes the text "null".
	 */
	public static String getThreadOfAddress(ContentResolver cr, String address) {
		String thread_id = "-1";
		String queryString = "address LIKE ?";
		Cursor c = cr.query(Uri.parse("content://sms/"), new String[] { "_id",
				"thread_id", "address" }, queryString, new String[] { String.valueOf(address) }, "date desc");

		try {
			if (c.moveToFirst())
				thread_id = c.getString(c.getColumnIndexOrThrow("thread_id"));

			c.close();
		} catch (Exception ex) {
			TFLogger.logEvent(DEBUG_TAG, ex);
		}

		return thread_id;
	}	
	
	/**
	 * Reads the newest SMS across all threads. Its map uses the raw column names as keys, not the
	 * class constants. The map is empty when there is no SMS or the query fails.
	 */
	public static synchronized HashMap<String,String> getDataOfLastSms(ContentResolver cr) {
		HashMap<String,String> retHashMap = new HashMap<String,String>();
		
		try {
			Cursor c = cr.query(Uri.parse("content://sms/"), 
			new String[] {"_id","thread_id","address","body"}, null, null, "date desc");
				
			if (c.moveToFirst()) {
				retHashMap.put("_id", c.getString(c.getColumnIndexOrThrow("_id")));
				retHashMap.put("thread_id", c.getString(c.getColumnIndexOrThrow("thread_id")));
				retHashMap.put("address", c.getString(c.getColumnIndexOrThrow("address")));
				retHashMap.put("body", c.getString(c.getColumnIndexOrThrow("body")));
			}
			
			c.close();
		}
		catch(Exception ex)
		{			
			TFLogger.logEvent(DEBUG_TAG, ex);
		}		
		
		return retHashMap;
	}

	/**
	 * Counts the SMS rows in the thread whose read value is below 1, that is, unread messages, and
	 * returns the count as a string.
	 */
	public static String getNumberUnreadMessages(ContentResolver cr, String convID) {
		String result = "-1";
		
		try {
    		String str = "thread_id = " + convID + " and read < '1'";
    		
    		Uri uri = Uri.parse ("content://sms");
    		
    		final Cursor cursor = cr.query(uri, new String[] { 
    				"_id", "thread_id", "address", "read" },
    		str, null,
    		"date desc");
			
			// A null cursor leaves the result at "-1".
			if (cursor != null) {
				
				try {
	
				int x = cursor.getCount();
				cursor.close();
				result = String.valueOf(x);
				}
				catch (Exception ex) {
					TFLogger.logEvent(DEBUG_TAG, ex);					
				}
    		}
		} 
		catch(Exception ex)
		{
			TFLogger.logEvent(DEBUG_TAG, ex);
		}
		
		return result;	
	}
	
	/**
	 * The current time, formatted by Date.toString in the default time zone.
	 */
	public static String getNow(){
		Calendar cal = Calendar.getInstance();
		Date date = cal.getTime();
		return date.toString();
	}
	
	/**
	 * Gives the span from the given time to now as abbreviated relative text; future times read as
	 * "in ...". A minimum resolution of 0 lets spans under a minute be stated in seconds.
	 */
	public static String millisToDate(long timeRecorded){
		long currentTimeMillis = System.currentTimeMillis();
		
		CharSequence dateString = DateUtils.getRelativeTimeSpanString(timeRecorded, currentTimeMillis, 0L, DateUtils.FORMAT_ABBREV_ALL);
	
		return dateString.toString();
	}
	
	/**
	 * Inserts a received message into the inbox provider through SqliteWrapper and returns the new
	 * row's Uri, or null on failure. Because the method is synchronized, the one-second sleep at
	 * the end also holds off the class's other synchronized methods for that time.
	 */
	public static synchronized Uri insertMessageIntoSmsDatabase(Context activityContext,
			 String body,
			 String address, long threadId) {
		
		Uri retVal = null;
		try{
			long before = System.currentTimeMillis();

			   ContentValues values = new ContentValues();

			   values.put("address", address);
			   values.put("body", body);
			   // Type 1 is the inbox message type, which matches the inbox URI used below.
			   values.put("type", 1);
			   values.put("thread_id", threadId);
			  
			   ContentResolver cr = activityContext.getContentResolver();
			   retVal = SqliteWrapper.insert(activityContext, cr, Telephony.Sms.Inbox.CONTENT_URI, values);
			   
			   long after = System.currentTimeMillis(); 
			   // The logged duration covers only the insert, not the sleep that follows.
			   Log.d("SmsDataManager():insertMessageIntoSmsDatabase()", "Execution: " + (after - before));
		   	
			   Thread.sleep(1000);
		}
		catch(Exception ex){
			TFLogger.logEvent(DEBUG_TAG, ex);
			}
		
		return retVal;
	}	
	
   /**
    * Console demo of Calendar.add. Each add applies to the already shifted date, so the last line
    * prints now minus 30 days, plus 10 months, minus 1 year.
    */
   public static class CalendarAdd
   {
      public static void main(String[] args)
      {
         // Instantiate calendar
         Calendar now = Calendar.getInstance();

         System.out.println("Today : " + now.getTime());

         // Subtract 30 days
         now.add(Calendar.DAY_OF_MONTH, -30);
         System.out.println("30 days ago: " + now.getTime());

         // Add 10 months
         now.add(Calendar.MONTH, 10);
         System.out.println("10 months later: " + now.getTime());

         // Subtract 1 year
         now.add(Calendar.YEAR, -1);
         System.out.println("1 year ago: " + now.getTime());

      }
   }


}
