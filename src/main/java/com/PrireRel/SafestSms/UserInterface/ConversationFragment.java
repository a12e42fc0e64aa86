/*
 * Drives one SMS/MMS conversation screen inside a sliding-menu activity. It decides from the
 * launching Intent which thread to open or whether to compose a new message, lists that thread's
 * SMS and MMS rows merged by date, and sends typed text or an attached image or video. readIntent
 * switches on the Intent action and sets the static mThreadId, mConversation and mRecipients,
 * which list loading, drafts, sending and menus all read. Content observers and a broadcast
 * receiver post message codes to the static mHandler, whose callback reloads the list or shows
 * send status. Drafts are kept in preferences under keys built from the thread id, or "compose"
 * for a new message; they are saved on pause and restored when the compose area is configured.
 */
package com.PrireRel.SafestSms.UserInterface;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.PrireRel.SafestSms.MmsDataManager;
import com.PrireRel.SafestSms.ProcessMessagesService;
import com.PrireRel.SafestSms.PushMessaging.GCMessenger;
import com.PrireRel.SafestSms.PushMessaging.GroupConversation;
import com.PrireRel.SafestSms.PushMessaging.PushMessages;
import com.PrireRel.SafestSms.R;
import com.PrireRel.SafestSms.Security.CipherUtils;
import com.PrireRel.SafestSms.Security.EncryptionKey;
import com.PrireRel.SafestSms.SelectionOverlay;
import com.PrireRel.SafestSms.SelectionOverlayCallbackInterface;
import com.PrireRel.SafestSms.SmileyHelper;
import com.PrireRel.SafestSms.SmsListCursorAdapter;
import com.PrireRel.SafestSms.SortCursor;
import com.PrireRel.SafestSms.TFAdProfile;
import com.PrireRel.SafestSms.TFLogger;
import com.PrireRel.SafestSms.TFUtilityService;
import com.PrireRel.SafestSms.TFWebHelper;
import com.PrireRel.SafestSms.TFWorkingMessage;
import com.PrireRel.SafestSms.sbTelephony.Contact;
import com.PrireRel.SafestSms.sbTelephony.ContactList;
import com.PrireRel.SafestSms.sbTelephony.Conversation;
import com.PrireRel.SafestSms.sbTelephony.DownloadManager;
import com.PrireRel.SafestSms.sbTelephony.DraftCache;
import com.PrireRel.SafestSms.sbTelephony.LoadImageThread;
import com.PrireRel.SafestSms.sbTelephony.MessagingNotification;
import com.PrireRel.SafestSms.sbTelephony.PersistentSharedPreferences;
import com.PrireRel.SafestSms.sbTelephony.RateController;
import com.PrireRel.SafestSms.sbTelephony.SharedPreferencesManager;
import com.PrireRel.SafestSms.sbTelephony.SqliteWrapper;
import com.PrireRel.SafestSms.sbTelephony.Telephony;
import com.PrireRel.SafestSms.sbTelephony.TransactionService;
import com.PrireRel.SafestSms.sbTelephony.TransactionSettings;
import com.PrireRel.SafestSms.sbTelephony.VideoAttachmentView;
import com.PrireRel.SafestSms.sbTelephony.WorkingMessage;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.doubleclick.DfpAdView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives WorkingMessage status callbacks. Only the pre-send and sent callbacks act, and both do
 * so by posting to mHandler, so their view updates run on the handler's thread.
 */
public class ConversationFragment extends SherlockListFragment implements WorkingMessage.MessageStatusListener {
	static String DEBUG_TAG = ConversationFragment.class.getSimpleName();
	/**
	 * When true, messages are still prepared and saved, but every send() call in sendMms and
	 * sendSMS is skipped.
	 */
	static boolean MONKEY_RUNNER = false;
	 
	/**
	 * Preference key for a running total of sent messages. It is incremented after each SMS send
	 * click and each MMS send.
	 */
	static String NUMBER_SENT_MESSAGES = "number_sent_messages";
	/** debug flag for Flurry logging */
   	static boolean debugFlurryLogger = false;
	/** The SMS received handler ID*/
    static int HANDLER_SMSMSG_CONTENTUPDATE = 1000;    
    
    /** The SMS delete handler ID*/
    static int HANDLER_MSG_CONTENTUPDATE_DELETE = 1001;
    
    /** The MMS received handler ID*/
	static int HANDLER_MMSMSG_CONTENTUPDATE = 1005;  
   
	/**
	 * Posted by UpdateViewReceiver when an MMS transaction completes. It is handled like
	 * HANDLER_MMSMSG_CONTENTUPDATE: the message cache is evicted before the list reloads.
	 */
	public static int HANDLER_MMSMSG_CONTENTUPDATE_DOWNLOAD = 1010; 
	
	/**
	 * Posted from onPreMessageSent. The handler shows the sending banner and resets the compose
	 * area to SMS.
	 */
	static int HANDLER_SHOW_SENDING = 1100;
	/**
	 * Posted from onMessageSent. The handler selects the newest row after 1.5 seconds, restores
	 * the header and clears the draft.
	 */
	public static int HANDLER_SHOW_SENT = 1101;
	
	/** When set, a media rescan is broadcast on pause */
	public static boolean VIEWED_MMS = false;
	
	/** The display states of the compose area */
    private static String ACTIVITY_SMS_STATE = "sms";
    /**
     * Decides which of the send_sms and send_mms layouts is visible. It is stored per thread under
     * the "<thread> ACTIVITY_STATE" preference key.
     */
    static String ACTIVITY_MMS_STATE = "mms";
    
    /** The current thread id for this conversation*/
    public static String mThreadId = "-1";
    
    /** The central handler for processing UI updates*/
    public static Handler mHandler = null;
    
	/** The SMS database URI */
	public static Uri mSmsUri = Uri.parse("content://sms/");	
	/** The MMS database URI */
	public static Uri mMmsUri = Uri.parse("content://mms/");	
	
	/**
	 * Set while the background APN lookup started in onActivityCreated runs, so that a later
	 * instance does not start another lookup.
	 */
	static boolean apnSearchActive = false;
	
	/**
	 * True while doAds runs. doAds resets it at its end, including after a caught exception.
	 */
	static boolean showingAd = false;
	
	/** The main message cursor adapter */
	SmsListCursorAdapter mListCursorAdapter;
	
	/** The cursor for loading the ListView*/
	SortCursor mListViewSortCursor;
	
	/** The cursor for the contacts MultiAutoCompleteTextView*/
	Cursor mAutoCompleteCursor;
	
	/** The options menu */
	Menu mMenu;
	
	/** The cursor adapter for the contact MultiAutoCompleteTextView*/
	SimpleCursorAdapter mSimpleContactAdapter;
	/**
	 * Holds the most recent cursor built by getConversationSortCursor. It is static, so every
	 * caller shares it.
	 */
	static SortCursor mSortCursor = null;
	
	/**
	 * Target length in pixels of the longest side that getThumbnail samples an image down toward.
	 */
	static int THUMBNAIL_SIZE = 320;
	
	/** The persistent shared preferences */
	PersistentSharedPreferences mPrefs;

	/** The current conversation reference */
	public Conversation mConversation;
	
	/** The current contact list for this conversation */
	ContactList mRecipients;	
	
	/** The working message reference */
	TFWorkingMessage mWorkingMsg;
	
	/** The new conversation flag */
	String mNewConversation = "";
	
	/** A Media content observer for SMS messages from the carrier */
	SmsContentObserver mSmsObserver = null;
	
	/** A Media content observer for MMS messages from the carrier */
	MmsContentObserver mMmsObserver = null;
		
	/** A Media content observer for contact updates*/
	ContactsObserver mContactsObserver = null;
	
	/** A Media content observer for the local storage SD card */
	ImageStoreObserver mImageStoreObserver = null;
	
   /** The file name to save temporal image on SD card */
	private static final String PHOTO_FILE_NAME = "tempmms.jpg";
	
	/** Indicates that the accompanying Intent is an image selection */
	static final int SELECT_PICTURE = 1;
	
	/** Indicates that the accompanying Intent is a camera selection*/
	static final int TAKE_PICTURE = 2;
	
	/** Indicates that the accompanying Intent is a video selection */
	static final int SELECT_VIDEO = 3;
	
	/** Indicates that the accompanying Intent is a video capture */
	private static final int TAKE_VIDEO = 4;
	
	/** URI for the MMS */
	private String mMmsToSendUri;
	/**
	 * Set when media is forwarded or shared in. When non-empty it replaces mMmsToSendUri as the
	 * MMS preview and attachment source; onActivityResult clears it once new media is picked.
	 */
	public Uri mForwardUri;
	
	/** The currently visible activity display state */
	private String mCurrentActivityDisplayState;
	
	/**
	 * The MediaStore row reserved before a camera capture. After a photo, getLastImageUri replaces
	 * it with the resized copy it inserts.
	 */
	private Uri mCapturedImageURI;
	
	/**
	 * Number of rows removed by the latest deleteMessagesFromContentProvider call, summed over the
	 * SMS and MMS providers.
	 */
	int mNumDeleted = 0;
	
	/**
	 * Text carried by a forward. configureMmsSmsButtons and configureEditContact place it in the
	 * SMS field until a send empties it.
	 */
	String mCopiedMessage;
	String mMessageId;
	Uri mSendSmsUri;

	/**
	 * Kept so reloadConversation can restore the display state and MMS path from the same bundle
	 * that onCreateView used.
	 */
	Bundle mSavedInstanceState;
		
	/**
	 * The SMS and MMS compose layouts each hold a msgEditText and a sendButton.
	 * configureMmsSmsButtons fills these fields and toggles which layout is visible.
	 */
	View mSmsView;
	TextView mSmsTv;
	Button mSmsSendButton;
	
	Resources mResources;
	
	View mMmsView;
	TextView mMmsTv;
	Button mMsSendButton;
	
	/**
	 * Recipient field, shown only for new conversations. Its parsers in
	 * loadConversationFromNewMessageEdit and the onResume item click listener expect each number
	 * to be wrapped in < and >.
	 */
	MultiAutoCompleteTextView mEditContact;
	Contact mContact;
	View mHeaderView;
	
	/**
	 * mUnlockReceiver clears the locked list background that the START_FROM_UNLOCK branch sets.
	 * mEncryptedStateReceiver swaps the lock icon using the "encrypted" extra of ENCRYPTION_KEY
	 * broadcasts. Both are registered in onStart and released in onStop.
	 */
	BroadcastReceiver mUnlockReceiver;
	BroadcastReceiver mEncryptedStateReceiver;
	
	/**
	 * Created lazily by showAd, so it stays null until the first ad request. configureEditContact
	 * hides it while a new message is being composed.
	 */
	DfpAdView mAdView;
	ListView mListView;
	long mListBackgroundColor;
	/**
	 * Obtained in onResume. While it is active, the attach menu does not open, the promo thread
	 * shows its hint text, and a send click starts its messages instead of sending text.
	 */
	private PromoConversationManager mPromoManager;
	
	/**
	 * Assumes the hosting activity is an ASSlidingFragmentActivity; the cast throws for any other
	 * activity.
	 */
	public ASSlidingFragmentActivity getASActivity(){
		return (ASSlidingFragmentActivity) getActivity();
	}

	SlidingMenu mSlidingMenu; 
	
	/**
	 * Runs when the sliding menu closes and the conversation shows again. The thread's unseen
	 * count is cleared, the listing adapter is told its data changed, the message notification is
	 * cancelled, and the menu shows encryption instead of settings.
	 */
	SlidingMenu.OnCloseListener mSliderClose = new SlidingMenu.OnCloseListener(){
		@Override
		public void onClose() {
			if(getActivity()!=null){
				MessagingNotification.clearUnseenCount(getActivity(), getActiveThreadId());				
				ConversationsListingFragment listFragment = (ConversationsListingFragment) 
						getActivity().getSupportFragmentManager().findFragmentByTag(ConversationsListingFragment.class.getName());
				listFragment.mConversationListAdapter.notifyDataSetChanged();
				MessagingNotification.cancelNotification(getActivity(), MessagingNotification.NOTIFICATION_ID);			
				
				if(mMenu!=null){
					mMenu.findItem(R.id.settings).setVisible(false);
					mMenu.findItem(R.id.encryption).setVisible(true);	
				}
			}
		}
	};
	
	/**
	 * Runs once the sliding menu has fully opened over the conversation. The draft is saved with a
	 * toast, the keyboard is hidden after 500 ms, and settings replaces encryption in the menu.
	 */
	SlidingMenu.OnOpenedListener mSliderOpened = new SlidingMenu.OnOpenedListener(){
		@Override
		public void onOpened() {
			saveDraft(true);
			mFragmentView.postDelayed(new Runnable(){
				@Override
				public void run() {
					if(null!=getActivity()){
						InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						if(imgr!=null && getView()!=null)imgr.hideSoftInputFromWindow(getView().getWindowToken(), 0);
					}
				}
			}, 500);
			
			if(mMenu!=null){
				mMenu.findItem(R.id.settings).setVisible(true);
				mMenu.findItem(R.id.encryption).setVisible(false);
			}
		}
		
	};
	
	/**
	 * Re-queries phone contacts whose display name starts with the typed text. Typing "Jo" binds
	 * "Jo%" to the LIKE placeholder, so a name such as "John" matches. The recipient adapters
	 * built in reloadConversation and onResume install this provider.
	 */
	FilterQueryProvider mFilterQueryProvider = new FilterQueryProvider(){
		@Override
		public Cursor runQuery(CharSequence s) {
			// the query is run exactly when the contacts dropdown list is going to appear
			String selection = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?";
			String[] selectionArgs = {s+"%"};
			return mContentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
					new String[]{"_id", "display_name", "data1"}, selection, selectionArgs, null);
		}
	};
	
	/**
	 * Same prefix match as mFilterQueryProvider, with a 15-row limit passed through the sort-order
	 * argument. The adapters built here install the other provider.
	 */
	FilterQueryProvider mFilterQueryProviderFast = new FilterQueryProvider(){
		@Override
		public Cursor runQuery(CharSequence s) {
			// the query is run exactly when the contacts dropdown list is going to appear
			String selection = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?";
			String[] selectionArgs = {s+"%"};
			return mContentResolver.query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
					new String[]{"_id", "display_name", "data1"}, 
					selection
					, selectionArgs, " limit 15");
		}
	};
	
	
	/**
	 * Registered for TRANSACTION_COMPLETED_ACTION in onResume and in reloadConversation, and
	 * unregistered in onStop.
	 */
	UpdateViewReceiver mUpdateViewReceiver = new UpdateViewReceiver();
	ContentResolver mContentResolver;
	
	/**
	 * Receives the confirm, cancel and select-all choices of the multi-delete overlay opened from
	 * the options menu.
	 */
	SelectionCallbackHandler callbackHandler = new SelectionCallbackHandler();
	View mFragmentView;
	
	/** Resolves drawable resources by name for Html rendering */
	public Html.ImageGetter imageGetter = new Html.ImageGetter(){
		@Override
		public Drawable getDrawable(String source) {
			// The src attribute of an img tag names a drawable resource in this package. An
			// unknown name resolves to id 0 and yields null. A found drawable gets bounds equal to
			// its intrinsic size, so the text layout can reserve room for it.
			Drawable d = null;
			try{
				int id = getResources().getIdentifier(source, "drawable", getActivity().getPackageName());
				if(id == 0){
					d = null;
				}else{
					d = getResources().getDrawable(id);
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				}
			}catch(Exception e){
				TFLogger.logEvent(DEBUG_TAG, e);
			}
			return d;
		}
	};
	
	/**
	 * The protocol, attachment, pending-limit and attachment-error callbacks from the working
	 * message are accepted and ignored.
	 */
	@Override
	public void onProtocolChanged(boolean mms) {
	}
	
	@Override
	public void onAttachmentChanged() {
	}
	
	@Override
	public void onPreMessageSent() {
		mHandler.sendEmptyMessage(HANDLER_SHOW_SENDING);
	}
	
	/**
	 * Counts one more ad event and clears the stored draft for this thread, or for "compose". It
	 * then deletes mSendSmsUri when one is pending and signals HANDLER_SHOW_SENT.
	 */
	@Override
	public void onMessageSent() {
		long numAdEvents = EditPreferencesActivity.getNumberOfAdEvents(getActivity());
		EditPreferencesActivity.setNumberOfAdEvents(getActivity(), numAdEvents+1);
		clearDraft();
		if (mSendSmsUri != null){
            mContentResolver.delete(mSendSmsUri, null, null);
            mSendSmsUri = null;
		}
		mHandler.sendEmptyMessage(HANDLER_SHOW_SENT);
	}
	
	@Override
	public void onMaxPendingMessagesReached() {
	}
	
	@Override
	public void onAttachmentError(int error) {
	}

	/**
	 * Inflates the conversation layout and restores the compose state. The display state and
	 * pending MMS path come from the saved bundle when the fragment is recreated, otherwise from
	 * preferences. Both use keys prefixed by the current static thread id, e.g. "42
	 * ACTIVITY_STATE". A missing state falls back to SMS.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){		
		super.onCreateView(inflater, container, savedInstanceState);
		mFragmentView = inflater.inflate(R.layout.conversation, container,false);
		mResources = getResources();
		Intent intent = getActivity().getIntent();
		long startTime = System.currentTimeMillis();
		
		// Launches from the unlock screen or from a notification dismiss the keyguard and turn the
		// screen on. onPause clears these window flags again.
		if(intent.getAction()!=null && (intent.getAction().equals("START_FROM_UNLOCK") || intent.getAction().equals("FROM_NOTIFICATION"))){
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
		
		TextView tv = (TextView) mFragmentView.findViewById(R.id.conversationStatusText);
		
		// The draft cache and contact lookups are initialised before any code below reads them.
		DraftCache.init(getActivity());
		
		// The saved instance state
		mSavedInstanceState = savedInstanceState;
				
		tv.setVisibility(View.INVISIBLE);
		
		mContentResolver = getActivity().getContentResolver();
		ProcessMessagesService.clearNewMessageIndicator(getActivity());
		
		mPrefs = PersistentSharedPreferences.getInstance(getActivity());
		Contact.init(getActivity());
		
		if (savedInstanceState != null) {
			mCurrentActivityDisplayState = savedInstanceState.getString(mThreadId + " ACTIVITY_STATE");
			mMmsToSendUri = savedInstanceState.getString(mThreadId + " MMS_URI");
		}else{
			mCurrentActivityDisplayState = mPrefs.getString(mThreadId + " ACTIVITY_STATE");
			mMmsToSendUri = mPrefs.getString(mThreadId + " MMS_URI");
		}
		
		if (mCurrentActivityDisplayState == null){
			mCurrentActivityDisplayState = ACTIVITY_SMS_STATE;
		}

		configureEditContact();
		Log.d("TIMER:"+DEBUG_TAG+":onCreate():setBackgroundColor","Exectution: "+(System.currentTimeMillis()-startTime));
				
		// Attachment choices are matched by their position in mms_attachment_list: 0 is a gallery
		// image, 1 a camera photo, 2 a gallery video and 3 a camera video. Each result comes back
		// to onActivityResult under the matching request code.
		mAttachButton = (ImageButton) mFragmentView.findViewById(R.id.insertMms);
		
		mAttachButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				// The chooser opens only when an MMS APN is available and no promo conversation is
				// running. checkMmsAPNSettings may show its own dialog instead.
				if(checkMmsAPNSettings(getActivity()) && !mPromoManager.active())	{
					final CharSequence[] items = getResources().getStringArray(R.array.mms_attachment_list);
					AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
					builder.setTitle(getResources().getString(R.string.mms_action));
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int item) {
							
						    if (items[item].equals(items[0])){ // image from sdcard
						    	Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								getActivity().setIntent(intent);
								startActivityForResult(intent, SELECT_PICTURE);
						    }else if (items[item].equals(items[1])){ // capture image from camera
								// A MediaStore row is inserted first so the camera writes to a
								// known URI. The URI is kept in mCapturedImageURI for
								// onActivityResult.
								ContentValues values = new ContentValues();
								values.put(MediaStore.Images.Media.TITLE,PHOTO_FILE_NAME);
								mCapturedImageURI = mContentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
								getActivity().setIntent(intent);
					    		startActivityForResult(intent, TAKE_PICTURE);
						    }else if (items[item].equals(items[2])){ // video from sdcard
						    	Intent intent = new Intent();
						        intent.setType("video/*");
						        intent.setAction(Intent.ACTION_GET_CONTENT);
						        getActivity().setIntent(intent);
						        startActivityForResult(Intent.createChooser(intent, "Select Video"), SELECT_VIDEO);
						    }else if (items[item].equals(items[3])){ // video from camera
								// A video capture reserves its output row in the video store, also
								// under mCapturedImageURI.
								ContentValues values = new ContentValues();
								values.put(MediaStore.Images.Media.TITLE,PHOTO_FILE_NAME);
								mCapturedImageURI = mContentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
								Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
								intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
								getActivity().setIntent(intent);  
					    		startActivityForResult(intent, TAKE_VIDEO);
						    }
						    
						}
					});
				    //create the dialog
				    AlertDialog alert = builder.create();
				    alert.show();
				}
			}
		});
		
		// configureEditContact above may already have found the field, so the lookup runs only
		// when it is still null.
		if(mEditContact == null)mEditContact = (MultiAutoCompleteTextView) mFragmentView.findViewById(R.id.contact);
		
		mListView = (ListView) mFragmentView.findViewById(android.R.id.list);	
		mListView.setOnCreateContextMenuListener(this);
		mListView.setOnScrollListener(mScrollListener);
		registerForContextMenu(mListView);	
		// When the root view is more than 100 px taller than this fragment's view, the same
		// CONVERSATIONLIST_STOPPED broadcast is sent that idle scrolling and list loading send.
		mFragmentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

		    @Override
		    public void onGlobalLayout() {
		        int heightDiff = mFragmentView.getRootView().getHeight() - mFragmentView.getHeight();
		        if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
		        	getActivity().sendBroadcast(new Intent("CONVERSATIONLIST_STOPPED"));	
		        }
		    }
		});
		
		// Kept for the slider listeners attached in onResume, and for onContextItemSelected, which
		// yields while the menu is showing.
		mSlidingMenu = ((ASSlidingFragmentActivity)getActivity()).getSlidingMenu();
	
		return mFragmentView;
	}
	
	/**
	 * Enables the options menu and opens the encryption dialog when the Intent asks for it. On API
	 * 17 and 18 only, it also starts a low-priority APN lookup when no usable MMSC is stored. The
	 * extra is removed and the Intent written back so a later pass does not reopen the dialog.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		final Intent intent = getActivity().getIntent();	
		
		if(intent!=null && intent.getBooleanExtra("show_encryption_settings", false)){
			mThreadId = intent.getStringExtra("thread_id");
			EncryptConversationUI.showAlert(getActivity());
			intent.removeExtra("show_encryption_settings");
			getActivity().setIntent(intent);
		}		
		
		Thread t = new Thread(new Runnable(){
			@Override public void run() {
				apnSearchActive = true;
				TransactionSettings.getAPNValues(getActivity());
				apnSearchActive = false;
			}
		});
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && !apnSearchActive 
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){ // only on API 17 and 18
			// A stored MMSC of null, "<Not Set>" or "default" counts as missing.
			String mmsc = mPrefs.getString("apn_mmsc");
			if(mmsc==null ||"<Not Set>".equals(mmsc) || "default".equals(mmsc)){
				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
			}
		}
	}
	
	/**
	 * Static, so observers and other screens can read the thread currently shown. An empty string
	 * means a new message.
	 */
	public static String getActiveThreadId(){
		return mThreadId;
	}
	
	/**
	 * The MMS query in getConversationSortCursor projects only _id and date, so a row without a
	 * body column is taken to be MMS. Any exception during the read, not only a missing column,
	 * also yields true.
	 */
	public static boolean isMmsMessage(Cursor c){
		boolean result = true;
		try{
			c.getString(c.getColumnIndexOrThrow("body"));
			result = false;
		}catch(Exception e){
			
		}
		return result;
	}
	
	/**
	 * Tapping an MMS row opens its image through MmsDataManager. SMS rows get only the default
	 * handling.
	 */
	@Override
	public void onListItemClick(ListView parent, View view, int position, long id) {
		super.onListItemClick(parent, view, position, id);
		SortCursor msgCursor = (SortCursor) parent.getItemAtPosition(position);
		
		if(isMmsMessage(msgCursor)){
			MmsDataManager.showMmsImage(getActivity(), String.valueOf(msgCursor.getInt(msgCursor.getColumnIndex("_id"))), 1);
		}
	}
	
	/**
	 * Restores the banner header and its text. The new-message paths in readIntent replace it with
	 * a white header and hide the text.
	 */
	public void showInitialHeaderState(){
		View header = mFragmentView.findViewById(R.id.header);
		header.setBackgroundDrawable(getResources().getDrawable(R.drawable.banner_header));
		TextView headerText = (TextView) mFragmentView.findViewById(R.id.header_textview);
		headerText.setVisibility(View.VISIBLE);
	}
	
	//It's important that the handlers return true if everything was successful
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateContextMenu adds each item with the row position as its order, so getOrder
		// recovers the message row. Choices are matched by their title text. While the sliding
		// menu is showing, false is returned so the menu's own fragment handles the click.
		boolean result = true;
		if (mSlidingMenu.isMenuShowing()) {
			//Display the regular menu
			result = false;
		}else{
			final int selectedRow = item.getOrder();
			SortCursor msgCursor = (SortCursor) getListAdapter().getItem(selectedRow);
	
			final int recordId = msgCursor.getInt(msgCursor.getColumnIndex("_id"));
			if (getResources().getString(R.string.delete_message).equals(item.getTitle())) {
				// SMS and MMS ids are independent of each other, so the delete targets only the
				// provider the row came from.
				final Uri store = isMmsMessage(msgCursor) ? mMmsUri : mSmsUri;
				AlertDialog.Builder delete = new AlertDialog.Builder(getActivity());
				delete.setTitle(getResources().getString(R.string.delete_message_warning));
				delete.setIcon(R.drawable.ic_launcher);
				delete.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}
				});
				delete.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do the delete operation here
						deleteMessagesFromContentProvider("_id="+recordId, store);
						MmsDataManager.mBitmapCache.remove(String.valueOf(recordId));
						Toast.makeText(getActivity(), getResources().getString(R.string.message_deleted),Toast.LENGTH_LONG).show();
					}			
				});
				delete.create().show();
			} else if (getResources().getString(R.string.forward).equals(item.getTitle())) {
				// create a new conversation with the text in it and any attached media
				final Intent intent = new Intent();
				intent.setAction("START_NEW_CONVERSATION_FORWARD_MESSAGE");
				String body = "";
				String uriString = "";
				if(!isMmsMessage(msgCursor)){
					body = msgCursor.getString(msgCursor.getColumnIndex("body"));
					intent.putExtra("copied_message", body);
					intent.putExtra("message_uri", "");
				} else{
					Long id = msgCursor.getLong(msgCursor.getColumnIndex("_id"));
					uriString = mSmsUri.toString();
					if(isMmsMessage(msgCursor)){
						uriString = mMmsUri.toString();
					}
					uriString = uriString+id;
					intent.putExtra("copied_message", "");
					intent.putExtra("message_uri", uriString);
				}
				getActivity().setIntent(intent);
				reloadConversation();
			} else if (getResources().getString(R.string.copy_message).equals(item.getTitle())) {
				ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				String body = msgCursor.getString(msgCursor.getColumnIndex("body"));
				clipboard.setText(body);
				Toast.makeText(getActivity(), getResources().getString(R.string.message_copied),Toast.LENGTH_LONG).show();
			} else if(getResources().getString(R.string.bubble_settings).equals(item.getTitle())){
				Intent intent = new Intent(getActivity(), BubblePreferences.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return true;
			} else if(getResources().getString(R.string.decipher_messages).equals(item.getTitle())){				
				// Shows the decrypted body when the conversation has a key and CipherUtils
				// recognises the body as encrypted; otherwise it shows a plain notice. Any
				// exception is swallowed and no dialog appears.
				try{
					AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
					dlg.setTitle(getResources().getString(R.string.decipher_messages));							
					String body = msgCursor.getString(msgCursor.getColumnIndex("body"));	
					EncryptionKey key = mConversation.getEncryptionKey(0);
					if(key!=null && CipherUtils.isEncryptedString(body)){
						dlg.setMessage(CipherUtils.decrypt(body, key.mKeyValue));
					}else{
						dlg.setMessage("Text is not private");
					}
					dlg.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dlg.show();
				}catch(Exception e){
						
				}
			}
			
			// Every branch except bubble settings falls through to the superclass result.
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		try{
			if (v.getId() == android.R.id.list) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			    SortCursor msgCursor = (SortCursor) getListView().getAdapter().getItem(info.position);
			    String[] items = null;
			    
			    // MMS rows get their own option list. For secure conversations the forward and
			    // copy entries are left out.
			    if(isMmsMessage(msgCursor)){
			    	items = getResources().getStringArray(R.array.conversation_message_options_list_mms);
			    }else{
					items = getResources().getStringArray(R.array.conversation_message_options_list);	    	
			    }
			    for (int i = 0; i < items.length; i++) {
			    	if(mConversation.isSecure()){
			    		if(!items[i].equals(getResources().getString(R.string.forward)) && !items[i].equals(getResources().getString(R.string.copy_message))){
			    			// The row position is passed as each item's order, which
			    			// onContextItemSelected reads back with getOrder.
			    			menu.add(Menu.NONE, i, info.position, items[i]);
			    		}
			    	}else{
			    		menu.add(Menu.NONE, i, info.position, items[i]);
			    	}
			    }
			}
		}catch(Exception e){
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		try {
			// Keys are prefixed with the thread id, matching what onCreateView and
			// reloadConversation read. The MMS path is written only when set.
			outState.putString(mThreadId + " ACTIVITY_STATE", mCurrentActivityDisplayState);					
			if (mMmsToSendUri != null){
				outState.putString(mThreadId + " MMS_URI", mMmsToSendUri);
			}
		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}
		
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Marks the conversation screen active and builds a fresh mHandler with its observers bound to
	 * it. It also registers the unlock and encryption receivers and starts a low-priority thread
	 * that refreshes the ad profile from the server when due. mHandler is static, so it refers to
	 * the handler of whichever instance started last.
	 */
	@Override
	public void onStart(){
		super.onStart();
		
		try{
			SharedPreferencesManager.getInstance(getActivity()).putBooleanComplex(SharedPreferencesManager.CONVERSATION_ACTIVITY_ACTIVE, true);
			
			useAnimations = EditPreferencesActivity.showConversationTranslateAnimations(getActivity());
			MessagingNotification.init(getActivity());
			DownloadManager.init(getActivity());
			DownloadManager.registerRoamingStateListener(getActivity());
			
			// The handler is created here on the main thread, so observer callbacks and posted
			// messages run SmsMmsHandlerCallback on that thread.
			mHandler = new Handler(new SmsMmsHandlerCallback());				
			mSmsObserver = new SmsContentObserver(mHandler);
			mMmsObserver = new MmsContentObserver(mHandler);
			mContactsObserver = new ContactsObserver(mHandler);
			mImageStoreObserver = new ImageStoreObserver(mHandler);
			
	
	    	mUnlockReceiver = new BroadcastReceiver(){
				@Override public void onReceive(Context context, Intent intent){
					if(getListView()!=null)getListView().setBackgroundDrawable(null);
				}
			};
	        IntentFilter filter = new IntentFilter();
	        filter.addAction(Intent.ACTION_USER_PRESENT);
	        getActivity().registerReceiver(mUnlockReceiver,filter);
			
	        mEncryptedStateReceiver = new BroadcastReceiver(){
				@Override public void onReceive(Context context, Intent intent){
					boolean encryptState=intent.getBooleanExtra("encrypted", false);
					if(mMenu!=null && mResources!=null){
						com.actionbarsherlock.view.MenuItem item = mMenu.findItem(R.id.encryption);
						if(encryptState){
							item.setIcon(mResources.getDrawable(R.drawable.ic_locked));
						}else{
							item.setIcon(mResources.getDrawable(R.drawable.ic_unlocked));
						}
					}				
				}
			};
	        IntentFilter encryptFilter = new IntentFilter();
	        encryptFilter.addAction("ENCRYPTION_KEY");
	        getActivity().registerReceiver(mEncryptedStateReceiver,encryptFilter);
	        
	        Thread updateServerInfoThread = new Thread(){
	        	@Override
	        	public void run(){
	        		if(TFWebHelper.isItTimeToTalkToTheServer(getActivity())){
	        			TFWebHelper.getGlobalAdProfile(getActivity(), false);
	        		}
	        	}
	        };
	        
	        updateServerInfoThread.setPriority(Thread.MIN_PRIORITY);
	        updateServerInfoThread.start();
	        
	        Intent utilityService = new Intent(getActivity(), TFUtilityService.class);
	        getActivity().startService(utilityService);
	        
	        TFAdProfile.PrivateAdProfile.getFirstUseDateMs(PersistentSharedPreferences.getInstance(getActivity()));
	        TFLogger.start(getActivity(), EditPreferencesActivity.useFlurry(getActivity()));			
		}catch(Exception e){
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}
	
	/**
	 * Plays the curtain-hide animation on the list. reloadConversation plays the matching show
	 * animation.
	 */
	public void fadeOutContent(){
		Animation fadeOut = AnimationUtils.loadAnimation(getActivity(),R.anim.alpha_hide_quick_message_curtain);
		getListView().setAnimation(fadeOut);
    	fadeOut.start();
	}
	
	/**
	 * The reload runs only if the fragment is still attached when the delay ends.
	 */
	public void reloadConversationDelayed(int delay){
		mFragmentView.postDelayed(new Runnable(){
			@Override
			public void run() {
				if(getActivity()!=null){
					reloadConversation();
				}
			}
		}, delay);
	}
	
	/**
	 * Full refresh, used after forwarding and by delayed reloads. It flushes the message cache,
	 * re-runs readIntent on the current activity Intent and restores the display state for the
	 * resulting thread id. It then rebuilds the compose area and recipient field, registers
	 * observers, rebuilds the contact autocomplete adapter, marks the thread read and active, and
	 * fades the list in.
	 */
	public void reloadConversation(){
		SmsListCursorAdapter.mMessageCache.evictAll(); // flush the message cache
		getActivity().setTitle(getString(R.string.refreshing));
		// Reset before readIntent so that drafts and the recipient field treat the thread as
		// existing, unless the Intent's branch sets it back to "true".
		mNewConversation = "false";
		readIntent(getActivity().getIntent());		
		// Restored after readIntent because the keys depend on the thread id it sets. For example,
		// opening thread 42 reads "42 ACTIVITY_STATE" and "42 MMS_URI".
		if (mSavedInstanceState != null) {
			mCurrentActivityDisplayState = mSavedInstanceState.getString(mThreadId + " ACTIVITY_STATE");
			mMmsToSendUri = mSavedInstanceState.getString(mThreadId + " MMS_URI");
		}else{
			mCurrentActivityDisplayState = mPrefs.getString(mThreadId + " ACTIVITY_STATE");
			mMmsToSendUri = mPrefs.getString(mThreadId + " MMS_URI");
		}
		
		if (mCurrentActivityDisplayState == null){
			mCurrentActivityDisplayState = ACTIVITY_SMS_STATE;
		}
		configureMmsSmsButtons(mCurrentActivityDisplayState, null);		
		setMenuVisibility(true);
		configureEditContact();
		if(mRecipients==null || mRecipients.size() == 0){
			getActivity().setTitle(getResources().getString(R.string.new_message));
		}else{
			setContactViews();
		}	
		
		if (mContentResolver == null){mContentResolver = getActivity().getContentResolver();}
		mContentResolver.registerContentObserver(Uri.parse("content://sms/inbox"), true , mSmsObserver);			
		mContentResolver.registerContentObserver(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, true, mContactsObserver);
		mContentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mImageStoreObserver);
		
		getActivity().registerReceiver(mUpdateViewReceiver, new IntentFilter("android.intent.action.TRANSACTION_COMPLETED_ACTION"));
				
		// Unfiltered cursor over every phone contact. The filter provider replaces it as the user
		// types.
		mAutoCompleteCursor =mContentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
				new String[]{"_id", "display_name", "data1"}, null, null, null);
		
		// simple cursor adapter & its FilterQueryProvider
		String[] from = {"display_name", "data1"};
		mSimpleContactAdapter = new SimpleCursorAdapter(getActivity(),
		    R.layout.simple_contact, mAutoCompleteCursor,
		    from, 
		    new int[] {R.id.simpleContactName, R.id.simpleContactNumber});
		
		mSimpleContactAdapter.setFilterQueryProvider(mFilterQueryProvider);
		
		// set cursor to string converter for the SimpleCursorAdapter
		mSimpleContactAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter(){
			// Turns a picked contact row into the text inserted in the recipient field. As a side
			// effect of the pick, it rechecks the send button.
			public CharSequence convertToString(Cursor cursor) {
				final int columnIndex = cursor.getColumnIndexOrThrow("data1");
			    final String phoneNumber = cursor.getString(columnIndex);
			    checkSendButtonEnabled();
				Contact contact;
				contact = Contact.get(phoneNumber, true);
				return contact.getNameAndNumber();
			}
		});
		markConversationRead(mConversation);
		
		// mark this conversation as the active one
		PersistentSharedPreferences.getInstance(getActivity()).putString("ACTIVE_CONVERSATION", mThreadId);
		
		// clear the new message indicator
		MessagingNotification.blockingUpdateNewMessageIndicator(getActivity(), false, false);
		
		Animation fadeIn = AnimationUtils.loadAnimation(getActivity(),R.anim.alpha_show_quick_message_curtain);
		getListView().setAnimation(fadeIn);
    	fadeIn.start();
	
		// The "refreshing" title set at the start is replaced by the recipients' display names
		// once loading is done.
		getActivity().setTitle(getDisplayName());
	}
	
	/**
	 * Re-reads the Intent, rebuilds the compose area, registers content observers and the
	 * transaction receiver, and binds the recipient autocomplete and slider listeners. It then
	 * marks the thread read and active. Finally it rewrites the Intent so later readIntent calls
	 * reopen the same thread: a launcher or LOADING_THEME start resumes the thread saved by
	 * onPause, and with no thread the sliding menu opens so the user can choose one.
	 */
	@Override
	public void onResume(){
		super.onResume();
		
		try{
			if (mPromoManager==null) mPromoManager = PromoConversationManager.getInstance(getActivity());
			readIntent(getActivity().getIntent());
			configureMmsSmsButtons(mCurrentActivityDisplayState, null);
			if (mContentResolver == null){mContentResolver = getActivity().getContentResolver();}
			mContentResolver.registerContentObserver(Telephony.Sms.CONTENT_URI, true , mSmsObserver);			
			mContentResolver.registerContentObserver(Uri.parse("content://mms"), false, mMmsObserver);
			mContentResolver.registerContentObserver(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, true, mContactsObserver);
			mContentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mImageStoreObserver);

			getActivity().registerReceiver(mUpdateViewReceiver, new IntentFilter("android.intent.action.TRANSACTION_COMPLETED_ACTION"));
					
			mAutoCompleteCursor =mContentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
					new String[]{"_id", "display_name", "data1"}, null, null, null);
			
			// simple cursor adapter & its FilterQueryProvider
			String[] from = {"display_name", "data1"};
			mSimpleContactAdapter = new SimpleCursorAdapter(getActivity(),
			    R.layout.simple_contact, mAutoCompleteCursor,
			    from, 
			    new int[] {R.id.simpleContactName, R.id.simpleContactNumber});
			
			mSimpleContactAdapter.setFilterQueryProvider(mFilterQueryProvider);
			
			// set cursor to string converter for the SimpleCursorAdapter
			mSimpleContactAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter(){
				public CharSequence convertToString(Cursor cursor) {
					final int columnIndex = cursor.getColumnIndexOrThrow("data1");
				    final String phoneNumber = cursor.getString(columnIndex);
				    checkSendButtonEnabled();
					Contact contact;
					contact = Contact.get(phoneNumber, true);
					return contact.getNameAndNumber();
				}
			});
			// The adapter is rebuilt on each resume because onPause closed the previous
			// autocomplete cursor.
			mEditContact.setAdapter(mSimpleContactAdapter);	
			
		    mEditContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {			    	
		        @Override
		        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		           
		        	// Takes the first number between < and >; for example, "Ann <5551234>, " gives
		        	// "5551234". Text with no "<" has no second element, so the indexing throws.
		        	String[] names = mEditContact.getText().toString().split("<");
					
					String thisContactPhoneNumber = names[1].split(">")[0];
					
					Contact contact = Contact.get(thisContactPhoneNumber, true);
					ContactList contactList = new ContactList();
					contactList.add(contact);	
					
					// Looks up or creates the conversation for this single contact and turns on
					// its encryption key. The selection listener runs next; configureEditContact
					// installed it earlier, in onCreateView.
					Conversation conv = Conversation.get(getActivity(), contactList, true);
					conv.activateEncryptionKey();
					// AutoCompleteTextView never calls its OnItemSelectedListener: a pick lands here
					mEditContact.getOnItemSelectedListener().onItemSelected(parent, view, position, id);
		        }
		    });
			
			mSlidingMenu.setOnOpenedListener(mSliderOpened);
			mSlidingMenu.setOnCloseListener(mSliderClose);
			
			markConversationRead(mConversation);
			
			// mark this conversation as the active one
			PersistentSharedPreferences.getInstance(getActivity()).putString("ACTIVE_CONVERSATION", mThreadId);
			Intent finishIntent = new Intent(UnlockActivity.END_UNLOCK_ACTIVITY);
			getActivity().sendBroadcast(finishIntent);
			
			// clear the new message indicator
			MessagingNotification.blockingUpdateNewMessageIndicator(getActivity(), false, false);	
			
			Intent intent = getActivity().getIntent();
			// A launcher or LOADING_THEME start restores the thread that onPause stored under
			// last_thread_id.
			if((intent.getCategories() != null && intent.getCategories().contains(Intent.CATEGORY_LAUNCHER)) || 
					intent.getBooleanExtra("LOADING_THEME", false)){
				mThreadId = SharedPreferencesManager.getInstance(getActivity()).getString("last_thread_id");
			}
			
			// readIntent has already run above with the old action, so these rewrites affect only
			// the next readIntent call, such as the one in reloadConversation.
			if(mThreadId != null && (!"".equals(mThreadId))){
				intent.setAction("FROM_NOTIFICATION");
				intent.putExtra("thread_id", mThreadId);
			}else{
				intent.setAction("START_NEW_CONVERSATION");
				mThreadId = "";
				if(mFragmentView != null){
					mFragmentView.postDelayed(new Runnable() {
						@Override public void run() {
							if(mSlidingMenu!=null)mSlidingMenu.showMenu(true);
						}
					}, 500);
				}
			}
			
		}catch(Exception e){
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}

	@Override
	public void onPause() {
		// Tears down per-visit state. It removes the multi-delete overlay, closes the autocomplete
		// cursor, clears the window flags set in onCreateView and drops the active-conversation
		// marker. It then saves the draft and records the thread for the next launch.
		super.onPause();		
		try{
			TextView tv = (TextView) ((View) mFragmentView.findViewById(R.id.send_sms)).findViewById(R.id.msgEditText);
			tv.getText().toString().equalsIgnoreCase("");
			
			RelativeLayout layout = (RelativeLayout) mFragmentView.findViewById(R.id.conversation_message_root);
			View v = mFragmentView.findViewById(R.layout.list_action_buttons);
			layout.removeView(v);
			SelectionOverlay.mShowSelection = false;
			if(mAutoCompleteCursor != null && !mAutoCompleteCursor.isClosed()){mAutoCompleteCursor.close();}		
			
			// clear the flags for screen wake and lock view
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | 
						WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | 
						WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			
			// drop the active conversation
			PersistentSharedPreferences.getInstance(getActivity()).putString("ACTIVE_CONVERSATION", "");
			
			saveDraft(true);
			
			if(VIEWED_MMS){
				getActivity().sendBroadcast (new Intent (Intent.ACTION_MEDIA_MOUNTED,
						Uri.parse ("file://" + Environment.getExternalStorageDirectory())));
			}
			// onResume reads this value back when the app is next started from the launcher.
			SharedPreferencesManager.getInstance(getActivity()).putString("last_thread_id", mThreadId);
		}catch(Exception e){
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}
	
	@Override
	public void onStop() {
		// Undoes onStart and the observer and receiver registrations made in onResume and
		// reloadConversation, then stops TFLogger.
		super.onStop();
		try{

			SharedPreferencesManager.getInstance(getActivity()).putBooleanComplex(SharedPreferencesManager.CONVERSATION_ACTIVITY_ACTIVE, false);
			
			if(mSmsObserver != null){mContentResolver.unregisterContentObserver(mSmsObserver);}
			if(mMmsObserver != null){mContentResolver.unregisterContentObserver(mMmsObserver);}
			if(mContactsObserver!= null){mContentResolver.unregisterContentObserver(mContactsObserver);}
			if(mImageStoreObserver!= null){mContentResolver.unregisterContentObserver(mImageStoreObserver);}
			if (mUpdateViewReceiver != null){getActivity().unregisterReceiver(mUpdateViewReceiver);}
			if (mUnlockReceiver!=null){getActivity().unregisterReceiver(mUnlockReceiver);}	
			if (mEncryptedStateReceiver!=null){getActivity().unregisterReceiver(mEncryptedStateReceiver);}
			DownloadManager.unregisterRoamingStateListener(getActivity());
			
			TFLogger.stop(getActivity());
		}catch(Exception e){
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}
   
	/**
	 * Acts on mThreadId: it clears that thread's unseen count and the native notifications.
	 * Nothing happens while a new message is being composed, because its thread id is empty.
	 */
	public void markConversationRead(Conversation conv){
		try{
			if (!"".equals(mThreadId) && (mThreadId != null)){
				MessagingNotification.clearUnseenCount(getActivity(), mThreadId);
				MessagingNotification.trickNativeNotificationsNuclear(getActivity());
			}		
		}catch(Exception e){
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}
	
	/**
	 * Returns the smaller of the rounded height and width ratios to the requested size, or 4 when
	 * the image fits the request on both sides. For example, a 1200x1600 image against 300x300
	 * gives round(5.33)=5 and round(4.0)=4, so the result is 4.
	 */
	public static int calculateInSampleSize(
	            BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    	// Raw height and width of image
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 4;
		
			if (height > reqHeight || width > reqWidth) {
			
				// Calculate ratios of height and width to requested height and width
				final int heightRatio = Math.round((float) height / (float) reqHeight);
				final int widthRatio = Math.round((float) width / (float) reqWidth);
			
				// Choose the smallest ratio as inSampleSize value
				inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
			}
			
			return inSampleSize;
	    }
	
	/**
	 * Used after TAKE_PICTURE to pick up the newest external image (highest _ID). It decodes the
	 * image subsampled, scales it to 480x640 or 640x480 by orientation and writes DCIM/resize.png.
	 * That file is then inserted as a new MediaStore image and its URI returned. If any step
	 * fails, the URI reserved before capture is returned unchanged.
	 */
	private Uri getLastImageUri(){
    	Cursor imageCursor = null;
    	try {
    		String[] imageColumns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
    		imageCursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, null, null, MediaStore.Images.Media._ID + " DESC");
    		
    		// cleanup for new image
    		System.gc();
    		
    		if (imageCursor != null && imageCursor.moveToFirst()) {
    		    int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
    		    String fullPath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
    		    
    		    Log.d(DEBUG_TAG,"getLastImageId::id " + id);
    		    Log.d(DEBUG_TAG,"getLastImageId::path " +fullPath);
    		    // Resize the image here
    					try {
    						String LargeImagePath = imageCursor.getString(imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
    							
    						BitmapFactory.Options options = new BitmapFactory.Options();
    						options.inJustDecodeBounds = true;
    						BitmapFactory.decodeFile(LargeImagePath, options);
    						// The first decode reads bounds only, so the full bitmap is decoded
    						// just once, at the chosen sample size.
    						options.inSampleSize = calculateInSampleSize(options, 300, 300);
    						options.inJustDecodeBounds = false;
    						Bitmap b = BitmapFactory.decodeFile(LargeImagePath, options);
    							
    						int width = 480; // for portrait
    						int height = 640; // for portrait
    						// Wider than tall counts as landscape. The scaling keeps only the
    						// source's orientation, not its exact aspect ratio.
    						if (b.getWidth() > b.getHeight()){ //for landscape
    							width = 640;
    							height = 480;
    						}					
    						Bitmap out = Bitmap.createScaledBitmap(b, width, height, false); // Resizes the bitmap for us
    						File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM); // Gets our directory
    			            File file = new File(dir, "resize.png"); // Create a file
    							try {
    								FileOutputStream fOut = new FileOutputStream(file);				
    								out.compress(Bitmap.CompressFormat.PNG, 80, fOut); // Saves the file in PNG format
    								fOut.flush();
    								fOut.close();	
    								b.recycle();
    								out.recycle();
    							} catch (Exception e) {
    								// Do Nothing!
    							}
    							
    						try{
    							// insertImage copies the file into MediaStore and returns the new
    							// content URI as a string.
    							String imgUri = android.provider.MediaStore.Images.Media.insertImage(mContentResolver, file.getPath(), null, null);
    							mCapturedImageURI = Uri.parse(imgUri);
    							imageCursor.close();
    							return mCapturedImageURI;
    						}catch(Exception e){
    							TFLogger.logEvent(DEBUG_TAG, e);
    						}
    					} catch (Exception e) {
    						TFLogger.logEvent(DEBUG_TAG, e);
    					}
    		    if(!imageCursor.isClosed()){imageCursor.close();}
    		} 
		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		} 
		return mCapturedImageURI;
    }
	
	/**
	 * A failure is only logged, and mRecipients keeps its previous value.
	 */
	public void readContact(Conversation conversation){
		try{
			mRecipients = conversation.getRecipients();
		}catch(Exception e){
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}
	
	/**
	 * Merges the thread's MMS and SMS rows into one SortCursor keyed on date; each provider is
	 * queried in ascending date order. Returns null for a null or empty thread id, which is what a
	 * new message has.
	 */
	public static SortCursor getConversationSortCursor(ContentResolver cr, String threadId){
		SortCursor sortCursor = null;
		if(threadId != null && (!"".equals(threadId))){
			Uri mmsUri = Uri.parse("content://mms");
			Uri smsUri = Uri.parse("content://sms");
			Uri smsDraftsUri = Uri.parse("content://sms/drafts");
			// Relies on the provider wrapping the selection in parentheses inside its WHERE
			// clause. This string closes that parenthesis and adds GROUP BY date, leaving one row
			// per timestamp from each provider.
			String selection = "thread_id=?) GROUP BY (date";
			String[] selectionArgs = new String[]{threadId};
			Cursor smsCursor = cr.query(smsUri, new String[]{"_id", "date", "type", "body"}, selection, selectionArgs, "date ASC");
			Cursor mmsCursor = cr.query(mmsUri, new String[]{"_id", "date"}, selection, selectionArgs, "date ASC");
			ConversationFragment.mSortCursor = new SortCursor(new Cursor[] {mmsCursor, smsCursor}, "date");
			sortCursor = ConversationFragment.mSortCursor;
		}
		return sortCursor;
	}
	
	/**
	 * Enabled by configureMmsSmsButtons unless a promo is active.
	 */
	ImageButton mAttachButton;
	public boolean useAnimations = false;
	
	/**
	 * Rebuilds the list adapter over a fresh merged cursor. The previous adapter's scroll-stopped
	 * receiver is unregistered before that adapter is replaced.
	 */
	protected void loadMessageAdapter(final boolean selectLastItem) {
		SortCursor sortCursor = getConversationSortCursor(mContentResolver, mThreadId);
		if(mListCursorAdapter != null){getActivity().unregisterReceiver(mListCursorAdapter.mScrollStoppedReceiver);}
		mListCursorAdapter = new SmsListCursorAdapter(this, sortCursor);
        setListAdapter(mListCursorAdapter);
        
        // The row count is used as the selection so the list opens at its newest messages. The
        // broadcast then reports that the list has settled.
        if(sortCursor != null){
        	int selectedId = sortCursor.getCount();
        	if(mListView!=null)mListView.setSelection(selectedId);
        	getActivity().sendBroadcast(new Intent("CONVERSATIONLIST_STOPPED"));
        }
	}
	
	/**
	 * Central dispatcher: the Intent action decides which thread is shown and how the compose area
	 * starts. Launcher, LOADING_THEME and MAIN starts become START_NEW_CONVERSATION with the
	 * sliding menu opened. SENDTO and the default branch open a thread, SEND attaches shared
	 * media, and the forward and new-message actions clear the thread. UPDATE_THREAD reloads the
	 * list, and FROM_NOTIFICATION opens its thread unless multiple_threads is set. Any exception
	 * is logged and the remaining steps are skipped.
	 */
	public void readIntent(Intent intent){
		try{
			if (intent != null){
				Contact.init(getActivity());
				boolean add = false;
				showInitialHeaderState();
				MmsDataManager.mBitmapCache.evictAll();
				final ASSlidingFragmentActivity activity = (ASSlidingFragmentActivity) getSherlockActivity();
				// Launch-style Intents are rewritten in place, so the branch tests below and later
				// readIntent calls see START_NEW_CONVERSATION. Removing the launcher category
				// stops this branch from matching the same Intent again.
				if ((intent.getCategories() != null && intent.getCategories().contains(Intent.CATEGORY_LAUNCHER)) || 
						intent.getBooleanExtra("LOADING_THEME", false) || (intent.getAction()!=null && intent.getAction().contains("android.intent.action.MAIN"))){
					// we were launched from the app launcher, so lets bring up the conversation view
					intent.setAction("START_NEW_CONVERSATION");
					intent.putExtra("multiple_threads", true);
					add = true;
					intent.removeCategory(Intent.CATEGORY_LAUNCHER);
				} 
								
				if (intent.getAction() != null &&  intent.getAction().equals("android.intent.action.SENDTO")){
					// compose a message to the number of the smsto: uri
					String contactPhoneNumber = Uri.decode(intent.getDataString()).replace("smsto:", "");
					// For example, data of smsto:5551234 leaves "5551234" once decoded and
					// stripped of the prefix.
					String uri = "@value sms:"+ contactPhoneNumber; 
					mConversation = Conversation.get(getActivity(), Uri.parse(uri), true);
					mThreadId = String.valueOf(mConversation.getThreadId());
					loadSavedDrafts();
					mRecipients=mConversation.getRecipients();
					Calendar firstUseCal = Calendar.getInstance();
					firstUseCal.setTimeInMillis(TFAdProfile.PrivateAdProfile.getFirstUseDateMs(mPrefs));
					long currentTimeMs = System.currentTimeMillis();
					Calendar dateCal = Calendar.getInstance();
					dateCal.setTimeInMillis(currentTimeMs);
					// The ad is requested on every SENDTO open, without the seven-day check that
					// the other branches apply.
					showAd(getActivity());
					if(mConversation.getRecipients().size() > 0){
						readContact(mConversation);
					}
					setContactViews();
					this.loadMessageAdapter(true);
					configureEditContact();
					
					FlurryAgent.logEvent("Conversation START_SEND_TO");
				} else if (intent.getAction() != null &&  intent.getAction().equals("android.intent.action.SEND")){
					// content shared from another app
					if(intent.getExtras() != null && intent.getExtras().containsKey("android.intent.extra.STREAM")) {					
						try {
							// Shared media starts a new conversation only when none is open;
							// otherwise the attachment goes to the current thread.
							if (mConversation == null){
								mNewConversation = "true";
								mThreadId = "";
								mConversation = null;
								mRecipients = null;
							}
							
							setContactViews();	
							
							View header = mFragmentView.findViewById(R.id.header);
							header.setBackgroundDrawable(getResources().getDrawable(R.color.white));
							TextView headerText = (TextView) mFragmentView.findViewById(R.id.header_textview);
							headerText.setVisibility(View.INVISIBLE);
							
							configureEditContact();
							Uri uri = (Uri) intent.getExtras().getParcelable(Intent.EXTRA_STREAM);
							mForwardUri = uri;
							
							// The stream URI's path becomes the MMS attachment. With add false,
							// the conversation content is shown afterwards if a conversation is
							// loaded.
							configureMmsSmsButtons(ACTIVITY_MMS_STATE, uri);
							add = false;
						} catch (Exception e) {
							Log.e(getClass().getName(), e.toString());
						}
					} else {
						intent.getExtras().containsKey("android.intent.extra.TEXT");
					}
				} else if(intent.getAction() != null && intent.getAction().equals("START_FROM_UNLOCK")){
					// This launch reads the "threadId" extra, unlike the "thread_id" extra used by
					// the other branches. The locked background set here is cleared by
					// mUnlockReceiver on ACTION_USER_PRESENT.
					mThreadId = intent.getStringExtra("threadId");	
					mConversation = Conversation.get(getActivity(), Long.valueOf(mThreadId), true);
					getListView().setBackgroundDrawable(getResources().getDrawable(R.drawable.locked_background));
					readContact(mConversation);
					setContactViews();
					mNewConversation = "false";
					configureEditContact();
					loadSavedDrafts();
					this.loadMessageAdapter(true);
					
					Calendar firstUseCal = Calendar.getInstance();
					firstUseCal.setTimeInMillis(TFAdProfile.PrivateAdProfile.getFirstUseDateMs(mPrefs));
					long currentTimeMs = System.currentTimeMillis();
					Calendar dateCal = Calendar.getInstance();
					dateCal.setTimeInMillis(currentTimeMs);
					
					// Ads start once more than seven 24-hour days have passed since the first-use
					// time. For example, first use at noon on day 0 allows ads after noon on day
					// 7.
					if(dateCal.after(calendarAddDays(firstUseCal, 7))){
						showAd(getActivity());
					}
					
					FlurryAgent.logEvent("Conversation START_FROM_UNLOCK");
				}else if (intent.getAction() != null && intent.getAction().equals("START_NEW_CONVERSATION")){
					// A new message has an empty thread id, so its drafts are stored and loaded
					// under "compose".
					mNewConversation = "true";
					mThreadId = "";
					mConversation = null;
					mRecipients = null;
					setContactViews();	
					
					View header = mFragmentView.findViewById(R.id.header);
					header.setBackgroundDrawable(getResources().getDrawable(R.color.white));
					TextView headerText = (TextView) mFragmentView.findViewById(R.id.header_textview);
					headerText.setVisibility(View.INVISIBLE);

					configureEditContact();
					loadSavedDrafts();				
					
					FlurryAgent.logEvent("Conversation START_NEW_CONVERSATION");
					
				}else if (intent.getAction() != null && intent.getAction().equals("START_NEW_CONVERSATION_FORWARD_MESSAGE")){
				// compose a new message with the forwarded text or media
					mNewConversation = "true";
					mCopiedMessage = intent.getStringExtra("copied_message");
					String forwardUriString = intent.getStringExtra("message_uri");
					mRecipients = null;
					mForwardUri = Uri.parse(forwardUriString);
					mThreadId = "";
					View header = mFragmentView.findViewById(R.id.header);
					header.setBackgroundDrawable(getResources().getDrawable(R.color.white));
					TextView headerText = (TextView) mFragmentView.findViewById(R.id.header_textview);
					headerText.setVisibility(View.INVISIBLE);
				
					setContactViews();	
					configureEditContact();
					
					// A forwarded MMS has a non-empty URI, so the display state becomes MMS.
					// mForwardUri then replaces the preview path in configureMmsSmsButtons.
					if(forwardUriString != null && !"".equals(forwardUriString)){
						mCurrentActivityDisplayState = ACTIVITY_MMS_STATE;
					}
					
					FlurryAgent.logEvent("Conversation START_NEW_CONVERSATION_FORWARD_MESSAGE");
					
				}else if (intent.getAction() != null && intent.getAction().equals("UPDATE_THREAD")){
				// UPDATE_THREAD... re-load the cursor adapter with new data
					this.loadMessageAdapter(true);
					
				} else if (intent.getAction() != null && intent.getAction().equals("FROM_NOTIFICATION")){
					// multiple_threads is set when a launch-style Intent was rewritten. It leaves
					// the thread unloaded and opens the sliding menu instead.
					add = intent.getBooleanExtra("multiple_threads", false);
					if(!add){
						mThreadId = intent.getStringExtra("thread_id");
						mConversation = Conversation.get(getActivity(), Long.valueOf(mThreadId), true);
						readContact(mConversation);
						setContactViews();
						configureEditContact();
						
						Calendar firstUseCal = Calendar.getInstance();
						firstUseCal.setTimeInMillis(TFAdProfile.PrivateAdProfile.getFirstUseDateMs(mPrefs));
						long currentTimeMs = System.currentTimeMillis();
						Calendar dateCal = Calendar.getInstance();
						dateCal.setTimeInMillis(currentTimeMs);
						
						if(dateCal.after(calendarAddDays(firstUseCal, 7))){
							showAd(getActivity());
						}
						
						loadSavedDrafts();
						if(mConversation.getRecipients().size() > 0){
							readContact(mConversation);
						}
						setContactViews();
						this.loadMessageAdapter(true);
					}
					
					FlurryAgent.logEvent("Conversation START_FROM_NOTIFICATION");

				} else{
				// default case ... open the thread given in the intent
					mThreadId = intent.getStringExtra("thread_id");
					// Default branch, also reached by the empty action that sendSMS leaves behind.
					// The thread_id extra must hold a number; otherwise Long.valueOf throws and
					// the outer catch logs it.
					mConversation = Conversation.get(getActivity(), Long.valueOf(mThreadId), true);
					if(mConversation.getRecipients().size() > 0){
						readContact(mConversation);
					}
					setContactViews();
					loadSavedDrafts();
					this.loadMessageAdapter(true);
					Calendar firstUseCal = Calendar.getInstance();
					firstUseCal.setTimeInMillis(TFAdProfile.PrivateAdProfile.getFirstUseDateMs(mPrefs));
					long currentTimeMs = System.currentTimeMillis();
					Calendar dateCal = Calendar.getInstance();
					dateCal.setTimeInMillis(currentTimeMs);
					
					if(dateCal.after(calendarAddDays(firstUseCal, 7))){
						showAd(getActivity());
					}
					
					FlurryAgent.logEvent("Conversation START_OTHER");
				}
		
				// After 1.5 s, launch-style starts open the sliding menu, and other starts close
				// it onto the conversation once one is loaded. The activity is captured before the
				// delay and checked for null when the task runs.
				if(add){
					((ASSlidingFragmentActivity)getSherlockActivity()).getSlidingMenu().postDelayed(new Runnable(){
						@Override public void run() {
							if(activity!=null){
								SlidingMenu menu = activity.getSlidingMenu();
								if(menu!=null)menu.showMenu(true);
							}
						}
					}, 1500);
				}else{
					((ASSlidingFragmentActivity)getSherlockActivity()).getSlidingMenu().postDelayed(new Runnable(){
						@Override public void run() {
							if(activity!=null && mConversation!=null){
								SlidingMenu menu = activity.getSlidingMenu();
								if(menu!=null)menu.showContent(true);
							}
						}
					}, 1500);
				}
				
				// The menu exists only after onCreateOptionsMenu has run. The encryption icon
				// mirrors whether the conversation is secure.
				if(mMenu!=null){
					mMenu.findItem(R.id.settings).setVisible(false);
					if(mConversation!=null && mConversation.isSecure()){
						mMenu.findItem(R.id.encryption).setIcon(mResources.getDrawable(R.drawable.ic_locked));
					}else{
						mMenu.findItem(R.id.encryption).setIcon(mResources.getDrawable(R.drawable.ic_unlocked));
					}
				}
			}
		}catch(Exception e){
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}
	
	/** The MMS functions for attaching things */
	void configureMmsSmsButtons(String config, Uri dataUri){
		// Switches the compose area between the SMS and MMS layouts and wires up their send
		// actions. config picks the layout, and dataUri, when given, becomes the MMS attachment
		// path. Text is carried from one layout to the other, saved drafts take precedence, and
		// each call installs new listeners on the send buttons and text fields.
		try{
			mMmsView = mFragmentView.findViewById(R.id.send_mms);
			mSmsView = mFragmentView.findViewById(R.id.send_sms);
			mMmsTv = (TextView) mMmsView.findViewById(R.id.msgEditText);
			mSmsTv = (TextView) mSmsView.findViewById(R.id.msgEditText);
			mSmsSendButton = (Button) mSmsView.findViewById(R.id.sendButton);
			mMsSendButton = (Button) mMmsView.findViewById(R.id.sendButton);
			// While a promo runs, the text field and attach button keep whatever enabled state the
			// promo left them in.
			if(!mPromoManager.active()){
				mSmsTv.setEnabled(true);
				mAttachButton.setEnabled(true);
			}
			
			if (ACTIVITY_MMS_STATE.equals(config)){
				mCurrentActivityDisplayState = ACTIVITY_MMS_STATE;
				mSmsView.setVisibility(View.GONE);
				mMmsView.setVisibility(View.VISIBLE);
				
				mMmsTv.setText(""); //clear the mms view out
				if(mSmsTv.getText() != null){
					mMmsTv.setText("");
					mMmsTv.append(mSmsTv.getText());
				}
				
				ImageView imgView = (ImageView) mMmsView.findViewById(R.id.mmsPreviewImage);
				if (dataUri != null){
					mMmsToSendUri = dataUri.getPath();
				}
				// A saved MMS draft replaces the text carried over from the SMS field.
				// hasMmsSavedDrafts requires both a stored path and stored text.
				if(hasMmsSavedDrafts()){
					mMmsTv.setText("");
					mMmsTv.append(mDraftMmsString);
				}
				checkSendButtonEnabled();
				// setting for MMS Preview
				String dataUriPath = "content://media"+ mMmsToSendUri;
				if(mForwardUri != null && (!"".equals(mForwardUri.toString()))){
					dataUriPath = mForwardUri.toString();
				}
				int attachmentType = WorkingMessage.IMAGE;
				// Any URI containing "video" is attached as a video; everything else is attached
				// as an image.
				if(dataUriPath != null && dataUriPath.contains("video")){
					attachmentType = WorkingMessage.VIDEO;
				}
								
				// Images load on a low-priority thread. The video thumbnail is built here, on the
				// calling thread.
				if(attachmentType == WorkingMessage.IMAGE){
					LoadImageThread liThread = new LoadImageThread(getActivity(), imgView, Uri.parse(dataUriPath), null);
					liThread.setPriority(Thread.MIN_PRIORITY);
					liThread.start();
				}else{
					Bitmap bm = VideoAttachmentView.createVideoThumbnail(getActivity(),Uri.parse(dataUriPath));
					imgView.setImageBitmap(bm);
				}
				
				final Button removeButton = (Button) mFragmentView.findViewById(R.id.removeMmsButton);
				
				removeButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						configureMmsSmsButtons(ACTIVITY_SMS_STATE, null);
						Toast.makeText(getActivity(), "MMS Removed", Toast.LENGTH_LONG).show();
						
					}
					
				});
				
				// A fresh working message is created on each MMS configuration, so an attachment
				// from an earlier call is not carried over.
				mWorkingMsg = TFWorkingMessage.createEmpty(this);
				
				if(mConversation != null)mThreadId = String.valueOf(mConversation.getThreadId());
				
				
				mWorkingMsg.setConversation(mConversation);	
				// The result code picks the error text. Any result other than OK shows the dialog,
				// whose OK button drops the compose area back to SMS.
				int result = mWorkingMsg.setAttachment(attachmentType, Uri.parse(dataUriPath), true);
				
				String errorMsg = "";
				if(result == WorkingMessage.UNSUPPORTED_TYPE){
					errorMsg = "Unsupported Image or Video Type";
				}				
				if(result == WorkingMessage.MESSAGE_SIZE_EXCEEDED){
					errorMsg = "Message size limit reached.  Sorry, you cannot attach this to your message.";
				}
				if(result == WorkingMessage.IMAGE_TOO_LARGE){
					errorMsg = "Message size limit reached.  Sorry, you cannot attach this to your message.";
				}
												
				if(result != WorkingMessage.OK){
					AlertDialog.Builder error = new AlertDialog.Builder(getActivity());
					error.setTitle(getResources().getString(R.string.information));
					error.setIcon(R.drawable.ic_launcher);
					error.setMessage(errorMsg);
					error.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							configureMmsSmsButtons(ACTIVITY_SMS_STATE, null);
							Toast.makeText(getActivity(), "Media Removed", Toast.LENGTH_LONG).show();
						}			
					});
					error.show();
				}
					
				// Send and remove are enabled even when the dialog above reports an error;
				// resetting the compose area is left to that dialog's OK button.
				mMsSendButton.setEnabled(true);
				removeButton.setEnabled(true);
				
				mMmsTv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						// The keyboard's send action performs the same click as the send button,
						// then toggles the keyboard.
						if (actionId == EditorInfo.IME_ACTION_SEND) {
							mMsSendButton.performClick();
							InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imgr.toggleSoftInput(0,0);
							handled = true;
						}
						return handled;
					}
				});
				
				
				
				mMsSendButton.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						try{				
							// Builds mConversation from the recipient field, then disables both
							// buttons while the warning dialog or the send is pending. The Do Not
							// Send choice re-enables them.
							loadConversationFromNewMessageEdit();
							mWorkingMsg.setConversation(mConversation);
							removeButton.setEnabled(false);
							mMsSendButton.setEnabled(false);
							Spanned st = (Spanned) mMmsTv.getText();
							boolean useSignature = SharedPreferencesManager.getInstance(getActivity()).getBooleanComplex("pref_conversation_use_signature", false);
							String signature = SharedPreferencesManager.getInstance(getActivity()).getString("pref_conversation_signature");
							// An enabled signature is appended after a space; for example, "See
							// you" with signature "-Ann" is sent as "See you -Ann".
							if(useSignature){
								st = new SpannedString(st.toString()+" "+ signature);
							}
							mWorkingMsg.setText("");
							if (st != null){
								String msgText = st.toString();
								if (!msgText.equals("")){
									mWorkingMsg.setText(msgText);
								}
							}
							
							// Secure conversations warn that media goes out unencrypted, unless
							// the user ticked never-show, which stores false under
							// secure_mms_warn_again.
							boolean warnMms = SharedPreferencesManager.getInstance(getActivity()).getBooleanComplex("secure_mms_warn_again", true);
							if(warnMms && mConversation.isSecure()){
								AlertDialog.Builder privateNotify = new AlertDialog.Builder(getActivity());
								privateNotify.setTitle("Information");
								
								View retView = getActivity().getLayoutInflater().inflate(R.layout.alert_unlock, null, false);								
																
								privateNotify.setView(retView);
								CheckBox check = (CheckBox) retView.findViewById(R.id.alert_unlock_never_again_checkbox);
								check.setText("Never show message again.");
								check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
									@Override
									public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
										SharedPreferencesManager.getInstance(getActivity()).putBooleanComplex("secure_mms_warn_again", !isChecked);
									}
								});
								privateNotify.setMessage("Private Messaging does not yet support encrypted picture or video messages.");
								privateNotify.setIcon(mResources.getDrawable(R.drawable.ic_launcher));
								privateNotify.setPositiveButton("Send Now", new AlertDialog.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which){
										sendMms(getActivity());
										dialog.dismiss();
								}});
								
								privateNotify.setNegativeButton("Do Not Send", new AlertDialog.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog,int which){
										dialog.dismiss();
										removeButton.setEnabled(true);
										mMsSendButton.setEnabled(true);
								}});
								
								privateNotify.show();
							}else{
								sendMms(getActivity());
							}
							
						}catch(Exception e){
							TFLogger.logEvent(DEBUG_TAG, e);
						}
					}
			     });
				// The MMS state is persisted at once, without a toast, so the attachment is
				// restored the next time the thread opens.
				saveDraft(false);
			}
			if (ACTIVITY_SMS_STATE.equals(config)){
				mCurrentActivityDisplayState = ACTIVITY_SMS_STATE;
				mSmsView.setVisibility(View.VISIBLE);	
				mMmsView.setVisibility(View.GONE);
				
				CharSequence oldMmsText = mMmsTv.getText();
				
				// The SMS field is filled from the first source that applies: the MMS field when
				// it has text and no SMS draft exists, then a forwarded copy, then the saved SMS
				// draft; otherwise it is left empty.
				if(oldMmsText != null && oldMmsText.length() > 0 && !hasSmsSavedDrafts()){
					mSmsTv.setText("");
					mSmsTv.append(mMmsTv.getText());
				}else if(mCopiedMessage != null && (!"".equals(mCopiedMessage))){
					mSmsTv.setText(mCopiedMessage);
				} else if(hasSmsSavedDrafts()){
					mSmsTv.setText("");
					mSmsTv.append(mDraftSmsString);
				}else{
					mSmsTv.setText("");
				}
				
				// The promo thread shows the promo's hint text in place of any draft.
				if(mConversation!=null && mPromoManager.active() && mConversation.getThreadId() == mPromoManager.getThreadId()){
					
					
					mSmsTv.setText(""); //clear the sms view out
					mSmsTv.append(mPromoManager.getHintMessage());
					
				}
				
				checkSendButtonEnabled();
				
				mSmsTv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_SEND) {
							mSmsSendButton.performClick();
							InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imgr.toggleSoftInput(0,0);
							handled = true;
						}
						return handled;
					}
				});
				
				mSmsSendButton.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						try{
							
							// The field's text is converted with Html.toHtml; sendSMS later turns
							// emoticon image tags back into their text shortcuts.
							Spanned t = (Spanned) mSmsTv.getText();
							if (t != null){
								boolean useSignature = SharedPreferencesManager.getInstance(getActivity()).getBooleanComplex("pref_conversation_use_signature", false);
								String signature = SharedPreferencesManager.getInstance(getActivity()).getString("pref_conversation_signature");
								if(useSignature){
									t = new SpannedString(t.toString()+" "+ signature);
								}
								
								String msgText = Html.toHtml(t);
								
								// A running promo consumes the send: the text is discarded, the
								// promo messages start, and the field is disabled.
								if(mPromoManager.active()){
									msgText="";
									mPromoManager.startMessages();
									mSmsTv.setText("");
									mSmsTv.setEnabled(false);
								}
								
								if (!msgText.equals("")){
									// A new message gets its conversation from the recipient field
									// on the first send.
									if(mConversation == null){
										loadConversationFromNewMessageEdit();									
									}
									
									msgText = msgText.trim();
									
									sendSMS(getActivity(), msgText);
									mSmsTv.setText("");
									mMmsTv.setText("");	
									mCopiedMessage = "";
									mPrefs.putLong(NUMBER_SENT_MESSAGES, mPrefs.getLong(NUMBER_SENT_MESSAGES)+1);
									FlurryAgent.logEvent("SEND_SMS");
								}
							}
						}catch(Exception e){
							TFLogger.logEvent(DEBUG_TAG, e);
						}
					}
			     });
				
				// Each keystroke re-evaluates whether sending is allowed.
				mSmsTv.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {
						checkSendButtonEnabled();
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
					}
				});
			}
		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}
	  
	
	/**
	 * onActivityResult()
	 * Handles the result of a media pick or capture
	 * @param requestCode    The integer index that flags which type of media was handled
	 * @param resultCode     The success / failure code of the operation
	 * @param data           The resulting intent
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    try{	
	    	if (resultCode == Activity.RESULT_OK ){
		        mForwardUri = null; // the media picked or taken replaces any forwarded or shared one
		        if(requestCode == SELECT_PICTURE || requestCode == SELECT_VIDEO){
		        	Uri selectedImageUri = data.getData();
		        	// Only media whose path contains "external/", such as
		        	// /external/images/media/12, is accepted. Any other source gets an information
		        	// dialog.
		        	if(selectedImageUri.getPath().contains("external/")){
		        		configureMmsSmsButtons(ACTIVITY_MMS_STATE, selectedImageUri);
		        	}else{
		        		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		        		builder.setTitle(getResources().getString(R.string.information));
		        		builder.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
		        		builder.setMessage(getResources().getString(R.string.can_only_send_local_media));
		        		builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		        			public void onClick(DialogInterface dialog, int which) {
		        			}			
		        		});
		        		builder.show();
		        	}
		        }else if(requestCode == TAKE_PICTURE || requestCode == TAKE_VIDEO){
					// The capture gets a second before getLastImageUri looks up the newest image.
					// A video keeps the URI reserved before capture.
					System.gc();
					Thread.sleep(1000);
					if(requestCode == TAKE_PICTURE)getLastImageUri();
		        	if(mCapturedImageURI.getPath().contains("external/")){
				    	// Only the state and path are set here. onResume runs after the result is
				    	// delivered and passes this state to configureMmsSmsButtons, which builds
				    	// the MMS view.
				    	mCurrentActivityDisplayState = ACTIVITY_MMS_STATE;		    		
						mMmsToSendUri = mCapturedImageURI.getPath();
		        	}else{
		        		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		        		builder.setTitle(getResources().getString(R.string.information));
		        		builder.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
		        		builder.setMessage(getResources().getString(R.string.can_only_send_local_media));
		        		builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		        			public void onClick(DialogInterface dialog, int which) {
		        			}			
		        		});
		        		builder.show();
		        	}		    	
		        }
	    	}
	    } catch (Exception e) {
	    	TFLogger.logEvent(DEBUG_TAG, e);
	    }
	}
	
	/**
	 * getMediaStorePath()
	 * Resolves the media store path of an image
	 * @param uri			The local URI of the image to resolve
	 * @return     			The resulting media store path
	 */
	public String getMediaStorePath(Uri uri){
		// Reads the DATA column of the first row. Any failure, including a null cursor or no rows,
		// logs and returns "".
		String retVal = "";
		Cursor cursor = null;
		try{
			String[] projection = {MediaStore.Images.Media.DATA};
			
			cursor = mContentResolver.query(uri, projection, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			
			retVal = cursor.getString(column_index);
			cursor.close();
			
		}catch(Exception e){
			try{
				TFLogger.logEvent(DEBUG_TAG, e, cursor);
			}catch(Exception ex){
				TFLogger.logEvent(DEBUG_TAG, ex);
			}
		}
		
		return retVal;
	}
	
	/**
	 * Number of the first recipient, or "" when there are no recipients.
	 */
	public String getContactPhoneNumber(){
		return (mRecipients != null && (mRecipients.size() >= 1)?mRecipients.get(0).getNumber():"");
	}
	
	/**
	 * Avatar of the first recipient, with contact_icon as the fallback both when there are no
	 * recipients and inside getAvatar.
	 */
	public Drawable getContactAvatar(){		
		return ((mRecipients != null && mRecipients.size() >= 1)?mRecipients.get(0).getAvatar(getActivity(), mResources.getDrawable(R.drawable.contact_icon)):mResources.getDrawable(R.drawable.contact_icon));
	}
	
	/**
	 * Builds the title: the new-message string with no recipients, one formatted name for one, two
	 * names joined by a comma for two, plus a count beyond that. For example, four recipients give
	 * "A, B and 2 others".
	 */
	public String getDisplayName(){
		String titleString = getResources().getString(R.string.new_message);
		if(mRecipients!=null){
			if(mRecipients.size() >= 1)titleString = Contact.formatNameAndNumber(mRecipients.get(0).getName(), mRecipients.get(0).getNumber());
			if(mRecipients.size() >= 2)titleString += ", " + Contact.formatNameAndNumber(mRecipients.get(1).getName(), mRecipients.get(1).getNumber());
			if(mRecipients.size() > 2)titleString += " and " + String.valueOf(mRecipients.size()-2) + " others";
		}
	    return titleString;
	}
	
	/**
	 * Puts the display name in the action bar title and the first recipient's avatar in its icon.
	 */
	private void setContactViews(){
		try{
			String titleString = getDisplayName();
										
			getSherlockActivity().setTitle(titleString);
			getSherlockActivity().getSupportActionBar().setIcon(getContactAvatar());
		}catch(Exception e){
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}
	
	/**
	 * Slides the status line in with the sending text. onCreateView starts it invisible.
	 */
	private void showSendingMessage(){
		try{
			Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.translate_right_message_status);
			a.reset();
			a.setFillEnabled(true);
			final TextView tv = (TextView) mFragmentView.findViewById(R.id.conversationStatusText);
			tv.setText(R.string.sending_message);
			tv.setVisibility(View.VISIBLE);
			tv.startAnimation(a);
		}catch(Exception e){
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}
	
	private void showSentMessage(){
		boolean earlyExit = false;
		if(!earlyExit){
			try{
				AnimationSet set = (AnimationSet)AnimationUtils.loadAnimation(getActivity(), R.anim.sent_message_animation_set);	
				set.reset();
				final TextView tv = (TextView) getActivity().findViewById(R.id.conversationStatusText);
				tv.setText(R.string.sending_message);
				tv.clearAnimation();				
				tv.startAnimation(set);			
			}catch(Exception e){
				TFLogger.logEvent(DEBUG_TAG, e);
			}
		}
	}
	
	/** Saves the working message as MMS and sends it on a background thread */
	private void sendMms(final Context context){
		// Both fields are cleared on the calling thread before the background save. What is sent
		// is the text already copied into mWorkingMsg.
		mSmsTv.setText("");
		mMmsTv.setText("");
		Thread t = new Thread(new Runnable() {
			public void run() {
						
				RateController.init(getActivity());
				mWorkingMsg.saveAsMms(true);
				if (!MONKEY_RUNNER){
					mWorkingMsg.send();
				}
				FlurryAgent.logEvent("SEND_MMS");
				
				mPrefs.putLong(NUMBER_SENT_MESSAGES, mPrefs.getLong(NUMBER_SENT_MESSAGES)+1);
			}
	     });
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	

	
	/**
	 * Sending is allowed when either field has text or an MMS path is set, and there is a
	 * recipient: more than one character in the recipient field, or a loaded recipient list.
	 * mMmsToSendUri counts whenever it is non-null, including the "" that clearDraft stores. With
	 * exactly one recipient whose key exists, that key is activated as a side effect.
	 */
	public void checkSendButtonEnabled(){
		String displayName = "";
		if(mEditContact != null){
			displayName = mEditContact.getText().toString();
		}
		CharSequence cs = "";
		if(mSmsTv != null){			
			cs = mSmsTv.getText().toString();
		}
		if(mMmsTv != null){
			cs = cs.toString() + mMmsTv.getText().toString();
		}		
		String sendingText = cs.toString();	
		boolean canSend = (sendingText.length() > 0 || mMmsToSendUri != null) && (displayName.length() > 1 || (mRecipients!=null && mRecipients.size() > 0));
		if(canSend && mRecipients!=null && mRecipients.size() == 1 && CipherUtils.doesKeyExist(getActivity(), mRecipients.get(0).getNumber())){
			CipherUtils.activateKey(getActivity(), mRecipients.get(0).getNumber());
		}
		if(mMsSendButton!=null)mMsSendButton.setEnabled(canSend);		
		if(mSmsSendButton!=null)mSmsSendButton.setEnabled(canSend);
	}
	
	/**
	 * Resets the recipient field and shows it only for a new conversation. There it gets a comma
	 * tokenizer, the forwarded text goes into the SMS field and the ad view is hidden; for an
	 * existing thread the ad view is shown. The item-selected listener installed here is called
	 * directly by the item click listener that onResume sets.
	 */
	public void configureEditContact(){
		if(mEditContact == null){
			mEditContact = (MultiAutoCompleteTextView) mFragmentView.findViewById(R.id.contact);}
		else {mEditContact.setText("");}
		
		View smsView = mFragmentView.findViewById(R.id.send_sms);
		mHeaderView = mFragmentView.findViewById(R.id.header);
		TextView msgText = (TextView) smsView.findViewById(R.id.msgEditText);
		
		mHeaderView.setVisibility(View.VISIBLE);
		mEditContact.setVisibility(View.GONE);
		mEditContact.setTextColor(getResources().getColor(R.color.black));	
		if (mNewConversation != null && (mNewConversation.equals("true"))){
			// show the contact MultiAutoCompleteTextView
			mEditContact.setVisibility(View.VISIBLE);			
			mEditContact.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());																								
			if(mCopiedMessage != null || "".equals(mCopiedMessage)){
				msgText.setText(mCopiedMessage);
			}
			if(mAdView!=null)mAdView.setVisibility(View.INVISIBLE);
		}else if(mAdView!=null){
			mAdView.setVisibility(View.VISIBLE);
		}

		mEditContact.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				checkSendButtonEnabled();
				
				boolean useSQS = true;
				// Each selection registers a group-conversation endpoint named after this phone's
				// line number plus "_SQS", using the push token.
				if(useSQS){ // register a group conversation endpoint for push messages
					GCMessenger gc = GCMessenger.getInstance(getActivity());
					TelephonyManager tMgr =(TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
					String endpointName = tMgr.getLine1Number();
					new GroupConversation(getActivity(), endpointName+"_SQS", gc.getToken());					
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				checkSendButtonEnabled();				
			}			
		});
		mEditContact.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					checkSendButtonEnabled();
				}
			}
		});
		mFragmentView.findViewById(R.id.header).invalidate();
	}
	
	public void onRowAdditionAnimationStart(){}

	public void onRowAdditionAnimationEnd(){}
	
	/**
	 * Turns the recipient field into mRecipients and mConversation. Every number between < and >
	 * becomes a contact; if there are none, the whole text is formatted as one phone number.
	 * Duplicates and contacts with empty name-and-number text are skipped, then a thread id is
	 * ensured so drafts and list queries have a key. For example, "Ann <5551234>, Bob <5559876>"
	 * yields two contacts.
	 */
	public void loadConversationFromNewMessageEdit(){
		String displayName = mEditContact.getText().toString();
		List<String> tokens = tokenize(displayName, "<", ">");	
		
		if(tokens.size()==0)tokens.add(PhoneNumberUtils.formatNumber(displayName));
		if(mRecipients == null){mRecipients = new ContactList();}
		for(String item : tokens){
			Contact contact = Contact.get(item, true);
			if(!mRecipients.contains(contact) && !"".equals(contact.getNameAndNumber())){mRecipients.add(contact);}
		}
		
		mConversation = Conversation.get(getActivity(), mRecipients, true);
		mConversation.setRecipients(mRecipients);
		
		mThreadId = String.valueOf(mConversation.ensureThreadId());
		mEditContact.setVisibility(View.INVISIBLE);
		setContactViews();
	}
	
	/**
	 * Puts a backslash before each regex metacharacter; for example, "a.b" becomes "a\.b".
	 * Backslash is handled first, so backslashes added for later characters are not doubled.
	 * Backslash and dollar, the first two characters, get an extra backslash in the replacement
	 * because replaceAll treats both specially there.
	 */
	public static String escapeRegexp(String regexp){
		String specChars = "\\$.*+?|()[]{}^";		
		String result = regexp;
		for(int i=0; i<specChars.length(); i++){
			Character curChar = specChars.charAt(i);
			result = result.replaceAll(
					"\\" + curChar, 
					"\\\\" + (i < 2?"\\":"") + curChar
					);
		}	
		return result;
	}
	
	/**
	 * Collects the given capture group of every non-overlapping match, in order. No match gives an
	 * empty list.
	 */
	public static List<String> findGroup(String content, String pattern, int group){
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(content);
		List<String> result = new ArrayList<String>();
		while(m.find())result.add(m.group(group));
		return result;
	}
	
	/**
	 * Extracts the text between each firstToken and lastToken. A one-character end token uses a
	 * negated class, so "<" and ">" build <([^>]*)>, and "Ann <555>, Bob <777>" yields [555, 777].
	 * Longer end tokens use a lazy .*? instead.
	 */
	public static List<String> tokenize(String content, String firstToken, String lastToken){
		return findGroup(
			content, 
			lastToken.length()>1?
			escapeRegexp(firstToken)+"(.*?)"+escapeRegexp(lastToken):
			escapeRegexp(firstToken)+"([^"+lastToken+"]*)"+escapeRegexp(lastToken),
			1
		);		
	}	
	
	/**
	 * An MMS draft counts only when both the stored path and the stored text are non-empty.
	 */
	public boolean hasMmsSavedDrafts(){
		 return ((mMmsToSendUri !=null &&(!"".equals(mMmsToSendUri))) && (mDraftMmsString != null && (!"".equals(mDraftMmsString))));
	}
	
	public boolean hasSmsSavedDrafts(){
		 return (mDraftSmsString != null && (!"".equals(mDraftSmsString)));
	}
	
	/**
	 * Loads the draft stored for this thread, or under "compose" for a new message, into the draft
	 * fields for configureMmsSmsButtons to use. Returns true only when it finds an MMS draft with
	 * a path or a non-empty SMS draft. For example, thread 42 in MMS state reads "42
	 * ACTIVITY_STATE", "42 draftMms" and "42 MMS_URI".
	 */
	public boolean loadSavedDrafts(){
		boolean result = false;
		if(mPrefs != null){
			String storageKey = mThreadId;
			if("true".equals(mNewConversation)) storageKey = "compose";
			
			String savedState = mPrefs.getString(storageKey + " ACTIVITY_STATE");
			if (ACTIVITY_MMS_STATE.equals(savedState))
			{
				mDraftMmsString = mPrefs.getString(storageKey + " draftMms");
				mMmsToSendUri = mPrefs.getString(storageKey + " MMS_URI");				
				mCurrentActivityDisplayState = mPrefs.getString(storageKey + " ACTIVITY_STATE");
				if (mMmsToSendUri == null || "".equals(mMmsToSendUri)){
					return result;
				}
				mMmsToSendUri = Uri.parse("content://media/" + mMmsToSendUri).getPath();
			}else{
				mDraftSmsString = mPrefs.getString(storageKey + " draftSms");
				if(mDraftSmsString == null || "".equals(mDraftSmsString))return result;				
			}					
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Writes the compose area under the same keys loadSavedDrafts reads. In MMS state it stores
	 * the MMS text, path and state. The text is always written as the SMS draft too, and in SMS
	 * state the stored MMS path is overwritten with "". When nothing is left to keep, the whole
	 * draft is cleared. mSmsTv must already be set by configureMmsSmsButtons. notify shows a toast
	 * only when something was saved.
	 */
	public void saveDraft(boolean notify){
		if(mPrefs != null){
			String storageKey = mThreadId;
			if("true".equals(mNewConversation)) storageKey = "compose";
			
			String draftText = mSmsTv.getText().toString();
			String draftMmsUri = "";
			
			if (ACTIVITY_MMS_STATE.equals(mCurrentActivityDisplayState)){
				draftText = mMmsTv.getText().toString();
				draftMmsUri = mMmsToSendUri.toString();
				mPrefs.putString(storageKey + " ACTIVITY_STATE", ACTIVITY_MMS_STATE);
				mPrefs.putString(storageKey + " MMS_URI", draftMmsUri);
				mPrefs.putString(storageKey + " draftMms", draftText);
			}
			mPrefs.putString(storageKey + " draftSms", draftText);
			mPrefs.putString(storageKey + " MMS_URI", draftMmsUri);
			
			if(notify && (!"".equals(draftMmsUri) || !"".equals(draftText))){
				FragmentActivity activity = getActivity();
				if(activity!=null)Toast.makeText(activity, "Draft Saved", Toast.LENGTH_LONG).show();
			}
			
			if("".equals(draftMmsUri) && "".equals(draftText))clearDraft();
		}
	}
	
	/**
	 * Resets the stored draft and the draft fields held in memory. The MMS path becomes "" rather
	 * than null.
	 */
	public void clearDraft(){
		String storageKey = mThreadId;
		if("true".equals(mNewConversation)) storageKey = "compose";	
		clearDraftData(getActivity(), storageKey);
		mDraftMmsString = "";
		mDraftSmsString = "";
		mMmsToSendUri = "";
	}
	
	/**
	 * Static, so a draft can be cleared for any thread key without a fragment. The state goes back
	 * to SMS and every draft field is emptied.
	 */
	static void clearDraftData(Context context, String storageKey){
		PersistentSharedPreferences prefs = PersistentSharedPreferences.getInstance(context);		
		prefs.putString(storageKey + " ACTIVITY_STATE", ACTIVITY_SMS_STATE);
		prefs.putString(storageKey + " draftSms", "");
		prefs.putString(storageKey + " draftMms", "");
		prefs.putString(storageKey + " MMS_URI", "");
	}
	
	/** Checks that an APN for MMS is available; otherwise offers to set the APN values */
	static boolean checkMmsAPNSettings(final Context context){
		// Looks up a current APN row whose apn column equals the network operator name. A null
		// cursor returns false, and any non-null cursor returns true, even an empty one. If the
		// query throws, a stored apn_mmsc value is accepted instead; without one, a dialog offers
		// the APN settings screen and false is returned.
		String carrier = "";
		if(context.getPackageManager().hasSystemFeature("android.hardware.telephony")){
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			carrier = telephonyManager.getNetworkOperatorName();
		}
		String apnName = carrier;
		try{
			String selection = null;
			String[] selectionArgs = null;
			if(apnName != null){
				selection = "apn=?";
				selectionArgs = new String[]{apnName};
			}
			Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(),
					Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, "current"),
					TransactionSettings.APN_PROJECTION, selection, selectionArgs, null);
			if(cursor == null){
				Log.e(DEBUG_TAG, "Apn is not found in Database!");
				return false;
			}
			cursor.close();
			return true;
		}catch(Exception e){
			// fall back to the stored APN values
		}
		
		boolean apnValsSet = true;
		String mmscVal = PersistentSharedPreferences.getInstance(context).getString("apn_mmsc");
		if(mmscVal == null){
			apnValsSet = false;
		}
		if(apnValsSet){
			return true;
		}
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		String strDialogTitle = context.getResources().getString(R.string.mms_apn_error);
		dlg.setTitle(strDialogTitle);
		dlg.setCancelable(true);
		dlg.setIcon(R.drawable.ic_launcher);
		dlg.setPositiveButton("Set Now", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				Intent intent = new Intent(context, MmsApnDialogPreferences.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			}
		});
		dlg.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){}
		});
		dlg.show();
		return false;
	}
		
	/**
	 * Runs on mHandler for the codes posted by the send callbacks, the content observers and
	 * UpdateViewReceiver. The send codes and the content codes are tested independently, and every
	 * message is reported as handled.
	 */
	protected class SmsMmsHandlerCallback implements Handler.Callback {
				
		@Override
		public boolean handleMessage(Message msg) {
			try{
				if(msg.what == HANDLER_SHOW_SENDING){
					showSendingMessage();
					configureMmsSmsButtons(ACTIVITY_SMS_STATE, null);
				}
				if(msg.what == HANDLER_SHOW_SENT){					
					// After 1.5 s the thread is queried again only to count its rows and select
					// the last one; that cursor is closed at once.
					if(mListView!=null)mListView.postDelayed(new Runnable(){
						@Override public void run() {
							SortCursor sortCursor = ConversationFragment.getConversationSortCursor(mContentResolver, mThreadId);						
							showSentMessage();
							int selectedId=0;
							
							if(sortCursor != null){
								
								selectedId = sortCursor.getCount();
								sortCursor.close();
						        if(null!=getListAdapter()){
									setSelection(selectedId);
						        }
							}
						}
					}, 1500);
					
					
					View header = mFragmentView.findViewById(R.id.header);
					header.setBackgroundDrawable(getResources().getDrawable(R.drawable.banner_header));
					TextView headerText = (TextView) mFragmentView.findViewById(R.id.header_textview);
					headerText.setVisibility(View.VISIBLE);
					
					// The sent message's draft is cleared here, in addition to the clear done in
					// onMessageSent.
					clearDraft();
				}

				// SMS updates reload the list directly. MMS and download updates first evict the
				// message cache, then reload.
				if (msg.what == HANDLER_SMSMSG_CONTENTUPDATE){
					loadMessageAdapter(true);	
				}else if (msg.what == HANDLER_MMSMSG_CONTENTUPDATE || HANDLER_MMSMSG_CONTENTUPDATE_DOWNLOAD == msg.what){
					SmsListCursorAdapter.mMessageCache.evictAll();
					loadMessageAdapter(true);
				}
			}catch(Exception e){
				TFLogger.logEvent(DEBUG_TAG, e);	
			}
			return true;
		}
	}
	
	/**
	 * Sends the HTML text produced by the SMS send button. With push enabled and push recipients
	 * present, the text is published to them instead of being sent as SMS. Otherwise it is
	 * encrypted when the conversation allows, split into frames and sent. The always-ask
	 * preference adds a prompt first, and a recipient flagged as having dropped the app adds a
	 * warning. Exceptions propagate, so the caller's field keeps its text.
	 */
	private void sendSMS(final Context context, final String message) throws Exception {	
		// Emoticon image tags go back to their text shortcuts before the HTML is parsed.
		String messageHtml = SmileyHelper.replaceEmoticonImageTagsWithStrings(message);
		Spanned sp = Html.fromHtml(messageHtml);		
		String nakedMessage = sp.toString();	
		
		// Html.fromHtml renders the paragraph that Html.toHtml wrapped around the text with two
		// trailing line breaks; this substring removes them.
		nakedMessage = nakedMessage.substring(0, nakedMessage.length()-2);
		
		final String normalText = nakedMessage;
		
		PushMessages pm = PushMessages.getInstance(context);
		if (PushMessages.mUsePush){
			ContactList cl = mConversation.getPushRecipients();
			for (Contact c : cl){
				String arn = c.getEndPointArn(context);
				TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				String from = tMgr.getLine1Number();
				String to = c.getNumber();
				// The push payload is "from;to;html", with this phone's line number as the sender.
				pm.publishThreaded(arn, from+";"+to+";"+messageHtml);
			}
			// Any push recipient ends the send here, so no SMS goes out, even to recipients
			// outside the push list.
			if(cl.size() > 0){
				showSendingMessage();
				return;
			}
		}
		mWorkingMsg = TFWorkingMessage.createEmpty(this);
		
		RateController.init(getActivity());
		// Each send goes through a new working message bound to the current thread.
		mThreadId = String.valueOf(mConversation.getThreadId());
		mWorkingMsg.setConversation(mConversation);		
		
		boolean prompt = mPrefs.getBooleanComplex("always_ask_to_encrypt_before_sending",false);
		// The prompt appears only when always_ask_to_encrypt_before_sending is set and the
		// conversation is secure with an active key. Encrypt sends frames, Send Normal sends the
		// text in clear, and Cancel sends nothing.
		if(prompt && mConversation.isSecure() && mConversation.getEncryptionKey(32).isActive(context)){
			AlertDialog.Builder dlg = new AlertDialog.Builder(context);
			dlg.setTitle("Private Text");
			dlg.setMessage("Encrypt before sending?");
			dlg.setPositiveButton("Encrypt and Send", new AlertDialog.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,int which){
					try{						
						String cipheredText = mConversation.encryptMessage(normalText);
						String[] s = new String[]{normalText}; // create array and put raw text in it if there is a failure
						// encryptMessage returns its input unchanged when it does not encrypt, so
						// equal strings mean the plain text goes out as one message. Otherwise the
						// ciphertext is split into frames, and each frame is sent separately.
						if(!normalText.equals(cipheredText))s = CipherUtils.fillFramesWithMessage(cipheredText);
						for(int i=0; i<s.length; i++){
							mWorkingMsg.setText(s[i]);	
							if (!MONKEY_RUNNER)mWorkingMsg.send();	
						}
						dialog.dismiss();
					}catch(Exception e){
						TFLogger.logEvent(DEBUG_TAG, e);
						mSmsTv.setText(normalText); // not sent: the typed text goes back
					}
				}
			});
			dlg.setNeutralButton("Send Normal", new AlertDialog.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,int which){
					mWorkingMsg.setText(normalText);
					if (!MONKEY_RUNNER)mWorkingMsg.send();	
					dialog.dismiss();
				}
			});
			dlg.setNegativeButton("Cancel", new AlertDialog.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,int which){
					dialog.dismiss();
				}
			});
			dlg.show();
		}else{
			try{	
				final String cipheredText = mConversation.encryptMessage(normalText);
				final String phoneNumber = PhoneNumberUtils.stripSeparators(mConversation.getRecipients().get(0).getNumber());
				// The warning flag is stored per recipient number with separators stripped; for
				// example, "555-1234" uses the key show_warning_dialog_on_next_send_5551234. Both
				// dialog choices reset it.
				boolean showWarningDialog = SharedPreferencesManager.getInstance(context).getBooleanComplex("show_warning_dialog_on_next_send_"+phoneNumber, false);
				if(showWarningDialog){
					AlertDialog.Builder dlg = new AlertDialog.Builder(context);
					dlg.setTitle("Private Text - Warning!");
					dlg.setMessage("This message is not encrypted because "+mConversation.getRecipients().get(0).getName()+" has uninstalled Private Text Messaging.");
					dlg.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
					dlg.setPositiveButton("Send", new AlertDialog.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,int which){
							dialog.dismiss();
							String[] s = new String[]{normalText}; // create array and put raw text in it if there is a failure
							if(!normalText.equals(cipheredText))s = CipherUtils.fillFramesWithMessage(cipheredText);
							for(int i=0; i<s.length; i++){
								mWorkingMsg.setText(s[i]);	
								if (!MONKEY_RUNNER)mWorkingMsg.send();	
							}
							SharedPreferencesManager.getInstance(context).putBooleanComplex("show_warning_dialog_on_next_send_"+phoneNumber, false);
						}
					});
					dlg.setNegativeButton("Do not send", new AlertDialog.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,int which){
							dialog.dismiss();
							mSmsTv.setText(normalText);
							SharedPreferencesManager.getInstance(context).putBooleanComplex("show_warning_dialog_on_next_send_"+phoneNumber, false);
						}
					});
					dlg.show();
				}else{
					String[] s = new String[]{normalText}; // create array and put raw text in it if there is a failure
					if(!normalText.equals(cipheredText))s = CipherUtils.fillFramesWithMessage(cipheredText);
					for(int i=0; i<s.length; i++){
						mWorkingMsg.setText(s[i]);	
						if (!MONKEY_RUNNER)mWorkingMsg.send();	
					}
				}
			}catch(Exception e){
				throw e; // not sent: the caller keeps the typed text
			}
		}
		
		// An empty action makes the next readIntent fall through to its default branch, which
		// reopens this thread from thread_id.
		getActivity().getIntent().setAction("");
		getActivity().getIntent().putExtra("thread_id", mThreadId);
	}
	
	/**
	 * Adds whole 24-hour periods in milliseconds, so the result follows elapsed time, not calendar
	 * days. For example, 7 days adds 604,800,000 ms.
	 */
	public Calendar calendarAddDays(Calendar baseCalendar, long numDays){
        Calendar cal = Calendar.getInstance();
        long numDaysMilliseconds = daysToMilliseconds(numDays);
        long baseMilliseconds = baseCalendar.getTimeInMillis();
        long totalMilliseconds = baseMilliseconds + numDaysMilliseconds;
        cal.setTimeInMillis(totalMilliseconds);
        return cal;
	}
	
	/**
	 * The product is computed as a long because days is a long; one day is 86,400,000 ms.
	 */
	public long daysToMilliseconds(long days){
	     return days * 24 * 60 * 60 * 1000;
	}
	
	/**
	 * Given an epoch time, returns whole days since the epoch, truncated. The divisor, 86,400,000,
	 * fits in an int, so it does not overflow.
	 */
	public int millisecondsToDays(long milliseconds){
	     return (int) (milliseconds / (24 * 60 * 60 * 1000));
	}
	
	/**
	 * Decides whether sending a text shows an ad, based on the days since first use. Today's text
	 * count is increased first, and every ad requires fromSend. After the no-ad period come a
	 * first window of alternate-day afternoon ads, a second window of one afternoon ad a day, and
	 * a third window spaced by date and hour. A final phase follows, in which texts-per-ad and the
	 * minimum interval shrink linearly to their end values.
	 */
	public synchronized void doAds(Context context, boolean fromSend){
		try{
			showingAd=true;
			TFAdProfile.PrivateAdProfile.checkForNewDay(mPrefs);
			TFAdProfile.PrivateAdProfile.setTextsToday(mPrefs, TFAdProfile.PrivateAdProfile.getTextsToday(mPrefs)+1); // increase number of texts by 1
			long currentTimeMs = System.currentTimeMillis(); // grab current time
			Calendar dateCal = Calendar.getInstance();
			dateCal.setTimeInMillis(currentTimeMs);
			Calendar firstUseCal = Calendar.getInstance();
			firstUseCal.setTimeInMillis(TFAdProfile.PrivateAdProfile.getFirstUseDateMs(mPrefs));
			// get all necessary values to set some limitations for ad display
			int noAdPeriodDays = (int) TFAdProfile.PrivateAdProfile.getNoAdPeriodDays();
			int firstWindowStart = TFAdProfile.GlobalAdProfile.getFirstWindowStart(mPrefs);
			int secondWindowStart = TFAdProfile.GlobalAdProfile.getSecondWindowStart(mPrefs);
			int thirdWindowStart = TFAdProfile.GlobalAdProfile.getThirdWindowStart(mPrefs);
			int finalWindowStart = TFAdProfile.GlobalAdProfile.getFinalWindowStart(mPrefs);
			Calendar prevAdCal = Calendar.getInstance();
			prevAdCal.setTimeInMillis(TFAdProfile.PrivateAdProfile.getTimeOfPreviousAdMs(mPrefs));
			boolean SEND;
			SEND = fromSend;
			
			int currentHour = dateCal.get(Calendar.HOUR_OF_DAY);
			int previousAdHour = prevAdCal.get(Calendar.HOUR_OF_DAY);
			
			int currentDay = millisecondsToDays(dateCal.getTimeInMillis());
			int firstRunDay = millisecondsToDays(firstUseCal.getTimeInMillis());
			
			
			Boolean adShown = false;
			
			// First window: from noAdPeriodDays to noAdPeriodDays+firstWindowStart days after
			// first use.
			if(dateCal.after(calendarAddDays(firstUseCal,noAdPeriodDays)) && dateCal.before(calendarAddDays(firstUseCal,noAdPeriodDays+firstWindowStart))){ // Begin first window stuff
				// dayNumber is the days since first use plus firstWindowStart. With
				// firstWindowStart 2, day 10 after first use gives 12, an even day, which allows
				// an ad for a send after 14:00 more than 24 h after the previous ad.
				int dayNumber = millisecondsToDays(dateCal.getTimeInMillis()) - millisecondsToDays(firstUseCal.getTimeInMillis()) + firstWindowStart;
				
				if(dayNumber % 2 == 0 && (adShown == false) && SEND && currentHour >= 14 && dateCal.after(calendarAddDays(prevAdCal,1))){
					showAd(context);
					TFAdProfile.PrivateAdProfile.setTimeOfPreviousAd(mPrefs, currentTimeMs);	
					adShown = true;
				}
				
			} // end first window stuff
			else if(dateCal.after(calendarAddDays(firstUseCal,noAdPeriodDays+firstWindowStart)) && dateCal.before(calendarAddDays(firstUseCal,noAdPeriodDays+secondWindowStart))){ // Begin second window stuff
				
				// Second window: at most one ad per day, tracked by the ads-today flag, and only
				// from 14:00 on.
				if(adShown == false && SEND && currentHour >= 14 && TFAdProfile.PrivateAdProfile.AdsTodayFlag(mPrefs) == false){
					showAd(context);
					TFAdProfile.PrivateAdProfile.setAdsTodayFlag(mPrefs, true);
					TFAdProfile.PrivateAdProfile.setTimeOfPreviousAd(mPrefs, currentTimeMs);					
					adShown = true;
				}
			} // End second window stuff
			else if(dateCal.after(calendarAddDays(firstUseCal,noAdPeriodDays+secondWindowStart))&& dateCal.before(calendarAddDays(firstUseCal,noAdPeriodDays + thirdWindowStart))){ // Begin third window stuff
			
				// Third window: an ad on the first send of a day whose day-of-year differs from
				// the previous ad's.
				if(adShown == false && SEND &&
						!((currentHour > 12) && (currentHour < 13)) && 
						(dateCal.get(Calendar.DAY_OF_YEAR) != prevAdCal.get(Calendar.DAY_OF_YEAR))){
					showAd(context);
					TFAdProfile.PrivateAdProfile.setTimeOfPreviousAd(mPrefs, currentTimeMs);					
					adShown = true;
				}
				
				// This second check in the third window allows one flagged ad a day, outside
				// 12:00–12:59, at an hour at least two past the previous ad's hour. For example, a
				// previous ad at 9 permits 11 or later.
				if(TFAdProfile.PrivateAdProfile.AdsTodayFlag(mPrefs) == false && 
							SEND &&
							((currentHour < 12) || (currentHour >= 13)) &&
							(currentHour >= previousAdHour +2)){
					showAd(context);		
					TFAdProfile.PrivateAdProfile.setTimeOfPreviousAd(mPrefs, currentTimeMs);					
					TFAdProfile.PrivateAdProfile.setAdsTodayFlag(mPrefs, true);
					adShown = true;
					
				}
			}else if(dateCal.after(calendarAddDays(firstUseCal,noAdPeriodDays+thirdWindowStart-1))){
				
				// Final phase: dayNumber counts days from noAdPeriodDays+thirdWindowStart-1 after
				// first use, and is at least 1.
				int dayNumber = millisecondsToDays(dateCal.getTimeInMillis()) - (millisecondsToDays(firstUseCal.getTimeInMillis()) + noAdPeriodDays + thirdWindowStart-1);
				
				if(dayNumber<1)dayNumber=1;
					
				int beginTextsPerAd = TFAdProfile.GlobalAdProfile.beginTextsPerAd;
				int endTextsPerAd = TFAdProfile.GlobalAdProfile.endTextsPerAd;
				int textsPerAdTransitionTime = TFAdProfile.GlobalAdProfile.textsPerAdTransitionTime_Days;
				
				int textsPerAd = 1;
				if(dayNumber < textsPerAdTransitionTime){
					// Linear integer interpolation from the begin value to the end value over the
					// transition days. With begin 10, end 2 and transition 5, day 3 gives 10 -
					// 8*2/4 = 6, and from day 5 on the value is 2. Requiring dayNumber below the
					// transition keeps the divisor at least 1.
					textsPerAd = beginTextsPerAd - (beginTextsPerAd - endTextsPerAd) * ((dayNumber-1)) / (textsPerAdTransitionTime-1);			
				}else{
					textsPerAd = endTextsPerAd;
				}
				
				int beginAdIntervalMins = TFAdProfile.GlobalAdProfile.beginAdInterval_Mins;
				int endAdIntervalMins = TFAdProfile.GlobalAdProfile.endAdInterval_Mins;
				int adIntervalTransitionTimeDays = TFAdProfile.GlobalAdProfile.adIntervalTransitionTime_Days;
				
				int adIntervalMins = 0;
				if(dayNumber < adIntervalTransitionTimeDays){
					// The minimum minutes between ads shrink the same way. With begin 60, end 20
					// and transition 5, day 2 gives 60 - 40*1/4 = 50.
					adIntervalMins = beginAdIntervalMins - (beginAdIntervalMins- endAdIntervalMins)*(dayNumber-1) / (adIntervalTransitionTimeDays-1);
				}else{
					adIntervalMins = endAdIntervalMins;
				}
				
				// On the epoch day exactly noAdPeriodDays+thirdWindowStart after the first-use
				// day, the first ad waits until more than textsBeforeFirstAd texts have been sent
				// today. Later texts that day count toward textsPerAd.
				if(currentDay == firstRunDay + noAdPeriodDays + thirdWindowStart && TFAdProfile.PrivateAdProfile.getTextsToday(mPrefs) > TFAdProfile.GlobalAdProfile.textsBeforeFirstAd && SEND){
					
					if(TFAdProfile.PrivateAdProfile.AdsTodayFlag(mPrefs) == false){
						showAd(context);
						adShown=true;
						TFAdProfile.PrivateAdProfile.setTimeOfPreviousAd(mPrefs, currentTimeMs);
						TFAdProfile.PrivateAdProfile.setTextCountPerAd(mPrefs, 0);	
						TFAdProfile.PrivateAdProfile.setAdsTodayFlag(mPrefs, true);
					}else if((TFAdProfile.PrivateAdProfile.AdsTodayFlag(mPrefs) == true)){
						int textCountPerAd = TFAdProfile.PrivateAdProfile.getTextCountPerAd(mPrefs);
						TFAdProfile.PrivateAdProfile.setTextCountPerAd(mPrefs, textCountPerAd+1);
						textCountPerAd = TFAdProfile.PrivateAdProfile.getTextCountPerAd(mPrefs);
						
						long prevAdTimeMs = prevAdCal.getTimeInMillis();
						// An ad needs both the interval and the text count. For example, 50
						// minutes after an ad at 10:00 means after 10:50, and only once textsPerAd
						// texts have been counted.
						long nextLegalAdTimeMs = prevAdTimeMs + (adIntervalMins*1000L*60L);
									
						if(currentTimeMs > nextLegalAdTimeMs && textCountPerAd >= textsPerAd){
							showAd(context);
							adShown = true;
							TFAdProfile.PrivateAdProfile.setTimeOfPreviousAd(mPrefs, currentTimeMs);
							TFAdProfile.PrivateAdProfile.setTextCountPerAd(mPrefs, 0);
						}
					}
				}
				
				// After that first day, each send adds to the per-ad text count, and an ad resets
				// the count to zero.
				if(dateCal.after(calendarAddDays(firstUseCal,noAdPeriodDays + thirdWindowStart)) && SEND){
					if(TFAdProfile.PrivateAdProfile.AdsTodayFlag(mPrefs) == false){
						int textCountPerAd = TFAdProfile.PrivateAdProfile.getTextCountPerAd(mPrefs);
						TFAdProfile.PrivateAdProfile.setTextCountPerAd(mPrefs,textCountPerAd+1);
						textCountPerAd = TFAdProfile.PrivateAdProfile.getTextCountPerAd(mPrefs);
						long prevAdTimeMs = prevAdCal.getTimeInMillis();
						long nextLegalAdTimeMs = prevAdTimeMs + (adIntervalMins*1000L*60L);
						
						if(currentTimeMs > nextLegalAdTimeMs && textCountPerAd >= textsPerAd){
							showAd(context);
							adShown = true;
							TFAdProfile.PrivateAdProfile.setTextCountPerAd(mPrefs, 0);
							TFAdProfile.PrivateAdProfile.setAdsTodayFlag(mPrefs, true);						
						}
					}else if((TFAdProfile.PrivateAdProfile.AdsTodayFlag(mPrefs) == true)){
						int textCountPerAd = TFAdProfile.PrivateAdProfile.getTextCountPerAd(mPrefs);
						TFAdProfile.PrivateAdProfile.setTextCountPerAd(mPrefs,textCountPerAd + 1);
						textCountPerAd = TFAdProfile.PrivateAdProfile.getTextCountPerAd(mPrefs);
						
						long prevAdTimeMs = prevAdCal.getTimeInMillis();
						long nextLegalAdTimeMs = prevAdTimeMs + (adIntervalMins*1000L*60L);
						
						if(currentTimeMs > nextLegalAdTimeMs && textCountPerAd >= textsPerAd){
							showAd(context);
							adShown = true;						
							TFAdProfile.PrivateAdProfile.setTimeOfPreviousAd(mPrefs, currentTimeMs);
							TFAdProfile.PrivateAdProfile.setTextCountPerAd(mPrefs, 0);						
						}
					}
						
				}
			}
			
			Log.d(DEBUG_TAG, "AdProfile----> NoAdPeriod = "+noAdPeriodDays);
			Log.d(DEBUG_TAG, "AdProfile----> BeginTextsPerAD = "+TFAdProfile.GlobalAdProfile.beginTextsPerAd);
			Log.d(DEBUG_TAG, "AdProfile----> EndTextPerAd = "+TFAdProfile.GlobalAdProfile.endTextsPerAd);
			Log.d(DEBUG_TAG, "AdProfile----> TextsPerAdTransitionTime(days) = "+TFAdProfile.GlobalAdProfile.textsPerAdTransitionTime_Days);
			Log.d(DEBUG_TAG, "AdProfile----> TextsBeforeFirstAd = "+TFAdProfile.GlobalAdProfile.textsBeforeFirstAd);
			Log.d(DEBUG_TAG, "AdProfile----> BeginAdInterval(mins) = "+TFAdProfile.GlobalAdProfile.beginAdInterval_Mins);
			Log.d(DEBUG_TAG, "AdProfile----> EndAdInterval(mins) = "+TFAdProfile.GlobalAdProfile.endAdInterval_Mins);
			Log.d(DEBUG_TAG, "AdProfile----> AdIntervalTransitionTime(days) = "+TFAdProfile.GlobalAdProfile.adIntervalTransitionTime_Days);
			Log.d(DEBUG_TAG, "AdProfile----> FirstWindowStart(days) = "+firstWindowStart);
			Log.d(DEBUG_TAG, "AdProfile----> SecondWindowStart(days) = "+secondWindowStart);
			Log.d(DEBUG_TAG, "AdProfile----> ThirdWindowStart(days) = "+thirdWindowStart);
			Log.d(DEBUG_TAG, "AdProfile----> FinalWindowStart(days) = "+finalWindowStart);
			Log.d(DEBUG_TAG, "AdProfile----> Todays Date(ms) = "+ dateCal.getTimeInMillis());
			Log.d(DEBUG_TAG, "AdProfile----> Todays Date(date) = "+ dateCal.getTime().toLocaleString());
			Log.d(DEBUG_TAG, "AdProfile----> First Use Date(ms) = "+ firstUseCal.getTimeInMillis());
			Log.d(DEBUG_TAG, "AdProfile----> First Use Date(date) = "+ firstUseCal.getTime().toLocaleString());
			Log.d(DEBUG_TAG, "AdProfile----> Sent Texts = "+ TFAdProfile.PrivateAdProfile.getTextsToday(mPrefs));
			Log.d(DEBUG_TAG, "AdProfile----> Text Count Per Ad = "+TFAdProfile.PrivateAdProfile.getTextCountPerAd(mPrefs));
			Log.d(DEBUG_TAG, "AdProfile----> AD SHOWN = "+adShown);
		}catch(Exception e){
			TFLogger.logEvent(DEBUG_TAG, e);
		}
		// Cleared after the try block, so an exception inside it still resets the flag.
		showingAd = false;
	}
	
    /**
     * Loads an ad into the layout's ad view at most once per fragment, since mAdView stays set
     * afterwards. Nothing loads while a new message is being composed ("true").
     */
    public void showAd(Context context){
    	try{
    		if (mAdView == null && ("false".equals(mNewConversation) || ("".equals(mNewConversation)))){
    			mAdView = (DfpAdView) mFragmentView.findViewById(R.id.adView);
    			mAdView.loadAd(new AdRequest());

    			FlurryAgent.logEvent("AD_SHOWN");		
    		}
    	}catch(Exception e){
    		TFLogger.logEvent(DEBUG_TAG, e);
    	}
    }
	
	/**
	 * Contact changes redraw the rows in place without re-querying the messages.
	 */
	private class ContactsObserver extends ContentObserver {
		
		public ContactsObserver(Handler handler){
			super(handler);
		}
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			try{
				if(mListCursorAdapter != null){mListCursorAdapter.notifyDataSetChanged();}
			}catch(Exception e){
				TFLogger.logEvent(DEBUG_TAG, e);
			}
		}		
	}
	
	/**
	 * Image store changes post the MMS update code, which evicts cached messages and reloads the
	 * list.
	 */
	private class ImageStoreObserver extends ContentObserver {
		Handler mHandler;
		public ImageStoreObserver(Handler handler){
			super(handler);
			mHandler = handler;
		}
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			try{
				if(mHandler != null){mHandler.sendEmptyMessage(ConversationFragment.HANDLER_MMSMSG_CONTENTUPDATE);}
			}catch(Exception e){
				TFLogger.logEvent(DEBUG_TAG, e);
			}
		}		
	}
	
	/**
	 * Each completed transaction posts the download update. A successful one also reloads the list
	 * directly.
	 */
	public class UpdateViewReceiver extends BroadcastReceiver  {		
		@Override
		public void onReceive (Context context, Intent intent){
			try{
				mHandler.sendEmptyMessage(HANDLER_MMSMSG_CONTENTUPDATE_DOWNLOAD);
				if (intent != null){
					int returnTransactionState = intent.getIntExtra("state", -1);
					if(returnTransactionState == TransactionService.STATE_SUCCESS){
						loadMessageAdapter(true);
					}
				}
			}catch(Exception e){
				TFLogger.logEvent(DEBUG_TAG, e);
			}
		}
	}
		
	/**
	 * MMS provider changes reload the list through the handler and mark the thread read. Self
	 * notifications are turned off.
	 */
	private class MmsContentObserver extends ContentObserver {
		Handler handler;
		
		public MmsContentObserver(Handler h){
			super(h);
			handler = h;
		}
		
		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			try{
				if(handler != null){	handler.sendEmptyMessage(ConversationFragment.HANDLER_MMSMSG_CONTENTUPDATE);	}
				markConversationRead(mConversation);
			}catch(Exception e){
				TFLogger.logEvent(DEBUG_TAG, e);
			}
			
		}	
	}
	
	/**
	 * SMS provider changes post the SMS update code, which reloads the list. Self notifications
	 * are turned off.
	 */
	private class SmsContentObserver extends ContentObserver {
		Handler handler;
		
		public SmsContentObserver(Handler h){
			super(h);
			handler = h;
		}
		
		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			try{
				if(handler != null){handler.sendEmptyMessage(ConversationFragment.HANDLER_SMSMSG_CONTENTUPDATE);}
			}catch(Exception e){
				TFLogger.logEvent(DEBUG_TAG, e);
			}
		}	
	}

	/**
	 * The inflated menu is kept in mMenu for the slider listeners, the encryption receiver and
	 * readIntent.
	 */
	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu selectMenu, com.actionbarsherlock.view.MenuInflater inflator) {
		super.onCreateOptionsMenu(selectMenu, inflator);
		inflator.inflate(R.menu.conversation_activity_menu, selectMenu);
		mMenu = selectMenu;
	}
	
	/**
	 * Decodes an image URI at a power-of-two reduction aiming at THUMBNAIL_SIZE. The first pass
	 * reads bounds only; bounds of -1 mean the stream could not be decoded, and null is returned.
	 * The ratio uses integer division: a 1000-pixel long side gives 1000/320 = 3, which
	 * highestOneBit turns into a sample size of 2. The stream is reopened because the first decode
	 * consumed it.
	 */
	public static Bitmap getThumbnail(Context context, Uri uri)
	    throws FileNotFoundException, IOException {
		InputStream input = context.getContentResolver().openInputStream(uri);
		BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
		onlyBoundsOptions.inJustDecodeBounds = true;
		onlyBoundsOptions.inDither = true;//optional
		onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional

		BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
		input.close();
		if ((onlyBoundsOptions.outWidth == -1)
		        || (onlyBoundsOptions.outHeight == -1)) {
		    return null;
		}

		int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight
		        : onlyBoundsOptions.outWidth;

		double ratio = (originalSize > THUMBNAIL_SIZE) ? (originalSize / THUMBNAIL_SIZE)
		        : 1.0;

		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
		bitmapOptions.inDither = false; // Disable Dithering mode
		bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888; // Set default decoding mode
		input = context.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
		input.close();
		return bitmap;
	}
	
	/**
	 * Largest power of two not above the ratio, with 1 for ratios below 1; for example, 5.7 floors
	 * to 5 and gives 4.
	 */
	private static int getPowerOfTwoForSampleRatio(double ratio) {
		int k = Integer.highestOneBit((int) Math.floor(ratio));
		if (k == 0)
			return 1;
		else
			return k;
	}
	
	/**
	 * Round-trips a bitmap through the given compression format and quality in memory, and returns
	 * the re-decoded result, which carries the compression's effect.
	 */
	private static Bitmap codec(Bitmap src, Bitmap.CompressFormat format,
	        int quality) {
	    ByteArrayOutputStream os = new ByteArrayOutputStream();
	    src.compress(format, quality, os);
	
	    byte[] array = os.toByteArray();
	    return BitmapFactory.decodeByteArray(array, 0, array.length);
	}
	
	//It's important that the handlers return true if everything was successful
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// Settings, calling and multi-delete first show the locked-state warning when the app is
		// locked. Unmatched items go to the superclass; everything else, including a caught error,
		// reports the item as handled.
		try{
			if (item.getItemId() == R.id.settings){ 
				Intent intent = new Intent(getActivity(), EditPreferencesActivity.class);
				if(MainActivity.mIsLocked){
					MainActivity.showLockedWarning(getActivity(), intent);
					return super.onOptionsItemSelected(item);
				}
				startActivity(intent);
				return true;
			}
			
			if (item.getItemId() == R.id.encryption){ 
				// Encryption settings need an open thread; a new message shows an alert instead.
				if (getActiveThreadId().equals(null) || "".equals(getActiveThreadId())){ 
					needAConversationAlert();
				}else{
					EncryptConversationUI.showAlert((ASSlidingFragmentActivity) getActivity());
				}
			} else if(item.getItemId() == R.id.add_emoticon) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Insert Smiley");
				List<Map<String, Object>> objRows = new ArrayList<Map<String, Object>>();
				// The label and shortcut arrays are indexed in step with _intSmileyEmoticons, so
				// they must be at least as long as it.
				for(int i = 0; i < SmileyHelper._intSmileyEmoticons.length; i++) {
					objRows.add(SmileyHelper.createIconDetailListItemMap(SmileyHelper._intSmileyEmoticons[i], SmileyHelper._strEmoticonLabels[i], SmileyHelper._strShortcuts[i]));
				}
				final View sendView = mFragmentView.findViewById(R.id.send_sms);
				String[] strKeys = {"icon", "label", "shortcut"};
			    
				SimpleAdapter objEmoticonList = new SimpleAdapter(getActivity(), objRows, R.layout.emoticon_list_item, strKeys, new int[] {R.id.icon_smiley, R.id.text_smiley_label, R.id.text_smiley_shortcut});
				
			    builder.setAdapter(objEmoticonList, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int intPosition) {
						EditText tv = (EditText) sendView.findViewById(R.id.msgEditText);
						String smiley = SmileyHelper._strShortcuts[intPosition];
						tv.append(smiley);

					}
				});
			    
			    builder.show();
			} else if(item.getItemId() == R.id.delete_multiple_messages){
				if(MainActivity.mIsLocked){
					MainActivity.showLockedWarning(getActivity(), null);
					return super.onOptionsItemSelected(item);
				}
				// The menu item toggles the overlay. onPause also resets the static flag and
				// removes the overlay view.
				SelectionOverlay.mShowSelection = !SelectionOverlay.mShowSelection;
				if(SelectionOverlay.mShowSelection){
					RelativeLayout layout = (RelativeLayout) mFragmentView.findViewById(R.id.conversation_message_root);
					SelectionOverlay overlay = new SelectionOverlay();
					overlay.inflate(getActivity(), layout, callbackHandler);
					((ASSlidingFragmentActivity)getActivity()).getSlidingMenu().showContent(true);
				}else{
					RelativeLayout layout = (RelativeLayout) mFragmentView.findViewById(R.id.conversation_message_root);
					View v = mFragmentView.findViewById(R.layout.list_action_buttons);
					layout.removeView(v);
				}
				return true;
				
			} else if(item.getItemId() == R.id.call_contact){
				// Calls the first recipient. With no recipients the lookup throws and the error is
				// only logged.
				String numberString = mRecipients.get(0).getNumber();
				Uri number = Uri.parse("tel:" + numberString);
				Intent dial = new Intent(Intent.ACTION_CALL, number);
				if(MainActivity.mIsLocked){
					MainActivity.showLockedWarning(getActivity(), dial);
					return super.onOptionsItemSelected(item);
				}
				startActivity(dial);
			} else{
				return super.onOptionsItemSelected(item);
			}
		}catch(Exception e){
			TFLogger.logEvent(DEBUG_TAG, e);
		}
		return true;
	}
	
	
	public void needAConversationAlert(){
		AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
		dlg.setTitle(getResources().getString(R.string.information));
		dlg.setMessage(getResources().getString(R.string.you_need_to_select_a_conversation));
		dlg.setPositiveButton(getResources().getString(android.R.string.ok), new AlertDialog.OnClickListener(){
			public void onClick(DialogInterface dialog,int which){
				dialog.dismiss();
			}
		});
		dlg.show();		
	}
	
	/** Deletes the messages matching the given selection from the SMS or the MMS provider, or from both
	 * @param ids the selection of the messages to delete
	 * @param store mSmsUri or mMmsUri for the messages of one provider (their ids are independent), null for both
	 */
	private void deleteMessagesFromContentProvider(final String ids, final Uri store){
		// With a store given, only that provider is deleted from here; with null, both providers
		// are, and mNumDeleted sums the counts. For example, store mSmsUri skips the MMS delete
		// and adds 0.
		mNumDeleted = mMmsUri.equals(store) ? 0 : mContentResolver.delete(mSmsUri, ids, null);
    	mNumDeleted += mSmsUri.equals(store) ? 0 : mContentResolver.delete(mMmsUri, ids, null);
    	MmsDataManager.mBitmapCache.remove(ids);
    	
		// A second delete with the same selection runs on a low-priority thread, against the given
		// store or, for null, the combined conversations URI. The list reloads right away without
		// waiting for it.
		Thread t = new Thread(new Runnable(){
    		@Override public void run() {
    			mContentResolver.delete(store != null ? store : Uri.parse("content://mms-sms/conversations/"), ids, null);
    		}    		
    	});
    	t.setPriority(Thread.MIN_PRIORITY);
		t.start();    	    	
    	loadMessageAdapter(false);  
	}
	
	public class SelectionCallbackHandler implements SelectionOverlayCallbackInterface {

		@Override
		public void affirmativeSelectionResult() {
			try{
				getActivity().setProgressBarIndeterminate(true);
				Iterator<Map.Entry<Long, Object>> it = SelectionOverlay.mListItemsToDelete.entrySet().iterator();
				Map.Entry<Long, Object> pairs;
				deleteSemaphore = true;
				
				Long msgId;
				// Builds one OR selection from the selected ids: ids 3 and 8 give " _id=3 OR
				// _id=8" once the trailing " OR" is cut. Each id is also removed from the bitmap
				// cache.
				String idOR = "";
				while (it.hasNext()) {
			        pairs = it.next();
			        msgId = pairs.getKey();
			        idOR += " _id=" + msgId +" OR";
			        MmsDataManager.mBitmapCache.remove(String.valueOf(msgId));
				}
				if("".equals(idOR)){
					return;
				}			
			   	idOR = idOR.substring(0, idOR.length()-3);

			   	deleteMessagesFromContentProvider(idOR, null);
			   	    	
			   	deleteSemaphore = false;
			    // The count is read before the selection map is cleared.
			    Integer count = SelectionOverlay.mListItemsToDelete.size();
			   	Toast.makeText(getActivity(), count
			   			+ " "+ getResources().getString(R.string.messages_deleted), Toast.LENGTH_LONG).show();
			   	SelectionOverlay.mListItemsToDelete.clear();
			   	getActivity().setProgressBarIndeterminate(false);
			}catch(Exception e){
				TFLogger.logEvent(DEBUG_TAG, e);
			}
		}

		@Override
		public void cancelSelectionResult() {
			try{
				mListCursorAdapter.notifyDataSetChanged();
			}catch(Exception e){
				TFLogger.logEvent(DEBUG_TAG, e);
			}
		}

		@Override
		public void selectAll(boolean select) {
			try{
				Cursor cursor = mListCursorAdapter.getCursor();
				long rowId, date;
				// With select true, every row's id is stored together with its date. With false,
				// the rows are only redrawn.
				if(cursor != null)cursor.moveToPosition(-1);
				while(select && cursor != null && cursor.moveToNext()){
					rowId = cursor.getLong(cursor.getColumnIndex("_id"));
					date = cursor.getLong(cursor.getColumnIndex("date"));
					SelectionOverlay.mListItemsToDelete.put(rowId, date);
				}
				mListCursorAdapter.notifyDataSetChanged();
			}catch(Exception e){
				TFLogger.logEvent(DEBUG_TAG, e);
			}
		}
	}

	/**
	 * Set while affirmativeSelectionResult builds and runs a multi-delete.
	 */
	boolean deleteSemaphore;
	
	/**
	 * Inflates contextual_menu when an action mode starts, and handles no items.
	 */
	class MyActionMode implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.contextual_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, com.actionbarsherlock.view.MenuItem item) {
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}
		
	}

	/**
	 * Reports every message as unhandled.
	 */
	protected class HideAdCallback implements Handler.Callback {
		
		@Override
		public boolean handleMessage(Message msg) {
			return false;
		}
	}
	
	private ActionMode.Callback mActionModeCallback = new MyActionMode();
	
	/**
	 * Draft text loaded by loadSavedDrafts and emptied by clearDraft.
	 */
	String mDraftMmsString="";
	String mDraftSmsString="";
	
	ScrollListener mScrollListener = new ScrollListener();
	/**
	 * An idle scroll state sends CONVERSATIONLIST_STOPPED. Any other state sets the shared
	 * mScrollingState to 1.
	 */
	private class ScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(scrollState==SCROLL_STATE_IDLE)getActivity().sendBroadcast(new Intent("CONVERSATIONLIST_STOPPED"));
			else mScrollingState = 1;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	}
	/**
	 * Static scroll flag, set to 1 by ScrollListener whenever the list is not idle.
	 */
	public static int mScrollingState = 0;
}
