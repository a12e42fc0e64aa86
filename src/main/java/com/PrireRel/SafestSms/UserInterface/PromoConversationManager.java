/*
 * Seeds and runs a demo conversation on first run. insertConversation adds a contact and an
 * encrypted welcome SMS to the inbox, and startMessages then feeds four more encrypted messages
 * into the same thread at five-second intervals before showing an alert and switching the demo
 * off. A single instance, built from the first context passed to getInstance, holds the
 * conversation, thread id and address that all these steps share. Inserts go through
 * DeleteConversationHandler, whose callbacks refresh thread data and then open the first list row.
 * Whether the demo runs depends on an active flag kept in PersistentSharedPreferences and set by
 * activate.
 */
package com.PrireRel.SafestSms.UserInterface;

import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.PrireRel.SafestSms.Security.CipherUtils;
import com.PrireRel.SafestSms.sbTelephony.Contact;
import com.PrireRel.SafestSms.sbTelephony.ContactList;
import com.PrireRel.SafestSms.sbTelephony.Conversation;
import com.PrireRel.SafestSms.sbTelephony.MmsSmsDatabaseHelper;
import com.PrireRel.SafestSms.sbTelephony.PersistentSharedPreferences;
import com.PrireRel.SafestSms.sbTelephony.SqliteWrapper;
import com.PrireRel.SafestSms.sbTelephony.Telephony;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

public class PromoConversationManager {
	
	/**
	 * Preference keys: PROMO_ACTIVE gates every step of the demo, and PROMO_FIRST_RUN lets
	 * activate switch it on only once.
	 */
	public static String PROMO_ACTIVE = "promo_active";
	public static String PROMO_FIRST_RUN = "promo_first_run";
	public static String PROMO_SHOW_DLG = "show_secure_dialog";
	
	/**
	 * The singleton and the context it was built from; mContext is static, so it stays tied to the
	 * context given to the first getInstance call.
	 */
	private static PromoConversationManager mInstance;
    private static Context mContext;

	private MainActivity mParentActivity;
	
	private DeleteConversationHandler mDeleteConversationHandler;
	/**
	 * Token passed with the delete request so onDeleteComplete can recognise it; the inserts use
	 * token 0 instead.
	 */
	private static final int THREAD_DELETED = 100;
	
	private Conversation mConversation;
	private long mThreadId;
	private String mPhoneNumber;
	private ListView mListView;
	/**
	 * Position in mMessages of the entry getNextMessage returns next; it only ever grows, so once
	 * it reaches 4 this instance has no more messages to give.
	 */
	private int mCurrentMessageIndex;
	
	private String mMessage1 = "Welcome from Private Text Messaging";
	private String mMessage2 = "These messages are encrypted; no one but you and your friend can read them.";
	private String mMessage3 = "you can verify by pressing the lock icon on the action bar";
	
	private String mMessage4 = "If your friend also has this app installed,";
	private String mMessage5 = "send them a text and the app will automatically establish a secure encrypted connection.";
	private String mMessage6 = "It also works perfectly (not encrypted) with other text apps";
	
	private String mMessage7 = "Invite your friends to use Private Text Messaging to protect your private conversations.";
	private String mMessage8 = "Just send them a message from Private Text Messaging.";
	private String mMessage9 = "and they can install from the link.";
	
	/**
	 * The sequence getNextMessage walks through; field initialisers run in declaration order, so
	 * the message fields above are already set when this array is built.
	 */
	private String[] mMessages = { mMessage2, mMessage4, mMessage5, mMessage6 };
	
	private String mHintMessage = "Try it.  Tap SEND to deliver a few encrypted messages to yourself";
	
	
	private PromoConversationManager() {
	}
	
	/**
	 * The context must be a MainActivity, because the cast throws ClassCastException for any other
	 * type. The delete handler is bound to this context's content resolver.
	 */
	private PromoConversationManager(Context context) {
		mContext = context;
		
		mParentActivity = (MainActivity)context;
		mDeleteConversationHandler = 
				new DeleteConversationHandler(context.getContentResolver());
	}
	
	public Conversation getConversation() {
		return mConversation;
	}
	
	public String getNumber() {
		return mPhoneNumber;
	}
	
	public long getThreadId() {
		return mThreadId;
	}
	
	/**
	 * Creates the instance lazily on the first call only; later calls ignore their context
	 * argument. Contact.init runs once, together with that first creation.
	 */
	public static PromoConversationManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new PromoConversationManager(context);
			
			Contact.init(context);
		}
		
		return mInstance;
	}

	/**
	 * Switches the demo on only the first time. The first-run flag reads true when unset, so the
	 * first call activates the demo and stores false, and every later call deactivates it.
	 * Preferences are read through the stored static context rather than through the argument.
	 */
	public static void activate(Context context) {
		boolean isFirstRun = PersistentSharedPreferences.getInstance(mContext).getBooleanComplex(PROMO_FIRST_RUN, true);
		
		if (isFirstRun) {
			PromoConversationManager.getInstance(context).setActive(true);
			
			PersistentSharedPreferences.getInstance(mContext).putBooleanComplex(PROMO_FIRST_RUN, false);
		}
		else {
			PromoConversationManager.getInstance(context).setActive(false);
		}
	}
	
	public void setActive(boolean val) {
		PersistentSharedPreferences.getInstance(mContext).putBooleanComplex(PROMO_ACTIVE, val);
	}
	
	public boolean active() {
		return PersistentSharedPreferences.getInstance(mContext).getBooleanComplex(PROMO_ACTIVE, false);
	}
	
	public String getHintMessage() {
		return mHintMessage;
	}
	
	/**
	 * Returns the next sequence entry and advances the index, or an empty string once the demo is
	 * inactive or all four entries are used. For example, calls one to four return the four
	 * entries and the fifth returns empty, which the runnable treats as its stop signal.
	 */
	public String getNextMessage() {
		String retString = "";
        if ((active()) && (mCurrentMessageIndex < mMessages.length)) {
        	retString = mMessages[mCurrentMessageIndex];
        	
        	mCurrentMessageIndex++;
        }
        
        return retString;
	}
	
	public String promoThread() {
		return String.valueOf(mThreadId);
	}
	
	/**
	 * Simulates a tap on row 0, so it opens whichever conversation is first in the list.
	 */
	public void openPromoConversation(ListView listView) {
        if (active()) {
    		listView.performItemClick(listView, 0, 0);
        }
	}
	
	/**
	 * Order matters here: insertContact runs while mPhoneNumber still holds the device's line
	 * number from TelephonyManager, so that number becomes the contact's phone entry. Only
	 * afterwards is mPhoneNumber replaced by the sender address used for all later messages.
	 */
	public void insertConversation(ListView listView) {
        TelephonyManager tMgr =(TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        mPhoneNumber = tMgr.getLine1Number();
        
        mListView = listView;
        
        if (active()) {
			insertContact();
			
			ContactList recipients = new ContactList();
			Contact contact = Contact.get("promo.sender@mail.example", true);
			recipients.add(contact);
			
			mPhoneNumber = "promo.sender@mail.example";
	
			// Loads or creates the conversation for the single recipient and ensures it has a
			// thread id, which later inserts store as thread_id.
			mConversation = Conversation.get(mContext, recipients, true);
			mConversation.setRecipients(recipients);
			
	        mThreadId = mConversation.ensureThreadId();
	        
	        // create an encryption key if none exists yet
	        if (mConversation.getEncryptionKey(0).mKeyValue == null) {
	        	mConversation.createEncryptionKey(0);
	        }
			
	        try {
	        	// The welcome is encrypted with that key before the async insert, and type 1 marks
	        	// it as received. Completion reaches onInsertComplete, which opens the
	        	// conversation. Any failure in this block is swallowed, and then no welcome
	        	// appears.
	        	String message = mConversation.encryptMessage(mMessage1);
	        	
				ContentValues values = new ContentValues();
				values.put("address", "promo.sender@mail.example");
				values.put("body", message);
				values.put("type", Integer.valueOf(1));
				        	
	        	Uri uri = Uri.parse("content://sms/inbox");
	        	mDeleteConversationHandler.startInsert(0, null, uri, values);
			}
	        catch (Exception e) {
	        	
	        }
        }
	}
	

    /**
     * Starts the message chain; the first message is inserted as soon as the handler runs the
     * runnable, with no delay.
     */
    public void startMessages() {
    	mAddMessageHandler.post(addMessageRunnable);
    }
    
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * this instance.
     */
    Handler mAddMessageHandler = new Handler();
    
    /**
     * Each run inserts the next encrypted message and reschedules itself after 5000 ms. With four
     * messages they land at about 0, 5, 10 and 15 seconds, and the fifth run, at about 20 seconds,
     * gets an empty string, shows the alert and clears the active flag. An encryption or insert
     * failure is logged and does not reschedule, which ends the chain; an inactive demo also ends
     * it silently.
     */
    Runnable addMessageRunnable = new Runnable() {
	    public void run() {
	        if (active()) {
	        	String message = getNextMessage();
	        	
	        	if (!"".equals(message)) {
	        		
		        	try {
		        		message = mConversation.encryptMessage(message);
		        		insertMessageFromThem(message);
			        	mAddMessageHandler.postDelayed(addMessageRunnable, 5000);
		        	}
		        	catch (Exception e) {
		        		Crashlytics.logException(e);
		        	}
	        	}
	        	else {
	                // The alert and the flag change are posted to the activity's UI thread, where
	                // the dialog has to be shown.
	                mParentActivity.runOnUiThread(new Runnable(){
	                    @Override
	                    public void run() {
	                    	EncryptConversationUI.showAlert(mParentActivity);
	                    	
	                    	setActive(false);
	                    }
	                });  
	        	}
	        }
	    }
    };

    /**
     * Async content-resolver callbacks for the demo: a delete tagged THREAD_DELETED leads to a
     * fresh welcome insert, and every completed insert refreshes the thread table and reopens the
     * list's first row.
     */
    public class DeleteConversationHandler extends AsyncQueryHandler {
    	
    	public DeleteConversationHandler(ContentResolver cr) {
    		super(cr);
    	}
    	
        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
        	// Only THREAD_DELETED deletes are handled, and the row count in result is not checked
        	// before the welcome is inserted again.
        	switch (token) {
        		case THREAD_DELETED:
                	try {
                		if (active()) {
                			ContactList recipients = new ContactList();
                			Contact contact = Contact.get("promo.sender@mail.example", true);
                			recipients.add(contact);

                			// Reloads the conversation by the stored mThreadId rather than by the
                			// id passed to deleteCurrentAndInsertNewPromoThread. A key is created
                			// and activated only when none exists for the sender address.
                			mConversation = Conversation.get(mContext, mThreadId, true);

        					if (!CipherUtils.doesKeyExist(mContext, "promo.sender@mail.example")) {
        						CipherUtils.createKey(mContext, "promo.sender@mail.example");
        						
        						mConversation.activateEncryptionKey();
        					}

        					// This welcome body is inserted without going through encryptMessage;
        					// the insert then returns through onInsertComplete.
        					ContentValues values = new ContentValues();
        					values.put("address", "promo.sender@mail.example");
        					values.put("body", mMessage1);
        					values.put("type", Integer.valueOf(1));

        					Uri uri = Uri.parse("content://sms/inbox");
        					startInsert(0, null, uri, values);
                		}
                	}
                	catch (Exception e) {
                		Crashlytics.logException(e);
                	}
                	break;
        	}
        }
        
        @Override
        protected void onQueryComplete(int tag, Object cookie, Cursor cursor) {
        	
        }
        
        /**
         * Runs for every insert, whatever its token. Thread metadata is recomputed first so that
         * the list reflects the new message, and then the first row is clicked 3500 ms later.
         * Nothing happens until insertConversation has stored a list view, and errors are
         * swallowed.
         */
        @Override
        protected void onInsertComplete(int token, Object cookie, Uri uri) {
        	try {
            	if (mListView != null) {
            		MmsSmsDatabaseHelper dbHelper = MmsSmsDatabaseHelper.getInstance(mContext);
            		MmsSmsDatabaseHelper.updateAllThreads(dbHelper.getWritableDatabase(), null, null);		
            		
					mListView.postDelayed(new Runnable() {
						public void run() {
							openPromoConversation(mListView);
						}
					}, 3500);
            	}
        	}
        	catch (Exception e) {
        		
        	}
        }
    }
    
	/**
	 * Adds one contact in a single batch. Operation 0 creates the raw contact with no account, and
	 * each later operation uses a back reference to index 0 so it attaches to that raw contact's
	 * id. The contact gets a name, a home phone set to mPhoneNumber at call time, and a work email
	 * with the sender address. A failed batch is only printed, and callers carry on without the
	 * contact.
	 */
	public void insertContact() {
	    ArrayList<ContentProviderOperation > op_list = new ArrayList<ContentProviderOperation >();

	    op_list.add(
	        ContentProviderOperation .newInsert(ContactsContract.RawContacts.CONTENT_URI)
	        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
	        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
	        .build());

		op_list.add(
		ContentProviderOperation
		.newInsert(ContactsContract.Data.CONTENT_URI)
		.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
		.withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
		.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, "Example Sender Co")
		.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, "")
		.build());
		
	    op_list.add(
	            ContentProviderOperation .newInsert(ContactsContract.Data.CONTENT_URI)
	            .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
	            .withValue(ContactsContract.Data.MIMETYPE, 
	                       ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
	            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mPhoneNumber)
	            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, 
	                       ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
	            .build());

	    op_list.add(
    		ContentProviderOperation .newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, 
                       ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Email.DATA, "promo.sender@mail.example")
            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, 
                       ContactsContract.CommonDataKinds.Email.TYPE_WORK)
            .build());

	    try {
			mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, op_list);
	    }
	    catch (Exception e) {  
			e.printStackTrace();  
		}
	}
	
	/**
	 * Starts an async delete of the given thread tagged THREAD_DELETED; the replacement welcome is
	 * inserted from onDeleteComplete once the delete finishes.
	 */
	public void deleteCurrentAndInsertNewPromoThread(long currentThread) {
		Conversation.startDelete(mDeleteConversationHandler,
    			THREAD_DELETED, true, currentThread);

	}	
	
    /**
     * Synchronous insert into the current thread using type 2, the SMS provider's sent-message
     * type, written through the inbox URI with mPhoneNumber as the address.
     */
    public void insertMessageFromMe(String message) {
		ContentValues values = new ContentValues();
		values.put("address", mPhoneNumber);
		values.put("body", message);
		values.put("type", Integer.valueOf(2));
		values.put("thread_id", Long.valueOf(mThreadId));
    	
		ContentResolver resolver = mContext.getContentResolver();
		SqliteWrapper.insert(mContext, resolver, Telephony.Sms.Inbox.CONTENT_URI, values);
    }	
	
    /**
     * Same as insertMessageFromMe except for type 1, so the row counts as received; the runnable
     * passes text that is already encrypted.
     */
    public void insertMessageFromThem(String message) {
		ContentValues values = new ContentValues();
		values.put("address", mPhoneNumber);
		values.put("body", message);
		values.put("type", Integer.valueOf(1));
		values.put("thread_id", Long.valueOf(mThreadId));
    	
		ContentResolver resolver = mContext.getContentResolver();
		SqliteWrapper.insert(mContext, resolver, Telephony.Sms.Inbox.CONTENT_URI, values);
    }	
}
