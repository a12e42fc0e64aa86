/*
 * Shows an incoming SMS over the lock screen. It reads the thread id, message text and address
 * from the launching intent, resolves a contact and conversation, and fills the name, message and
 * time views. A jog control then drives it: touching down runs the show path, lifting runs the
 * hide path and clears unseen counts, and a swipe either dismisses or opens MainActivity on the
 * thread. Message and name visibility follow the SHOW_UNLOCK_INFO_WHEN mode (1, 2 or 3) and a
 * separate name flag. The END_UNLOCK_ACTIVITY broadcast, or a new intent with that action,
 * finishes the screen.
 */
package com.PrireRel.SafestSms.UserInterface;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.QuickContactBadge;
import android.widget.SeekBar;
import android.widget.TextView;

import com.PrireRel.SafestSms.JogButtonActionsInterface;
import com.PrireRel.SafestSms.JogDismissUnlockButtons;
import com.PrireRel.SafestSms.ProcessMessagesService;
import com.PrireRel.SafestSms.R;
import com.PrireRel.SafestSms.Security.CipherUtils;
import com.PrireRel.SafestSms.TFLogger;
import com.PrireRel.SafestSms.sbTelephony.Contact;
import com.PrireRel.SafestSms.sbTelephony.ContactList;
import com.PrireRel.SafestSms.sbTelephony.ContactsHelper;
import com.PrireRel.SafestSms.sbTelephony.Conversation;
import com.PrireRel.SafestSms.sbTelephony.MessagingNotification;
import com.PrireRel.SafestSms.sbTelephony.SharedPreferencesManager;
import com.PrireRel.SafestSms.sbTelephony.SmsSingleRecipientSender;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class UnlockActivity extends Activity {
	
	/**
	 * Finishes the enclosing activity when it gets the END_UNLOCK_ACTIVITY broadcast. It is
	 * registered in onStart and unregistered in onDestroy.
	 */
	public class CloseActivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				finish();
			} catch (Exception e) {
				TFLogger.logEvent(DEBUG_TAG, e);
			}
		}
	}
	
	public static String END_UNLOCK_ACTIVITY = "com.PrireRel.SafestSms.END_UNLOCK_ACTIVITY";
	private String DEBUG_TAG = UnlockActivity.class.getSimpleName();
	TextView mScrollingTextView;
	TextView nameTextView;
	TextView messageTextView;
	TextView timeTextView;
	Animation animation;
	Animation hideAnimation;
	ArrayList<String> messageParts;
	Conversation conversation;
	QuickContactBadge contactBadge;
	Contact contact;
	SeekBar selectionRing = null;
	/**
	 * The three modes are compared with mShowMessageInfo, which onCreate parses as an int from the
	 * preference string. Until then the default is ALWAYS.
	 */
	private int SHOW_CONTACT_INFO_ALWAYS = 3;
	private int SHOW_CONTACT_INFO_HOLD = 2;
	private int SHOW_CONTACT_INFO_NEVER = 1;
	private int mShowMessageInfo = SHOW_CONTACT_INFO_ALWAYS;
	/**
	 * Decides the name view's visibility last in both animation paths, overriding whatever the
	 * mode set.
	 */
	private boolean mShowContactInfo = false;
	private String mThreadId;
	private String mMessage;
	private String mDisplayName;
	private String mAddress;
	JogControl mJogControl;
	CloseActivityReceiver mCloseActivityReceiver = new CloseActivityReceiver();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		try {
			// Lets the window appear above the keyguard and wakes the screen when the activity
			// starts.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.quick_message_unlock);
			PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.preferences, true);
			// The JogControl constructor calls findViewById, so it must run after setContentView
			// or it gets a null view and only logs the error.
			mJogControl = new JogControl(UnlockActivity.this);
			// readIntent must come before readContact, which depends on mAddress and mThreadId.
			readIntent(getIntent());
			readContact();
			// The mode is read before loadDataInterfaceElements because that method runs the hide
			// path, which branches on it.
			mShowMessageInfo = SharedPreferencesManager.getInstance(this).getIntFromStringSafe(SharedPreferencesManager.SHOW_UNLOCK_INFO_WHEN);
			mShowContactInfo = SharedPreferencesManager.getInstance(this).getBooleanComplex(SharedPreferencesManager.SHOW_CONTACT_NAME_IN_UNLOCK, true);
			loadDataInterfaceElements();
		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}
	
	@Override
    public void onStart() {
        super.onStart();
        registerReceiver(mCloseActivityReceiver, new IntentFilter(END_UNLOCK_ACTIVITY));
    }
    	
    @Override
    public void onStop() {
        super.onStop();       
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();	
		try {
			// The native notification call runs before the receiver is unregistered, inside the
			// same try block.
			MessagingNotification.trickNativeNotificationsNuclear(getApplicationContext());
			if(mCloseActivityReceiver != null)
			{
				unregisterReceiver(mCloseActivityReceiver);
			}
		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		try {
			// The fields and views are refreshed from the new intent first; only then is its
			// action checked for the finish request.
			readIntent(intent);
			readContact();
			loadDataInterfaceElements();
			if(intent != null && intent.getAction() != null && END_UNLOCK_ACTIVITY.equals(intent.getAction()))
			{
				finish();
			}
		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}

	private void readIntent(Intent intent)
	{
		if(intent != null)
		{
			try {
				mThreadId = intent.getStringExtra("threadId");
				mMessage = intent.getStringExtra("message");
				//remove promo signature
				mMessage = SmsSingleRecipientSender.removePromoSignature(this,mMessage);
				if(CipherUtils.isEncryptedString(mMessage))
				{
					mMessage = getResources().getString(R.string.encrypted_string);
				}
				mAddress = intent.getStringExtra("address");
			} catch (Exception e) {
				TFLogger.logEvent(DEBUG_TAG, e);
			}
		}
	}
	
	private void readContact()
	{
		try {
			Contact.init(getApplicationContext());
			// With no address, the conversation is looked up by thread id and its first recipient
			// is used, with mAddress set to that display name. The return skips the address lookup
			// below. If there are no recipients, control falls through with the blank address. A
			// null thread id makes Long.valueOf throw, and the exception is only logged.
			if(mAddress== null || "".equals(mAddress))
			{
				conversation = Conversation.get(getApplicationContext(), Long.valueOf(mThreadId), true);
				ContactList contacts = conversation.getRecipients();
				  if (contacts.size() != 0) { 
					  contact = contacts.get(0) ;
					  mDisplayName = contact.getName();
					  mAddress = mDisplayName;
					  return;
				  }
			}
			ContactList recipients = new ContactList();
			// This local contact shadows the field, so the contact field is not set on this path.
			Contact contact = Contact.get(mAddress, true);
			recipients.add(contact);
			conversation = Conversation.get(getApplicationContext(),
                    recipients, true);
			mDisplayName = contact.getName();
			// The thread id is replaced with the id of the conversation found for this one
			// recipient.
			mThreadId = String.valueOf(conversation.getThreadId());
			if(mDisplayName == null || "".equals(mDisplayName)){
				// If the contact has no name, the "address" entry of the helper's map for the
				// thread is shown instead.
				Map contactHash = ContactsHelper.getContactNameAndNumberAndAddressThreadId(getContentResolver(),Long.valueOf(mThreadId));
				mDisplayName = (String) contactHash.get("address");
			}
			
		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}
	
	
	private void loadDataInterfaceElements()
	{
		try {
			nameTextView = (TextView)findViewById(R.id.quickMessageSentName);
			// For example, a name of "Ann" shows as "Ann " followed by the says string.
			nameTextView.setText( mDisplayName + " " + getResources().getString(R.string.says));
			messageTextView = (TextView)findViewById(R.id.quickMessageText);
			messageTextView.setText(mMessage);
			messageTextView.setSelected(true);
			timeTextView = (TextView)findViewById(R.id.quickMessageTime);
	
			Calendar c = Calendar.getInstance();
		    Date date = c.getTime();
		    // Shows the time when the views were filled, not the message's own time.
		    timeTextView.setText(date.toLocaleString());
	
			// Applies the mode's resting state right after filling, so in HOLD mode the message
			// starts hidden.
			doHideAnimation();
		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}

	}
	
	
	private void doShowAnimation()
	{
		try {
			if(animation==null)
			{
				animation = new AlphaAnimation(0.0f, 1.0f);
				animation.setInterpolator(new AccelerateInterpolator());
				animation.setFillAfter(true);
				animation.setDuration(800);
			}
			// In HOLD mode the message fades in over 800 ms. A runnable posted for the same delay
			// then clears the animation and makes the view visible and selected, so marquee
			// scrolling starts.
			if(mShowMessageInfo == SHOW_CONTACT_INFO_HOLD)
			{
				Handler handler = new Handler();
				handler.postDelayed(new Runnable(){
	
					@Override
					public void run() {
						messageTextView.clearAnimation();
						messageTextView.setVisibility(TextView.VISIBLE);
						messageTextView.setSelected(true);
						
					}}, animation.getDuration());
					messageTextView.startAnimation(animation);
			}
			if(mShowMessageInfo == SHOW_CONTACT_INFO_ALWAYS)
			{
				messageTextView.setVisibility(TextView.VISIBLE);
				nameTextView.setVisibility(TextView.VISIBLE);
			}
			
			// The name visibility set here is overwritten by the mShowContactInfo line below.
			if(mShowMessageInfo == SHOW_CONTACT_INFO_NEVER)
			{
				nameTextView.setVisibility(TextView.INVISIBLE);
			}
			
			nameTextView.setVisibility(mShowContactInfo ? TextView.VISIBLE: TextView.INVISIBLE);

		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}
	
	private void doHideAnimation()
	{
		try {
			if(hideAnimation==null)
			{
				hideAnimation = new AlphaAnimation(1.0f, 0.0f);
				hideAnimation.setInterpolator(new AccelerateInterpolator());
				hideAnimation.setFillAfter(true);
				hideAnimation.setDuration(500);
	
			}

			// In HOLD mode the message fades out over 500 ms, and then a delayed runnable leaves
			// it invisible.
			if(mShowMessageInfo == SHOW_CONTACT_INFO_HOLD)
			{
				Handler handler = new Handler();
				handler.postDelayed(new Runnable(){
	
					@Override
					public void run() {
						messageTextView.clearAnimation();
						messageTextView.setVisibility(TextView.INVISIBLE);
					}}, hideAnimation.getDuration());
					messageTextView.startAnimation(hideAnimation);
			}
			if(mShowMessageInfo == SHOW_CONTACT_INFO_ALWAYS)
			{
				messageTextView.setVisibility(TextView.VISIBLE);
			}
			
			if(mShowMessageInfo == SHOW_CONTACT_INFO_NEVER)
			{
				messageTextView.setVisibility(TextView.INVISIBLE);
			}
			
			nameTextView.setVisibility(mShowContactInfo ? TextView.VISIBLE: TextView.INVISIBLE);
		} catch (Exception e) {
			TFLogger.logEvent(DEBUG_TAG, e);
		}
	}
	
	 /**
	  * Opens MainActivity on the current thread with the START_FROM_UNLOCK action and shows the
	  * progress bar while the switch happens.
	  */
	 private void launchTextApp() {
			try {
				
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.setAction("START_FROM_UNLOCK");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("threadId", mThreadId);
				startActivity(intent);
				ProgressBar pb = (ProgressBar)findViewById(R.id.quickMessageProgressBar);
				pb.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				TFLogger.logEvent(DEBUG_TAG, e);
			}
	 }
	 
	 /**
	  * Makes the message view invisible when an animation it listens to ends.
	  */
	 class HideAnimationListener implements Animation.AnimationListener
	 {

		@Override
		public void onAnimationEnd(Animation animation) {
			messageTextView.setVisibility(TextView.INVISIBLE);
			
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		 
	 }
	 
	 /**
	  * Bridges the jog buttons' callbacks to this activity's show, hide, dismiss and unlock
	  * actions.
	  */
	 protected class JogControl implements JogButtonActionsInterface
	 {
		JogDismissUnlockButtons jogButtons;
		Context mContext;
		
		/**
		 * Finds the jog buttons in the content view, makes them visible and registers this object
		 * for their callbacks.
		 */
		JogControl(Context context)
		{
			try {
				mContext = context;
				jogButtons = (JogDismissUnlockButtons)findViewById(R.id.dismissUnlockJogButtons);
				jogButtons.setVisibility(View.VISIBLE);
				jogButtons.setButtonCallbacks(context, this);
			} catch (Exception e) {
				TFLogger.logEvent(DEBUG_TAG, e);
			}
		}
		
		@Override
		public void onMove() {

			
		}

		@Override
		public void onJogSwipeDismiss() {
			// Both the dismiss and unlock swipes clear the thread's unseen count and the
			// new-message indicator before finishing. Unlock also starts the full app first.
			MessagingNotification.clearUnseenCount(mContext, mThreadId);
			ProcessMessagesService.clearNewMessageIndicator(mContext);
			finish();
		}

		@Override
		public void onJogSwipeUnlock() {
			MessagingNotification.clearUnseenCount(mContext, mThreadId);
			ProcessMessagesService.clearNewMessageIndicator(mContext);
			launchTextApp();
			finish();
		}

		@Override
		public void onTouchDown(float startx, float starty) {
			
			doShowAnimation();
			
		}

		@Override
		public void onTouchUp(float endx, float endy) {
			// Lifting a finger also marks the thread as seen, even without a swipe, and then
			// returns the views to the mode's hidden state.
			MessagingNotification.clearUnseenCount(mContext, mThreadId);
			ProcessMessagesService.clearNewMessageIndicator(mContext);
			doHideAnimation();
		}
		
	 }

	 
		/**
		 * Builds an intent that opens MainActivity and broadcasts the launcher's install-shortcut
		 * action with it, the app name and the launcher icon. The icon resource must be a
		 * BitmapDrawable or the cast throws.
		 */
		public static void installShortcut(Context context) {

	        final Resources resource = context.getResources();
	        	        
	        // Intent launched by the shortcut
	        final Intent intent = new Intent();
	        // The shortcut opens the app's launcher activity.
	        intent.setClassName(context.getPackageName(), MainActivity.class.getName());
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        intent.addCategory(Intent.ACTION_PICK_ACTIVITY);

	        final Intent installShortcutIntent = new Intent();
	        
	        installShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
	        installShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, resource.getString(R.string.app_name));
	        BitmapDrawable bitmapDrawable = ((BitmapDrawable)resource.getDrawable(R.drawable.ic_launcher));
	        Bitmap bitmap = bitmapDrawable.getBitmap();
	        		
	        installShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);

	        installShortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
	        context.sendBroadcast(installShortcutIntent);
	    }
}
