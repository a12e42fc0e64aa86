/*
 * Hosts the app's main screen. The conversation pane sits in the content frame, the conversation
 * list sits either beside it or in the left sliding menu, and the main menu sits in the right-hand
 * menu. onCreate applies the saved theme, places these fragments and shows the startup dialogs;
 * when push is enabled it also registers for push messages on a background thread. The static
 * mIsLocked flag records a launch over the keyguard, and while it is set the back key does not
 * open the menu. The static instance and showLockedWarning let other screens finish this activity
 * and relaunch it with a new intent.
 */
package com.PrireRel.SafestSms.UserInterface;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.PrireRel.SafestSms.PushMessaging.GCMessenger;
import com.PrireRel.SafestSms.PushMessaging.PushMessages;
import com.PrireRel.SafestSms.R;
import com.PrireRel.SafestSms.Security.CipherUtils;
import com.PrireRel.SafestSms.TFLogger;
import com.PrireRel.SafestSms.sbTelephony.PersistentSharedPreferences;
import com.PrireRel.SafestSms.sbTelephony.SqliteWrapper;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class  MainActivity extends ASSlidingFragmentActivity 
{
    /**
     * Request code given to the Play services error dialog so that its result can be told apart
     * from other activity results.
     */
    static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private static String DEBUG_TAG = MainActivity.class.getName();

	/**
	 * Assigned in the constructor, so it holds the most recently constructed MainActivity, even
	 * one that has already finished; it stays null until the first one is created.
	 */
	public static MainActivity mInstance = null;

    private Fragment mContent;

	
	public static MainActivity getInstance() 
	{
		return mInstance;
	}
	
    public MainActivity()
    {
    	mInstance = this;
    }
    
    public ConversationsListingFragment mConversationListingFragment;
    SlidingMenu mSlidingMenu;
    static boolean forceDebug = false;
    /**
     * Static, so it is shared by every instance; onCreate resets it and the unlock receiver clears
     * it.
     */
    static boolean mIsLocked = false;

    /**
     * The trailing numbers give each column's index in a cursor that uses this projection, so the
     * order of the entries matters.
     */
    private static final String[] SEND_PROJECTION = new String[] 
    {
    	"_id",   		// 0
        "thread_id", 	// 1
        "address", 		// 2
        "body", 		// 3
        "status", 		// 4
    };
    
	/**
	 * Preference key that, when true, makes showLockedWarning skip its dialog.
	 */
	static String NEVER_SHOW_LOCK_WARNING_AGAIN = "never_show_lock_warning_again";

	Handler mOutboundHandler = null;

    
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
  	  	Crashlytics.start(this);

  	    // The theme must be set before setContentView inflates any view. Values -1 and 0 give the
  	    // light theme, 1 gives dark and 2 gives grey; any other value leaves the theme from the
  	    // manifest. This is the same integer the theme picker in MainMenuListFragment stores as
  	    // the chosen row position.
  	    int savedTheme = PersistentSharedPreferences.getInstance(MainActivity.this).getInt("global_theme");
  	  
  	  	if (savedTheme == -1)
  	  		setTheme(R.style.AppThemeLight);
  	      
      	if (savedTheme == 1)
      		setTheme(R.style.AppThemeDark);
      	else if (savedTheme == 0)
      		setTheme(R.style.AppThemeLight);
      	else if (savedTheme == 2)
      		setTheme(R.style.AppThemeGrey);
      
      
      
        Intent intent = getIntent();
        // Launches from the unlock flow or from a notification dismiss the keyguard and turn the
        // screen on, so the conversation shows at once.
        if (intent.getAction() != null && (intent.getAction().equals("START_FROM_UNLOCK") ||  intent.getAction().equals("FROM_NOTIFICATION")))
        	getWindow().addFlags(	WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
        							WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON); 

        
        // Cleared first so that a relaunch (see onNewIntent) starts unlocked unless the check
        // below finds the keyguard still restricting input.
        mIsLocked = false;
        
        
        // Only an unlock-flow launch made while the keyguard restricts input marks the activity
        // locked and disables sliding; the unlock receiver below undoes both.
        if (intent.getAction() != null && intent.getAction().equals("START_FROM_UNLOCK")) 
        {
        	KeyguardManager myKM = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        	if( myKM.inKeyguardRestrictedInputMode()) 
        	{
        		getSlidingMenu().setSlidingEnabled(false);
        		mIsLocked = true;
        	}
        }
        
        
        setContentView(R.layout.responsive_content_frame);
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

        


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setSlidingActionBarEnabled(false);
        // With no conversationListRoot in the layout (the single-pane case), the list layout
        // becomes the sliding menu's behind view. Either way a conversationListRoot container
        // exists before the list fragment is placed into it below.
        if (findViewById(R.id.conversationListRoot) == null) 
            setBehindContentView(R.layout.conversations_list);


        
        // Restores the content fragment saved under "mContent"; otherwise a new
        // ConversationFragment is created.
        if (savedInstanceState != null)
          mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
        
        if (mContent == null)
          mContent = new ConversationFragment();

        // Tagging with the class name lets the fragment be looked up later by tag.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent, ConversationFragment.class.getName()).commit();
  
        // Public so other classes can reach the list; one is created per activity instance.
        if (mConversationListingFragment == null)
        	mConversationListingFragment = new ConversationsListingFragment() ;

      	getSupportFragmentManager().beginTransaction().replace(R.id.conversationListRoot, mConversationListingFragment, ConversationsListingFragment.class.getName()).commit();
            
      	

        
      	
      	mSlidingMenu = getSlidingMenu();
      	mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
      	mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
      	mSlidingMenu.setShadowDrawable(R.drawable.shadow);
      	mSlidingMenu.setBehindScrollScale(0.25f);
      	mSlidingMenu.setFadeDegree(0.25f);
      	// The main menu (MainMenuListFragment) is the second, right-hand menu, opened by home.
      	mSlidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
      	mSlidingMenu.setSecondaryMenu(R.layout.main_menu_frame);
      	getSupportFragmentManager().beginTransaction().replace(R.id.main_menu_frame, new MainMenuListFragment()).commit();
      	

      	
      	
      	

        // The icon placement prompt is shown at each start until its never-again flag is stored as
        // true; an absent flag counts as false.
        final PersistentSharedPreferences prefs = PersistentSharedPreferences.getInstance(getApplicationContext());
        boolean showNeverAgain = prefs.getBooleanComplex(IconPlacementUI.ICON_NEVER_AGAIN,false);
        if (!showNeverAgain)
        	IconPlacementUI.showAlert(MainActivity.this);

	    EulaUI.DisplayEulaDialog(MainActivity.this,6);
	    RatingRequestUI.DisplayRatingRequestDialog(MainActivity.this);
	    
        PromoConversationManager.activate(this);
        
        
        final ContentResolver cr;

        cr = this.getContentResolver();
        
        // Reads the autolock setting; the value itself is not used
        try
        {
        	Settings.Secure.getInt(cr, "lock_pattern_autolock");
        }
        catch (Settings.SettingNotFoundException e) 
        {
        }
       
    
    	// These singletons are obtained with this activity as context, and PushMessages is
    	// obtained before its static mUsePush flag is checked.
    	CipherUtils.getInstance(this);
    	
    	
    	PushMessages.getInstance(this);
    	
    	if (PushMessages.mUsePush)
    		registerPush();
    
        
    	// ACTION_USER_PRESENT arrives once the user unlocks the device. The receiver clears
    	// mIsLocked, re-enables sliding and removes the background from the menu content's list
    	// view when one exists. It is unregistered in onDestroy.
    	mUnlockReceiver = new BroadcastReceiver () 
    	{            
    		@Override
            public void onReceive(Context context, Intent intent) 
    		{
    			mIsLocked = false;
    			if (mSlidingMenu != null)
    			{
    				mSlidingMenu.setSlidingEnabled(true);
    				ListView lv = (ListView) mSlidingMenu.getContent().findViewById(android.R.id.list);
    				if (lv != null)
    					lv.setBackgroundDrawable(null);
    			}
            }
        };
    
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(mUnlockReceiver, filter);
		
    }
    
    
    private BroadcastReceiver mUnlockReceiver;
    

    /**
     * On a background thread, fetches the push token and the device's line number and passes both
     * to PushMessages.init. getLine1Number can return null when the SIM does not provide a number;
     * the value is passed on unchanged.
     */
    public void registerPush ()
    {
    	AsyncTask<Void, Void, Void> registerTask;
		registerTask = new AsyncTask<Void, Void, Void>() 
		{
			@Override
			protected Void doInBackground(Void... params) 
			{       
				
		    	GCMessenger gc = GCMessenger.getInstance(getBaseContext());
		    
		    	String token = gc.getToken();

				PushMessages pm = PushMessages.getInstance(getBaseContext());
				
				TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				String endpointName = tMgr.getLine1Number();
				
				pm.init(endpointName, token);
				
				return null;
			}
		};
		registerTask.execute();
    }
    
    @Override
    public void onStop() 
	{
    	// Marks the promo conversation manager inactive whenever the activity stops.
    	super.onStop();

    	
    	PromoConversationManager.getInstance(this).setActive(false);
	}   

    @SuppressLint("NewApi")
	@Override
    public void onResume()
    {
        super.onResume();
        final String myPackageName = getPackageName();        
        // From KitKat on, only the default SMS app can write to the SMS provider. This dialog
        // appears on every resume until the app is the default, and "Make Default" opens the
        // system prompt for this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            if (!myPackageName.equals(Telephony.Sms.getDefaultSmsPackage(this)))
            {
            	AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        		dlg.setTitle(getResources().getString(R.string.unlock_title));
        		dlg.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
        		dlg.setMessage(R.string.make_defaul);
        		dlg.setPositiveButton("Make Default", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
	                    Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
	                    intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, myPackageName);
	                    startActivity(intent);
						
					}
				});
        		dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
        		dlg.show();
            }
        }        
	}   
   

    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        
        if (mUnlockReceiver != null)
        	unregisterReceiver(mUnlockReceiver);
    }


    
    /**
     * Returns true only for SUCCESS. A user-recoverable error shows Google's resolution dialog,
     * and any other error logs and finishes the activity; both failure cases return false.
     */
    private boolean checkPlayServices() 
    {
    	int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    	if (resultCode != ConnectionResult.SUCCESS) 
        {
    		if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) 
    		{
    			GooglePlayServicesUtil.getErrorDialog(resultCode, this,PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } 
    		else 
    		{
    			Log.i("ERROR", "This device is not supported.");
    			finish();
    		}
    		return false;
    	}
    	return true;
    }


    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
    {
    	// Only the home item is consumed here; every other item goes to the superclass.
    	if (item.getItemId() == android.R.id.home)
    	{
    		mSlidingMenu.showSecondaryMenu(true);
    		return true;
    	}
    	return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}


    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Back with the menu hidden opens the left menu, unless the activity is locked. Back with
		// the menu showing finishes the activity. Back is consumed in both cases, so a locked
		// screen ignores it; every other key goes to the superclass.
		boolean ret = true;
		
		if (keyCode == KeyEvent.KEYCODE_BACK && !mSlidingMenu.isMenuShowing())
		{
			if (!mIsLocked)
				mSlidingMenu.showMenu(true);
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK && mSlidingMenu.isMenuShowing())
		{
			finish();
		}
		else
		{
			ret = super.onKeyUp(keyCode, event);
		}

		
		return ret;
	}
	
	

    @Override
    public void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);

		try
		{
    		// The new intent is not handled in place. The unlock activity is told to finish, this
    		// activity finishes, and a fresh copy starts with the same intent, so onCreate reruns
    		// the keyguard flags and lock check for its action.
    		setIntent(intent);
    		Intent finishIntent = new Intent(UnlockActivity.END_UNLOCK_ACTIVITY);
    		sendBroadcast(finishIntent);
			finish();
	    	startActivity(intent);
		}
		catch (Exception ex)
		{}
		
	}
	
    
	


    /**
     * Asks before leaving the locked flow. When the never-again flag is set, the dialog is skipped
     * and the positive button's steps run at once. These steps need getInstance to be non-null.
     */
    static public void showLockedWarning (final FragmentActivity activity, final Intent intent)
	{
    	final PersistentSharedPreferences prefs = PersistentSharedPreferences.getInstance(activity);
    	boolean showNeverAgain = prefs.getBooleanComplex(NEVER_SHOW_LOCK_WARNING_AGAIN,false);
		
		if (showNeverAgain)
		{
			MainActivity.getInstance().finish();
			
			// A null intent reuses MainActivity's own intent with its action set to "". The new
			// onCreate then matches neither START_FROM_UNLOCK nor FROM_NOTIFICATION, so it starts
			// unlocked and adds no keyguard flags.
			Intent newIntent = intent;
			if (newIntent == null)
			{
				getInstance().getIntent().setAction("");
				newIntent = getInstance().getIntent();
			}
			activity.startActivity(newIntent);
			return;
		}
		AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
		dlg.setTitle(activity.getResources().getString(R.string.unlock_title));
		dlg.setIcon(activity.getResources().getDrawable(R.drawable.ic_launcher));
        LayoutInflater adbInflater = activity.getLayoutInflater();
    	View retView = adbInflater.inflate(R.layout.alert_unlock,null, false);
		dlg.setMessage(activity.getResources().getString(R.string.unlock_warning));
		
		CheckBox cb = (CheckBox) retView.findViewById(R.id.alert_unlock_never_again_checkbox);
		cb.setChecked(false);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// Written on every toggle, not on a button press, so the choice is kept even if
				// the dialog is then cancelled.
				prefs.putBooleanComplex(NEVER_SHOW_LOCK_WARNING_AGAIN, isChecked);
			}
		});

		dlg.setPositiveButton(activity.getResources().getString(R.string.unlock_now), new DialogInterface.OnClickListener() 
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				// Same steps as the never-again branch above: finish the current MainActivity,
				// then start the given intent or the action-cleared fallback.
				MainActivity.getInstance().finish();
				
				Intent newIntent = intent;
				if (newIntent == null)
				{
					getInstance().getIntent().setAction("");
					newIntent = getInstance().getIntent();
				}
				activity.startActivity(newIntent);

			}
		});
		dlg.setNegativeButton(activity.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		});
		dlg.setView(retView);
		dlg.setCancelable(true);
		dlg.show();
	}
	
	class OutboundHandlerCallback implements Handler.Callback 
	{
		@Override
		public boolean handleMessage(Message msg) 
		{
			Toast.makeText(MainActivity.this, "message going", Toast.LENGTH_LONG).show();
			// Returning true tells the Handler the message is handled, so its own handleMessage is
			// not called.
			return true ;
		}
	}
	
	class OutboundMessageObserver extends ContentObserver
	{
		public OutboundMessageObserver(Handler handler) 
		{
			super(handler);
		}
		
		@Override
		public void onChange(boolean selfChange) 
		{
			super.onChange(selfChange);
			
			Toast.makeText(MainActivity.this, "message going", Toast.LENGTH_LONG).show();
			
			Cursor c = null;
			
		    // Load queued SMS messages
			c = SqliteWrapper.query(MainActivity.this, 
		    								getContentResolver(), 
		    								Uri.parse("content://sms/queued"), 
		    								new String[] { "*" }, 
		    								null, null
		    								, "date ASC");
			
			// A null cursor skips the delete step.
			if (c != null)
			{
				try
				{
					if (c.moveToFirst())
					{
						int messageID = c.getInt(c.getColumnIndex("_id"));
						SqliteWrapper.delete(MainActivity.this, 
											 getContentResolver(), 
											 Uri.parse("content://sms"), 
											 "_id="+messageID, 
											 null);
												
						Toast.makeText(MainActivity.this, "message deleted", Toast.LENGTH_LONG).show();
					}
				}
				catch (Exception ex)
				{
					TFLogger.logEvent(DEBUG_TAG, ex);
				}
			}
			
		}
	}
	
}
