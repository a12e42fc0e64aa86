/*
 * Handles an incoming SMS or MMS delivered by a started-service intent. onStartCommand holds a
 * wake lock around addMessage, which reads the sender and text extras, resolves the sender to a
 * contact and its conversation thread, then branches on the intent action. For SMS, the text is
 * stored on a low-priority thread, read back, and followed by change notifications, the
 * new-message indicator and the unlock activity. For MMS, the push data is parsed into a PDU; a
 * notification indication builds a NotificationTransaction and starts TransactionService. onCreate
 * must run first, because it sets the static resolver and application context the other methods
 * and the worker thread read.
 */
package com.PrireRel.SafestSms;

import android.app.NotificationManager;
import android.app.Service;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.PrireRel.SafestSms.sbTelephony.Contact;
import com.PrireRel.SafestSms.sbTelephony.ContactList;
import com.PrireRel.SafestSms.sbTelephony.ContactsHelper;
import com.PrireRel.SafestSms.sbTelephony.Conversation;
import com.PrireRel.SafestSms.sbTelephony.DownloadManager;
import com.PrireRel.SafestSms.sbTelephony.GenericPdu;
import com.PrireRel.SafestSms.sbTelephony.MessagingNotification;
import com.PrireRel.SafestSms.sbTelephony.NotificationInd;
import com.PrireRel.SafestSms.sbTelephony.NotificationTransaction;
import com.PrireRel.SafestSms.sbTelephony.PduParser;
import com.PrireRel.SafestSms.sbTelephony.RateController;
import com.PrireRel.SafestSms.sbTelephony.SharedPreferencesManager;
import com.PrireRel.SafestSms.sbTelephony.Telephony;
import com.PrireRel.SafestSms.sbTelephony.TransactionService;
import com.PrireRel.SafestSms.sbTelephony.TransactionSettings;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProcessMessagesService extends Service {

	
	private static final boolean DEBUG = false;

	private static final boolean LOCAL_LOGV = false;
		
	private static String DEBUG_TAG = ProcessMessagesService.class.getSimpleName();
	
	/**
	 * addMessage compares the intent action with these two values to choose the SMS or MMS path;
	 * any other action resolves the conversation but processes nothing.
	 */
	public static String RECEIVER_ACTION_SMS = "msg_smsreceived";
	public static String RECEIVER_ACTION_MMS = "msg_mmsreceived";
	
	ProcessAsyncQueryHandler mHandler;
	
    ExecutorService mExecPool; 
	/**
	 * Set in onCreate and read from the SMS insert thread's Runnable, so they are null until the
	 * service has been created.
	 */
	static ContentResolver mContentResolver;
	
	static Context mApplicationContext;

	private String mIntentAction;
	private Intent mIntent;
	
	/**
	 * Each addMessage call overwrites these; the SMS path copies them into locals before starting
	 * its thread.
	 */
	String mAddress, mMessage; 
	Conversation mConversation;
	
	/**
	 * Replaced with a new random value at the start of every addMessage call, so it always
	 * reflects the most recent message handled.
	 */
	public static UUID mUUID;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Started service only: binding is not supported, so null is returned.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// The resolver and context must be stored before the Contact, DownloadManager and
		// RateController initialisers below, and before any onStartCommand reads them.
		mContentResolver = getContentResolver();
		mApplicationContext = getApplicationContext();
		mHandler = new ProcessAsyncQueryHandler(mContentResolver);
		
		mExecPool = Executors.newCachedThreadPool();
		
		
		Contact.init(mApplicationContext);
		DownloadManager.init(mApplicationContext);	
		RateController.init(mApplicationContext);
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		super.onStartCommand(intent, flags, startId);
		
		try {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// The lock covers only the synchronous part of addMessage; the SMS insert runs on its
			// own thread and can continue after release.
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "tf_incomming_message_tag");
			wl.acquire();
			
			mIntent = intent;
			addMessage();
			
			wl.release();
		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);			
			
		}
		
		// With START_NOT_STICKY, the system does not recreate the service or redeliver the intent
		// if the process is killed.
		return START_NOT_STICKY;
	}

	
	public static void clearNewMessageIndicator(Context c) {
		// A string literal is interned, so every caller locks the same monitor and cancels are
		// serialised.
		synchronized("CLEAR_NEW_MESSAGE") {
			NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(MessagingNotification.NOTIFICATION_ID);
		}
	}


   public void addMessage() {
	try {
		long startTime = System.currentTimeMillis();
		mUUID = UUID.randomUUID();
		
		
		// A null intent leaves every field unchanged and nothing is processed.
		if (mIntent != null) {
			mAddress = mIntent.getStringExtra("address");
			mMessage = mIntent.getStringExtra("message");
			mIntentAction = mIntent.getAction();
			Log.d("TIMER:addMessage():Intent.getAction", "Exectution: " + (System.currentTimeMillis() - startTime));
			
			
			
			ContactList recipients = new ContactList();
			// The sender becomes the only recipient, so Conversation.get resolves the thread for
			// that one address.
			Contact contact = Contact.get(mAddress, true);
			recipients.add(contact);
	
			Log.d("TIMER:addMessage():Contact", "Exectution: " + (System.currentTimeMillis() - startTime));
			
			TFLogger.logEvent(DEBUG_TAG, "ProcessMessageService:addMessage: recipients-> "+recipients.toString());
			
			mConversation = Conversation.get(mApplicationContext, recipients, true);
			// The MMS path takes the thread id as a string; the SMS path passes the long directly.
			String threadId = String.valueOf(mConversation.getThreadId());
			Log.d("TIMER:addMessage():Conversation.get", "Exectution: " + (System.currentTimeMillis() - startTime));
			
			// The constant is on the left of equals, so a null action falls through both branches
			// without throwing.
			if (RECEIVER_ACTION_SMS.equals(mIntentAction)) {
				//process sms messages
				processSmsMessage(mConversation.getThreadId());
				
			} else if (RECEIVER_ACTION_MMS.equals(mIntentAction)) {
				//process mms messages
				processMmsMessage(threadId);
			}	
		}
		
	} catch (Exception e) {
		TFLogger.logEvent(DEBUG_TAG, e);
	}
   }   
    

	/**
	 * Returns at once: the insert, read-back and notifications run on a separate minimum-priority
	 * thread, and exceptions thrown there are outside this try.
	 */
	private void processSmsMessage(final long threadId) {
		try {
			// Runs on its own thread with this message's text and sender, taken now: a second
			// message arriving before it runs overwrites the mMessage and mAddress fields.
			final String message = mMessage, address = mAddress;
			Thread insertThread = new Thread(new Runnable() {
		        public void run() {
		            
					long startTime = System.currentTimeMillis();

						// Stores the message in thread threadId and returns the new row's Uri,
						// which is then queried back for all columns.
						Uri insertedRow = SmsDataManager.insertMessageIntoSmsDatabase(mApplicationContext, message, address, threadId);
						Log.d("TIMER:processSmsMessage():insertMessageIntoSmsDatabase()", "Execution: " + (System.currentTimeMillis() - startTime));
						
						Cursor c = mContentResolver.query(insertedRow, new String[] { "*" }, null, null, null);
						// A null cursor skips the contact lookup, the change notifications and the
						// indicator update.
						if (c != null) {
						    c.moveToFirst();
							Log.d("TIMER:processSmsMessage():query()", "Execution: " + (System.currentTimeMillis() - startTime));
							HashMap<String, String> msgData = SmsDataManager.getSmsDataFromCursor(c);
							Log.d("TIMER:processSmsMessage():getSmsDataFromCursor()", "Execution: " + (System.currentTimeMillis() - startTime));
							
							String displayName = ContactsHelper.getContactNameByMobileNumber(mContentResolver, address);
							msgData.put("displayName", displayName);
							Log.d("TIMER:processSmsMessage():getContactNameByMobileNumber()", "Execution: " + (System.currentTimeMillis() - startTime));
							
							// Notifies both the SMS table and the combined conversations URI, so
							// observers of either refresh.
							getContentResolver().notifyChange(Telephony.Sms.CONTENT_URI, null);
							getContentResolver().notifyChange(Uri.parse("content://mms-sms/conversations/"), null);
							MessagingNotification.blockingUpdateNewMessageIndicator(mApplicationContext, true, false);
							MessagingNotification.showUnlockActivity(mApplicationContext, message, address);
							Log.d("TIMER:processSmsMessage():notifyChange()", "Execution: " + (System.currentTimeMillis() - startTime));
							c.close();
							Log.d("TIMER:addMessage():end", "Exectution: " + (System.currentTimeMillis() - startTime));
						}		
		        }
		    });
		    insertThread.setPriority(Thread.MIN_PRIORITY);
		    insertThread.start();
		    
			
			
		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}

    /**
     * Reads the raw push PDU from the "data" extra of mIntent, so it must run while mIntent still
     * holds the MMS intent.
     */
    public void processMmsMessage(final String threadId) {
		HashMap<String, String> msgData = new HashMap<String, String>();
    	try {
    		
    		byte[] msgByteArray = mIntent.getByteArrayExtra("data");
    		
    		
    		// The same fixed id is passed to every NotificationTransaction built here.
    		final int SERVICE_ID = 1;
    		
    		// create transaction settings
			TransactionSettings transactionSettings = new TransactionSettings(this, null);
			
	    	PduParser parser = new PduParser(msgByteArray);
			final GenericPdu ind = parser.parse();
			// A null parse result goes to the invalid-data branch below; a notification without a
			// sender goes on with no address.
			final String address = ind != null && ind.getFrom() != null ? ind.getFrom().getString() : null;
			
			// Only a notification indication is handled; any other PDU type, or a null parse
			// result, is logged as invalid data.
			if (ind != null && ind.getMessageType() == GenericPdu.MESSAGE_TYPE_NOTIFICATION_IND) {				
				// Constructed without keeping a reference; the intent that starts
				// TransactionService carries no extras.
				new NotificationTransaction(this,
						SERVICE_ID, transactionSettings, (NotificationInd) ind);
				
				Intent transactionIntent = new Intent(this, TransactionService.class);
				startService(transactionIntent);
				
	        	MessagingNotification.init(getApplicationContext());
				MessagingNotification.blockingUpdateNewMessageIndicator(getApplicationContext(), true, false);
	        	MessagingNotification.showUnlockActivity(this, "Mms", address);
	        	
	            // address is null here when the notification has no sender.
	            String displayName = ContactsHelper.getContactNameByMobileNumber(mContentResolver, address);
	          	msgData.put("displayName", displayName);
	          	
	          	SharedPreferencesManager.getInstance(mApplicationContext);

	          	getContentResolver().notifyChange(Telephony.Mms.CONTENT_URI, null);
	        			
			} else {
				Log.e(DEBUG_TAG, "Invalid PUSH data.");
			}
			
			
		} catch (Exception e) {

			TFLogger.logEvent(DEBUG_TAG, e);
		}
	    
	}
    

    /**
     * Created over the service's content resolver in onCreate; it adds no query callbacks of its
     * own.
     */
    class ProcessAsyncQueryHandler extends AsyncQueryHandler {

		public ProcessAsyncQueryHandler(ContentResolver cr) {
			super(cr);
		}
		
	}
    
}
