/*
 * Shows the phone's SMS and MMS conversation threads in a list inside a sliding menu, fills it
 * with an asynchronous thread query, and keeps it current. The lifecycle callbacks wire it
 * together: onCreateView builds the list and its footer and starts a background pruning thread,
 * onActivityCreated creates the query handler and attaches the sliding-menu listeners, onResume
 * installs a fresh adapter, content observers and a broadcast receiver and then queries, and
 * onStop removes them again. Query and delete results come back through ThreadListQueryHandler,
 * which swaps the adapter's cursor, updates the footer count and, after a delete, can reset the
 * open conversation. Opening, viewing and creating threads go through reloadConversation, which
 * either starts MainActivity or reloads the ConversationFragment already in the host.
 */
package com.PrireRel.SafestSms.UserInterface;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.PrireRel.SafestSms.R;
import com.PrireRel.SafestSms.SelectionOverlay;
import com.PrireRel.SafestSms.SelectionOverlayCallbackInterface;
import com.PrireRel.SafestSms.SmsDataManager;
import com.PrireRel.SafestSms.TFAdProfile;
import com.PrireRel.SafestSms.TFConversationListAdapter;
import com.PrireRel.SafestSms.TFLogger;
import com.PrireRel.SafestSms.sbTelephony.Contact;
import com.PrireRel.SafestSms.sbTelephony.ContactsHelper;
import com.PrireRel.SafestSms.sbTelephony.Conversation;
import com.PrireRel.SafestSms.sbTelephony.MessagingNotification;
import com.PrireRel.SafestSms.sbTelephony.MmsSmsDatabaseHelper;
import com.PrireRel.SafestSms.sbTelephony.PersistentSharedPreferences;
import com.PrireRel.SafestSms.sbTelephony.Recycler;
import com.PrireRel.SafestSms.sbTelephony.SharedPreferencesManager;
import com.PrireRel.SafestSms.sbTelephony.SqliteWrapper;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.Iterator;
import java.util.Map;

/***
 * 
 * This class presents all your conversations as a list
 *
 * The long press context menu allows:
 * 			view thread
 * 			view contact
 * 			delete thread
 * 
 ***/
public class ConversationsListingFragment extends SherlockListFragment 
{	
	
	//Static final
	static final int HANDLER_MSG_CONTENTUPDATE = 1000;
	/**
	 * Cursor column holding a row's thread id, read both on a tap and in the long-press menu.
	 */
	final static String THREAD_ID = "_id";
	static String DEBUG_TAG = ConversationsListingFragment.class.getSimpleName();
	public static String TAG = DEBUG_TAG;
	/**
	 * Tokens tell the AsyncQueryHandler callbacks apart. THREAD_LIST_QUERY_TOKEN has the same
	 * value 1000 as HANDLER_MSG_CONTENTUPDATE, but the two never meet: one goes through the query
	 * handler and the other through the content-update Handler.
	 */
	private static final int THREAD_LIST_QUERY_TOKEN      		= 1000;
    /**
     * Only DELETE_CONVERSATION_TOKEN triggers any work in onDeleteComplete; every other delete
     * token reaches the empty branch there.
     */
    public static final int DELETE_CONVERSATION_TOKEN     		= 1001;
    public static final int HAVE_LOCKED_MESSAGES_TOKEN    		= 1002;
    private static final int DELETE_OBSOLETE_THREADS_TOKEN		= 1003;
    
    //Public
    public static boolean isActive = false;
    /**
     * Replaced by a new adapter with no cursor on every resume; its cursor arrives later from
     * onQueryComplete.
     */
    public TFConversationListAdapter mConversationListAdapter = null;
    
    //Private
	MmsContentObserver mMmsObserver;
	SmsContentObserver mSmsObserver;
	SlidingMenu mSlidingMenu;
    Context mContext;    
	MmsSmsDatabaseHelper mOpenHelper;			
	Resources mResources;
	Long mListBackgroundColor;
	public int mBackgroundColor;
	FragmentActivity mParentActivity;
	View mHeaderView;
	View mFooterView;				
	View mFragmentView;				
	ListView mListView;
	/**
	 * Handler bound to the UI thread that passes content-change messages to SmsMmsHandlerCallback,
	 * which limits how often the list is requeried.
	 */
	Handler handler;				
	/**
	 * Thread id, as a string, of the last single-thread delete. It is written in the delete
	 * runnable and compared in onDeleteComplete with the conversation open in
	 * ConversationFragment.
	 */
	String mThreadToDelete = "";
	ContentResolver mContentResolver;
	private ThreadListQueryHandler mQueryHandler;
	/**
	 * Handed to SelectionOverlay so that its confirm, cancel and select-all actions act on this
	 * list.
	 */
	SelectionCallbackHandler callbackHandler = new SelectionCallbackHandler();
	
	//define two openedListeners
	SlidingMenu.OnOpenListener mSliderOpen = new SlidingMenu.OnOpenListener()
	{
		// Only logs. It is attached to the sliding menu in onActivityCreated, as are the three
		// listeners below.
		@Override
	    public void onOpen() 
		{
	    	TFLogger.logEvent(DEBUG_TAG, "Slider Open");
	    }
	};
	
	SlidingMenu.OnOpenedListener mSliderOpened = new SlidingMenu.OnOpenedListener()
	{
		@Override
	    public void onOpened() 
		{
	    	TFLogger.logEvent(DEBUG_TAG, "Slider Opened");
	    }
	};
	
	//define closeListeners
	SlidingMenu.OnClosedListener mSliderClosed = new SlidingMenu.OnClosedListener()
	{
		@Override
	    public void onClosed() 
		{
	    	TFLogger.logEvent(DEBUG_TAG, "Slider Closed");
	    }
	};
	
	SlidingMenu.OnCloseListener mSliderClose = new SlidingMenu.OnCloseListener()
	{
		@Override
	    public void onClose() 
		{
	    	TFLogger.logEvent(DEBUG_TAG, "Slider Close");
	    }
	};
	
	//Broadcast receiver that requeries the list when a transaction completes
	UpdateViewReceiver mUpdateViewReceiver = new UpdateViewReceiver();

	//Resolves drawable names to drawables from this package
	public Html.ImageGetter imageGetter = new Html.ImageGetter()
	{
		// Resolves an image source name to a drawable resource of this package, for Html
		// rendering. getIdentifier returns 0 when no drawable has that name, and the result is
		// then null. A drawable that is found gets bounds equal to its intrinsic size, because
		// Html places images by their bounds. Any exception is logged and null is returned.
		@Override
		public Drawable getDrawable(String source)
		{
			Drawable d = null;
			try
			{
				int resId = mResources.getIdentifier(source, "drawable", mContext.getPackageName());
				if (resId == 0)
				{
					d = null;
				}
				else
				{
					d = mResources.getDrawable(resId);
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				}
			}
			catch (Exception e)
			{
				TFLogger.logEvent(DEBUG_TAG, e);
			}
			return d;
		}
	};
	
	/**
	 * Overload taking a FragmentActivity that caches the application context, the activity, the
	 * resolver and the resources. onActivityCreated sets the same fields again from getActivity().
	 */
	public void onAttach(android.support.v4.app.FragmentActivity activity) 
	{
	    super.onAttach(activity);
	    mContext = activity.getApplicationContext();
        mParentActivity = activity;            
        mContentResolver = activity.getContentResolver();
        mResources = activity.getResources();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{    
		super.onCreateView(inflater, container, savedInstanceState);
		View view = null;
		
		// Any exception below is logged and null is returned as the view. The cast of the host to
		// ASSlidingFragmentActivity means this fragment needs that host type to build its view.
		try
		{
			//Inflate the layout for this fragment
			this.mFragmentView = inflater.inflate(R.layout.conversations_list, container, false);        
			// The static isActive is set true here and on each resume, and false in onPause.
			isActive = true;
			
			//Hide the header
			View header = this.mFragmentView.findViewById(R.id.header);
			header.setVisibility(View.GONE);			
			
			//Grab application context
			mContext = getActivity().getApplicationContext();		
			
			//Clear the active conversation
			PersistentSharedPreferences pp = PersistentSharedPreferences.getInstance(mContext);
	        // An empty ACTIVE_CONVERSATION value records that no conversation is open while the
	        // list is being built.
	        pp.putString("ACTIVE_CONVERSATION", "");
			
			//Prune old messages in the background if enabled
			Thread deleteOldMessagesThread = new Thread() 
			{
				// Prunes only when the DELETE_OLD_MESSAGES preference is on and Recycler reports
				// threads over the limit, trimming SMS before MMS. It runs at minimum priority off
				// the UI thread, so the list does not wait for it.
				public void run()
				{
					boolean deleteOldMessages = SharedPreferencesManager.getInstance(mContext).getBooleanComplex(EditPreferencesActivity.DELETE_OLD_MESSAGES, false);
					if (deleteOldMessages == true)
					{
						if (Recycler.checkForThreadsOverLimit(mContext))
						{
							Recycler.SmsRecycler smsRecycler = Recycler.getSmsRecycler();
							smsRecycler.deleteOldMessages(mContext);
							
							Recycler.MmsRecycler mmsRecycler = Recycler.getMmsRecycler();
							mmsRecycler.deleteOldMessages(mContext);							
						}
					}
				}
			};
			deleteOldMessagesThread.setPriority(java.lang.Thread.MIN_PRIORITY);
			deleteOldMessagesThread.start();
		
			// The footer is added here, before setListAdapter runs in onResume, because older
			// ListView versions reject a footer added after the adapter. registerForContextMenu
			// sends long presses to onCreateContextMenu.
			mListView = (ListView)this.mFragmentView.findViewById(android.R.id.list);
			mListView.setFooterDividersEnabled(true);
			mFooterView = View.inflate(mContext, R.layout.conversation_list_footer, null);
			mListView.addFooterView(mFooterView);
			registerForContextMenu(mListView);
			
			//Set the icon
			ActionBar ab = getSherlockActivity().getSupportActionBar();
			Drawable logo = mContext.getResources().getDrawable(R.drawable.ic_launcher);													
			ab.setIcon(logo);
			
			//Setup the sliding menu
	        mSlidingMenu = ((ASSlidingFragmentActivity) getActivity()).getSlidingMenu(); 
	        view = this.mFragmentView;
		}
		catch (Exception e)
		{
			TFLogger.logEvent(DEBUG_TAG, e);
			view = null;
		}
		
		return view;
    }
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		mParentActivity = getActivity();
		mContext = mParentActivity.getApplicationContext();
		mContentResolver = mParentActivity.getContentResolver();        
        mResources = mParentActivity.getResources();
        // This flag is set to false again in onStop.
        SharedPreferencesManager.getInstance(mContext).putBooleanComplex(SharedPreferencesManager.CONVERSATION_MAIN_ACTIVITY_ACTIVE, true);
        
        // startAsyncQuery and both delete paths use this handler, so a query can only start once
        // this line has run.
        mQueryHandler = new ThreadListQueryHandler(mContentResolver);
        Contact.init(mContext);
        // The contact cache is invalidated only when Conversation is not in the middle of loading
        // threads.
        if (!Conversation.loadingThreads()) 
        {
            Contact.invalidateCache();
        }
        
        mOpenHelper = MmsSmsDatabaseHelper.getInstance(mContext);
        		
        //The activity we are attached to has been instantiated
        setHasOptionsMenu(true);  
        
        // Relies on mSlidingMenu, which onCreateView got from the host activity.
        mSlidingMenu.setOnOpenListener(mSliderOpen);
        mSlidingMenu.setOnClosedListener(mSliderClosed);
        mSlidingMenu.setOnOpenedListener(mSliderOpened);
        mSlidingMenu.setOnCloseListener(mSliderClose);
        
        //Read the first use date
        PersistentSharedPreferences pp = PersistentSharedPreferences.getInstance(mContext);
    	TFAdProfile.PrivateAdProfile.getFirstUseDateMs(pp);
	}
	
	@Override
    public void onListItemClick(ListView listView, View view, final int position, long id) 
	{
		super.onListItemClick(listView, view, position, id);
		// The spinner turned on here is turned off in onQueryComplete.
		mParentActivity.setProgressBarIndeterminateVisibility(true);
		
		if (listView == null)
			return;
		
		if (listView.getAdapter() == null)
			return;
	
		//Animate the selection
		//Lookup the selection key
		Cursor c = (Cursor)listView.getAdapter().getItem(position);
		
		if (c == null)
			return;
		
		if (!(view instanceof ListView))
		{
			// The bounce animation starts on the tapped row 200 ms after the tap.
			view.postDelayed(new Runnable()
			{
				public void run()
				{
					Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce_control);
					view.setAnimation(animation);
					animation.start();
				}
			}, 200);
		}

		long threadId = c.getLong(c.getColumnIndexOrThrow(THREAD_ID));
		Conversation conv = Conversation.get(mContext, threadId, true);
		Intent intent;
		// If MainActivity is already in the task, CLEAR_TOP brings it forward and removes the
		// activities above it instead of stacking a new copy.
		intent = new Intent(view.getContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		//Start a messaging fragment and put it in front of this one
		intent.putExtra(SmsDataManager.THREAD_ID, String.valueOf(conv.getThreadId()));
		// The display name and address come from the first recipient and stay empty when the
		// thread has none. No SHOW_THREAD extra is set, so reloadConversation shows the content
		// pane by default.
		String displayName = "";
		String address = "";
		if (!conv.getRecipients().isEmpty())
		{									
			displayName = conv.getRecipients().get(0).getName();
			address = conv.getRecipients().get(0).getNumber();
		}
		
		intent.putExtra("displayname", displayName);
		intent.putExtra("address", address);
		reloadConversation(intent);
    }
    
    /**
     * Requeries the thread list; exceptions are logged.
     */
    protected void onNewIntent(Intent intent)
	{
		try 
		{	        
	        startAsyncQuery();	
		}
		catch (Exception e)
		{
			TFLogger.logEvent(DEBUG_TAG, e);
		}
    }
	
	/**
	 * Builds a new adapter with no cursor and installs it. The list also uses the adapter as its
	 * recycler listener and allows several checked rows. If an exception occurs it is logged, and
	 * the adapter that was set before remains.
	 */
	private void initListAdapter()
	{
		try
    	{            	
    		mConversationListAdapter = new TFConversationListAdapter(getActivity(), null, false);    		
    		setListAdapter(mConversationListAdapter);    		
    		
    		if (mListView != null)
    		{
        		mListView.setRecyclerListener(mConversationListAdapter);
        		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    		}
    	}
    	catch (Exception e)
    	{
    		TFLogger.logEvent(DEBUG_TAG, e);
    	}
	}

    
    /**
     * Starts the background query for all threads; the results arrive in
     * ThreadListQueryHandler.onQueryComplete under THREAD_LIST_QUERY_TOKEN. The query is skipped
     * while the fragment is not added, because it uses the host activity. An SQLiteException is
     * passed to SqliteWrapper.checkSQLiteException, and other exceptions are logged.
     */
    public void startAsyncQuery()
    {
    	try
    	{
    		if (this.isAdded())    		
    		{
	    		mParentActivity.setProgressBarIndeterminateVisibility(true);
	    		Conversation.startQueryForAll(mQueryHandler, THREAD_LIST_QUERY_TOKEN);	    		
    		}
    	} 
    	catch (SQLiteException e) 
    	{
            SqliteWrapper.checkSQLiteException(mContext, e);
        }
    	catch (Exception e)
    	{
    		TFLogger.logEvent(DEBUG_TAG, e);
    	}
    }
    
    @Override
    public void onStart()
    {
			super.onStart();
			try
			{
				// Logging started here is stopped in onStop.
				TFLogger.start(mContext, EditPreferencesActivity.useFlurry(mContext));
			}
			catch (Exception e)
			{
				TFLogger.logEvent(DEBUG_TAG, e);
			}
			
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	try
    	{
    	    //set position based on previous state
	    	int position = SharedPreferencesManager.getInstance(mContext).getInt(getClass().getName() + "ListViewPosition");
            if (mListView != null)
            {
            	mListView.setSelection(position);        
            }
            
            isActive = true;
            // A new handler and observers are made on every resume. They are unregistered in
            // onStop, or here when a resume follows a pause without a stop.
            if (mSmsObserver != null)
            {
            	// The receiver is unregistered together with the observers because all three were
            	// registered in the previous resume.
            	mContentResolver.unregisterContentObserver(mMmsObserver);
            	mContentResolver.unregisterContentObserver(mSmsObserver);
            	mParentActivity.unregisterReceiver(mUpdateViewReceiver);
            }
            // A Handler created without a looper binds to the calling UI thread, so observer
            // messages are handled there.
            handler = new Handler(new SmsMmsHandlerCallback());
        	mMmsObserver = new MmsContentObserver(handler);        	
        	mSmsObserver = new SmsContentObserver(handler);
        	// MMS changes are watched only under the inbox URI, and SMS changes under the whole
        	// SMS provider, both including descendant URIs.
        	mContentResolver.registerContentObserver(Uri.parse("content://mms/inbox"), true, mMmsObserver);
        	mContentResolver.registerContentObserver(Uri.parse("content://sms/"), true, mSmsObserver);
        	mParentActivity.registerReceiver(mUpdateViewReceiver, new IntentFilter("android.intent.action.TRANSACTION_COMPLETED_ACTION"));
    	
    		// The order matters: the adapter must exist before the query result calls changeCursor
    		// on it, and notifyDataSetChanged redraws the list, which is still empty at this
    		// point.
    		initListAdapter();
    		startAsyncQuery();
    		mConversationListAdapter.notifyDataSetChanged();
    	}
    	catch (Exception e)
    	{
    		TFLogger.logEvent(DEBUG_TAG, e);
    	}
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	try
    	{
	    	if (mListView != null)
	        {
	    		//Record current position between visits to this view
	    		int position = mListView.getFirstVisiblePosition();
	    		// This first visible position is what onResume restores.
	    		SharedPreferencesManager.getInstance(mContext).putInt(getClass().getName() + "ListViewPosition", position);
	        }
	    	isActive = false;
    	} 
    	catch (Exception e) 
    	{					
    		TFLogger.logEvent(DEBUG_TAG, e);
		}
    }

	@Override
	public void onStop()
	{
		super.onStop();
		try
		{
    		// Drops the adapter's cursor while the list is stopped; onResume creates a new adapter
    		// anyway.
    		mConversationListAdapter.changeCursor(null);
		
            if (mMmsObserver != null)
            	mContentResolver.unregisterContentObserver(mMmsObserver);
            
            if (mSmsObserver != null)
            	mContentResolver.unregisterContentObserver(mSmsObserver);
            
            // mUpdateViewReceiver is set by a field initializer, so this check always passes and
            // the receiver registered in onResume is removed.
            if (mUpdateViewReceiver != null)
            	mParentActivity.unregisterReceiver(mUpdateViewReceiver);
            // Nulling both observers tells the next onResume that nothing is left to unregister.
            mMmsObserver = null;
            mSmsObserver = null;
            
			//Indicate that this activity is no longer active
            SharedPreferencesManager.getInstance(mContext).putBooleanComplex(SharedPreferencesManager.CONVERSATION_MAIN_ACTIVITY_ACTIVE, false);
			
            //Flush and shut down logging
            TFLogger.stop(mContext);
		}
		catch (Exception e)
		{
			TFLogger.logEvent(DEBUG_TAG, e);
		}	
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{		
		super.onCreateContextMenu(menu, v, menuInfo);
		
		try
		{
			// Builds the long-press menu only for the conversation list.
			if (v.getId() == android.R.id.list) 
			{
				ListView lv = (ListView)v;
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
				Cursor c = (Cursor)lv.getItemAtPosition(info.position);
				long threadId = c.getLong(c.getColumnIndexOrThrow(THREAD_ID));
				// The menu header is the value under "thread_id" in the map that ContactsHelper
				// returns for this thread.
				menu.setHeaderTitle(ContactsHelper.getContactNameAndNumberAndAddressThreadId(mContentResolver, threadId).get("thread_id"));
				String[] menuItems = mResources.getStringArray(R.array.conversation_long_press_context_menu_items);
				
				for (int i = 0; i < menuItems.length; i++) 
				{
					// The item id is the array index and the order is the row position.
					// onContextItemSelected reads the row back from getOrder() and tells actions
					// apart by title, so the titles in this array must match the view_thread,
					// view_contact, delete_thread and black_list_and_auto_reply strings.
					menu.add(Menu.NONE, i, info.position, menuItems[i]);
				}
			}
		}
		catch (Exception e)
		{
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}
	
	public void reloadConversation(final Intent intent)
	{
		// The ConversationFragment, if one is present, is looked up by its class name used as a
		// tag.
		final ConversationFragment conversationFragment = (ConversationFragment)getActivity().getSupportFragmentManager().findFragmentByTag(ConversationFragment.class.getName());
				
    	//Start the activity
		if (conversationFragment == null)
		{
			// When the host has no ConversationFragment, MainActivity is started with the intent.
			startActivity(intent);
		}
		else
		//We have to refresh the ConversationFragment
		{
			// Otherwise the two runnables are queued on the UI thread in order. The first empties
			// the fragment's list. Between them the activity's intent is replaced, so the fragment
			// can read the new extras when it reloads 400 ms later.
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					conversationFragment.getListView().setAdapter(null);
					conversationFragment.getListView().invalidate();
				}
			});
			
			getActivity().setIntent(intent);					
			getActivity().runOnUiThread(new Runnable()
			{
		        public void run()
		        {
		        	ASSlidingFragmentActivity activity = (ASSlidingFragmentActivity) getActivity();
		        	
		        	// SHOW_THREAD defaults to true, so only intents that set it to false leave the
		        	// sliding menu open.
		        	if (intent.getBooleanExtra("SHOW_THREAD", true))
		        	{
		        		//Show the content instead of the sliding menu
		        		activity.getSlidingMenu().showContent(true);	        		
		        	}
			        
			        conversationFragment.reloadConversationDelayed(400);
		        }
			});
		}		
	}
	
	@Override
    public boolean onContextItemSelected(android.view.MenuItem item) 
	{			
		try
		{
			// Context items are handled only while the sliding menu is showing; otherwise
			// returning false lets other handlers take the item.
			if (!mSlidingMenu.isMenuShowing())
				return false;
			
			// The row position was stored as the item's order in onCreateContextMenu, and it is
			// turned back into the row's cursor here.
			int selectedRow = item.getOrder();    	
			ListView ls = (ListView)mFragmentView.findViewById(android.R.id.list);
			final Cursor c = (Cursor)ls.getAdapter().getItem(selectedRow);
			
			if (c == null)
				return false;
			
			final Conversation conv = Conversation.from(mContext, c);
			final long threadId = conv.getThreadId();
			
			// Actions are matched by title, not by id. The view-thread, view-contact and blacklist
			// actions all use the thread's first recipient.
			if (getResources().getString(R.string.view_thread).equals(item.getTitle())) 
			{
				Intent intent = new Intent(mContext, MainActivity.class);			
				final Contact contact = conv.getRecipients().get(0);
				String address = contact.getNumber();
				String name = contact.getName();						
				intent.putExtra(SmsDataManager.THREAD_ID, String.valueOf(threadId));		
				intent.putExtra("displayname", name);
				intent.putExtra("address", address);
				reloadConversation(intent);
				return true;
			}
			
			if (getResources().getString(R.string.view_contact).equals(item.getTitle())) 
			{
				final Contact contact = conv.getRecipients().get(0);
				Intent intent = new Intent(Intent.ACTION_VIEW, contact.getUri());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				return true;
			}
			
			if (getResources().getString(R.string.black_list_and_auto_reply).equals(item.getTitle())) 
			{
				final Contact contact = conv.getRecipients().get(0);
				Intent intent = new Intent(mContext, BlackListActivity.class);
				intent.putExtra("displayname", contact.getName());
				intent.putExtra("address", contact.getNumber());
				startActivity(intent);
				return true;
			}
			
			if (getResources().getString(R.string.delete_thread).equals(item.getTitle())) 
			{
				//Ensure that the user intends to do this	    				                 
				AlertDialog.Builder dlg = new AlertDialog.Builder(mParentActivity);
				dlg.setIcon(mResources.getDrawable(R.drawable.ic_launcher));
				dlg.setTitle(mResources.getString(R.string.are_you_sure));

				// Secure conversations get a different confirmation message.
				if (conv.isSecure()) 
				{
					dlg.setMessage(R.string.delete_secure_message_question);
				} 
				else 
				{
					dlg.setMessage(R.string.delete_threads_question);
				}

				dlg.setPositiveButton(mResources.getString(android.R.string.ok), new DialogInterface.OnClickListener() 
				{
				    public void onClick(DialogInterface dialog, int which) 
				    {						    	
				        // The delete work is posted to the list view's queue, so the dialog click
				        // returns before the work runs.
				        getListView().post(new Runnable() 
				        {
					        public void run() 
					        {
					        	//Remember which thread is being deleted
					        	mThreadToDelete = String.valueOf(threadId);
					        	
					        	// Messages are removed through SmsDataManager first, then the
					        	// unseen count and the notification are cleared, and then the
					        	// thread itself is deleted asynchronously. onDeleteComplete then
					        	// requeries and resets the open conversation if it was this
					        	// thread.
					        	SmsDataManager.deleteSmsMmsMessengesFromThreadId(mContentResolver, String.valueOf(threadId));
					        	Activity activity = getActivity();
					        	MessagingNotification.init(activity);
				        		MessagingNotification.clearUnseenCount(activity, String.valueOf(threadId));
				        		
								NotificationManager nm = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
				        		nm.cancel(MessagingNotification.NOTIFICATION_ID);
				        		            		
				        		Conversation.startDelete(mQueryHandler, DELETE_CONVERSATION_TOKEN, true, threadId);
							    
				        		//Must delete draft of message that has been deleted
				        		ConversationFragment.clearDraftData(activity, String.valueOf(threadId));
				        		
				        		// Thread summaries are recomputed and the list is requeried at
				        		// once, without waiting for the asynchronous delete to report
				        		// back.
				        		MmsSmsDatabaseHelper.updateAllThreads(mOpenHelper.getWritableDatabase(), null, null);
				        		startAsyncQuery();							        	
					        }
				        });
				    }
				});
						
				// The negative button closes the dialog and does nothing else.
				dlg.setNegativeButton(mResources.getString(android.R.string.no),
				    new DialogInterface.OnClickListener() 
					{
				        public void onClick(DialogInterface dialog, int which) 
				        {        	
				        }
				    });
						
				dlg.show();
			}					
		}
		catch (Exception e)
		{
			TFLogger.logEvent(DEBUG_TAG, e);
			return false;
		}
		
		// Paths that fall through, such as the delete dialog being shown or a title that matches
		// nothing, return the superclass result.
		return super.onContextItemSelected(item);	
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	
    	 // Closes the cursor that the adapter still holds when the fragment is destroyed.
    	 if ((mConversationListAdapter != null)
         		&& (mConversationListAdapter.getCursor() != null))
         {
         	mConversationListAdapter.getCursor().close();
         }
    }
    
    public void updateUnreadCountView(int position)
	{
		// Converts an adapter position into an index among the visible child rows. For example,
		// position 7 with first visible position 5 gives child 2. INVISIBLE hides the count but
		// keeps its space in the row.
		View childView = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
		TextView unreadCountView = (TextView) childView.findViewById(R.id.unreadCount);
		unreadCountView.setVisibility(TextView.INVISIBLE);
	}
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflator) 
	{
		super.onCreateOptionsMenu(menu, inflator);
	    inflator.inflate(R.menu.conversation_activity_base_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) 
	{	
		try
		{
			if (item.getItemId() == R.id.delete_multiple_conversations) 
			{
				// While MainActivity is locked, toggling multiple delete is refused and a warning
				// is shown.
				if (MainActivity.mIsLocked == true)
				{
					MainActivity.showLockedWarning(mParentActivity, null);
					return super.onOptionsItemSelected(item);
				}
				
				// Flips the static flag that is shared with SelectionOverlay.
				if (SelectionOverlay.mShowSelection == false)
					SelectionOverlay.mShowSelection = true;
				else
					SelectionOverlay.mShowSelection = false;						
				
				if (SelectionOverlay.mShowSelection == true)
				{
					// Turning selection on inflates the overlay into the root layout and opens the
					// sliding menu so the list is visible.
					RelativeLayout layout = (RelativeLayout)getView().findViewById(R.id.conversationListRoot);
					SelectionOverlay overlay = new SelectionOverlay();
					overlay.inflate(getActivity(), layout, callbackHandler);
					
					//Slide the sliding drawer out
					ASSlidingFragmentActivity activity = (ASSlidingFragmentActivity) getActivity();
					activity.getSlidingMenu().showMenu(true);
				}
				else
				{
					// Turning selection off removes the overlay view from the root layout.
					RelativeLayout layout = (RelativeLayout)getView().findViewById(R.id.conversationListRoot);
					
					View myView = getView().findViewById(R.layout.list_action_buttons);
					layout.removeView(myView);
				}
				
				// Rows are rebuilt after the flag changes.
				mConversationListAdapter.notifyDataSetChanged();			
				
	    	}
			else if (item.getItemId() == R.id.new_message)
			{
				// A new message uses the action START_NEW_CONVERSATION with SHOW_THREAD set to
				// true. When the app is locked, the intent is passed to showLockedWarning instead
				// of being opened here.
				Intent intent = new Intent(mContext, MainActivity.class);		
				intent.setAction("START_NEW_CONVERSATION");
				intent.putExtra("SHOW_THREAD", true);

				//make sure interface is composing a new message.
				if (MainActivity.mIsLocked == true)
				{
					MainActivity.showLockedWarning(mParentActivity, intent);
					return super.onOptionsItemSelected(item);
				}
				
				reloadConversation(intent);
			}
		}
		catch (Exception e)
		{
			TFLogger.logEvent(DEBUG_TAG, e);
		}
        
        return super.onOptionsItemSelected(item);	
	}
	
	/**
	 * Observer that waits 300 ms on each change and then posts HANDLER_MSG_CONTENTUPDATE to its
	 * handler. It ignores changes it caused itself.
	 */
	class ConversationContentObserver extends ContentObserver 
	{   	    
		Handler handler;

	    public ConversationContentObserver(Handler h) 
	    {
	        super(h);
	        handler = h;
	    }

	    @Override
	    public boolean deliverSelfNotifications() 
	    {
	        return false;
	    }

	    @Override
	    public void onChange(boolean selfChange) 
	    {
	        super.onChange(selfChange);
	        
	        try
	        {
	        	//Wait a bit
	        	Thread.sleep(300);
	        	
	        	//Notify UI handler
		        if (handler != null)
		        	handler.sendEmptyMessage(HANDLER_MSG_CONTENTUPDATE);
	        }
	        catch (Exception e)
	        {
	        	TFLogger.logEvent(DEBUG_TAG, e);
	        }
	    }
	}
	
	/**
	 * On a change this observer only waits 300 ms on its handler's thread and posts no message;
	 * SmsContentObserver below adds the post.
	 */
	private class MmsContentObserver extends ContentObserver 
   	{   	    
		public MmsContentObserver(Handler h) 
	    {
	        super(h);
	    }

	    @Override
	    public boolean deliverSelfNotifications() 
	    {
	        return false;
	    }

	    @Override
	    public void onChange(boolean selfChange) 
	    {
	        super.onChange(selfChange);
	        
	        try
	        {
		        //Wait a bit
		        Thread.sleep(300);
	        }
	        catch (Exception e)
	        {
	        	TFLogger.logEvent(DEBUG_TAG, e);
	        }
	    }

	}   
	
	/**
	 * After the inherited 300 ms wait, this observer posts HANDLER_MSG_CONTENTUPDATE so that
	 * SmsMmsHandlerCallback can decide whether to requery.
	 */
	private class SmsContentObserver extends MmsContentObserver 
   	{   	    
		Handler handler;
		
		public SmsContentObserver(Handler h) 
	    {
	        super(h);
	        handler = h;
	    }

	   @Override
	    public void onChange(boolean selfChange) 
	    {
	        super.onChange(selfChange);
	        
	        if (handler != null)
	        	handler.sendEmptyMessage(HANDLER_MSG_CONTENTUPDATE);
	    }
	}   

	@SuppressLint("HandlerLeak")
	private final class ThreadListQueryHandler extends AsyncQueryHandler 
	{
	    public ThreadListQueryHandler(ContentResolver contentResolver) 
	    {
	        super(contentResolver);
	    }
	  
	    /**
	     * Thread summaries are refreshed first. The cursor is then swapped with adapter animations
	     * muted, the spinner is turned off, and the footer shows the row count, for example "12 "
	     * followed by the conversations string.
	     */
	    @Override
	    protected void onQueryComplete(int token, Object cookie, Cursor cursor) 
	    {
	        switch (token) 
	        {
	            case THREAD_LIST_QUERY_TOKEN:
	            	try 
	            	{
						//Tell the list adapter to update
	            		MmsSmsDatabaseHelper.updateAllThreads(mOpenHelper.getWritableDatabase(), null, null);
						mConversationListAdapter.muteAnimations(true);
						mConversationListAdapter.changeCursor(cursor);
						mConversationListAdapter.muteAnimations(false);
						mParentActivity.setProgressBarIndeterminateVisibility(false);
						
						if (mFooterView != null)
						{							
							TextView tv = (TextView) mFooterView.findViewById(R.id.conversation_list_footer_text);
							tv.setText(mConversationListAdapter.getCount() + " " + mResources.getString(R.string.conversations));
						}
	            	}
	            	catch (Exception e)
	            	{
	            		TFLogger.logEvent(DEBUG_TAG, e);
	            	}
	                break;
	                
	            // Locked-message queries are ignored, and unknown tokens are logged.
	            case HAVE_LOCKED_MESSAGES_TOKEN:
	            	break;
	            	
	            default:
	                Log.e(DEBUG_TAG, "onQueryComplete called with unknown tag " + token);
	        }
	    }
	  
	    @Override
	    protected void onDeleteComplete(int token, Object cookie, int result) 
	    {
	        // default shares its branch with HAVE_LOCKED_MESSAGES_TOKEN, so every token except
	        // DELETE_CONVERSATION_TOKEN does nothing, including the 2000 used by bulk delete.
	        switch (token) 
	        {
	            default:
	            case HAVE_LOCKED_MESSAGES_TOKEN:
	            	break;
	            	
	            case DELETE_CONVERSATION_TOKEN:
	            	try
	            	{
	            		// Requeries after a single-thread delete. If the deleted thread is the one
	            		// open, a new blank conversation is loaded with SHOW_THREAD false, so the
	            		// sliding menu stays open.
	            		startAsyncQuery();
	            		
	            		if (mThreadToDelete.equals(ConversationFragment.getActiveThreadId()))
	            		{
	            			Intent intent = new Intent(mContext, MainActivity.class);
	            			intent.setAction("START_NEW_CONVERSATION");
	        				intent.putExtra("SHOW_THREAD", false);
	        				reloadConversation(intent);
	            		}
	            	}
	            	catch (Exception e)
	            	{
	            		TFLogger.logEvent(DEBUG_TAG, e);
	            	}
	                break;
	        }
	    }
	}; 
	
	private class SmsMmsHandlerCallback implements Handler.Callback
	{
		long previousWhen;
		/**
		 * Requeries only when a content-update message is more than 3000 ms later than the last
		 * one that caused a requery, using the message's uptime timestamp. For example, with
		 * previousWhen 0, a message at 10000 requeries and sets previousWhen to 10000. A message
		 * at 12000 is then skipped because it is not above 13000, and one at 13500 requeries
		 * again. Skipped messages are not replayed later.
		 */
		public boolean handleMessage(Message msg) 
		{		
			try
			{
				Log.d(DEBUG_TAG, "WhenBefore: " + String.valueOf(previousWhen));
				
				//if the message when is greater than the previous requested after update (when) then requery
				//this is done to avoid many requeries in a a short period of time when many messages come in
				if ((msg.what == HANDLER_MSG_CONTENTUPDATE) && (msg.getWhen() > (previousWhen + 3000)))
				{
					startAsyncQuery();
					previousWhen = msg.getWhen();
					Log.d(DEBUG_TAG, "When: " + String.valueOf(previousWhen));
				}
			}
			catch (Exception e)
			{
				TFLogger.logEvent(DEBUG_TAG, e);
			}
			
			// Returning true tells the Handler the message was consumed.
			return true;
		}
	}
	
	/**
	 * Receives SelectionOverlay's results for the multiple-delete overlay.
	 */
	public class SelectionCallbackHandler implements SelectionOverlayCallbackInterface
	{
		public void affirmativeSelectionResult()
		{
			try
			{
				//Do the deleting on the list view's message queue
				ListView lv = getListView();
				if (lv != null)
				{
					// The deletes run later on the list view's message queue, not inside the
					// overlay's callback.
					lv.post(new Runnable() 
						{
					        public void run() 
					        {
					        	// Each key in SelectionOverlay.mListItemsToDelete is a thread id,
					        	// and each thread goes through the same steps as a single delete.
					        	// Token 2000 makes onDeleteComplete do nothing, so the
					        	// open-conversation check is done here instead.
					        	Iterator<Map.Entry<Long, Object>> it = SelectionOverlay.mListItemsToDelete.entrySet().iterator();
					        	
					        	while (it.hasNext()) 
					        	{
									Map.Entry<Long, Object> pairs = it.next();
									
									//Get the thread id
									Long key = pairs.getKey();
									long threadVal = key.longValue();									
							        							        								
						        	SmsDataManager.deleteSmsMmsMessengesFromThreadId(mContentResolver, String.valueOf(threadVal));
						        	Activity activity = getActivity();
						        	MessagingNotification.init(activity);
					        		MessagingNotification.clearUnseenCount(activity, String.valueOf(threadVal));
						        	
						        	//Make sure the draft message is cleared
								    ConversationFragment.clearDraftData(activity, String.valueOf(threadVal));
								    
								    NotificationManager nm = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
								    nm.cancel(MessagingNotification.NOTIFICATION_ID);
					        		
								    Conversation.startDelete(mQueryHandler, 2000, true, threadVal);
								    
								    if (String.valueOf(threadVal).equals(ConversationFragment.getActiveThreadId()))
			            			{
								    	Intent intent = new Intent(mContext, MainActivity.class);
				            			intent.setAction("START_NEW_CONVERSATION");
			            				intent.putExtra("SHOW_THREAD", false);
			            				reloadConversation(intent);
			            			}
								}
								
					        	//Give the user a toast so that they know something happened
					        	int deletedCount = SelectionOverlay.mListItemsToDelete.size();
					        	// The count is read before the map is cleared, and clearing it
					        	// keeps those ids out of the next bulk delete.
					        	Toast.makeText(mContext, deletedCount +  " " + mResources.getString(R.string.conversations_deleted), Toast.LENGTH_LONG).show();
					        	SelectionOverlay.mListItemsToDelete.clear();
					        	// One requery refreshes the list after all the deletes have been
					        	// started.
					        	startAsyncQuery();
					        }
						});
				}
			}
			catch (Exception e)
			{
				TFLogger.logEvent(DEBUG_TAG, e);
			}			
		}
		
		public void cancelSelectionResult()
		{
			try
			{
				// Cancel only redraws the rows so they show the changed selection state.
				mConversationListAdapter.notifyDataSetChanged();
			}
			catch (Exception e)
			{
				TFLogger.logEvent(DEBUG_TAG, e);
			}
		}
		
		public void selectAll(boolean selected)
		{
			try
			{
				// Select all also only redraws the rows; the selected argument is not read here.
				mConversationListAdapter.notifyDataSetChanged();
			}
			catch (Exception e)
			{
				TFLogger.logEvent(DEBUG_TAG, e);
			}
		}
	}
	
	/**
	 * Registered in onResume for TRANSACTION_COMPLETED_ACTION and unregistered in onStop. Each
	 * broadcast it receives requeries the list.
	 */
	public class UpdateViewReceiver extends BroadcastReceiver 
	{ 
		@Override 
	    public void onReceive(Context context, Intent intent) 
		{ 
			try
			{
				startAsyncQuery();
			}
			catch (Exception e)
			{
				TFLogger.logEvent(DEBUG_TAG, e);
			}
	    }
	}
}
