/*
 * Runs the app's preference screen and collects static, synchronized accessors for related
 * settings kept through SharedPreferencesManager. onCreate inflates the preference XML, fills in
 * summaries for the message limits and the signature, and wires three clickable preferences: two
 * open other screens and one opens a theme chooser dialog. While the screen is resumed,
 * onSharedPreferenceChanged copies message-limit choices into integer keys and refreshes
 * summaries. The static helpers handle ad-event counts, animation flags, first-run timing and the
 * default conversation background colour, and they can be called without the screen running.
 */
package com.PrireRel.SafestSms.UserInterface;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.PrireRel.SafestSms.R;
import com.PrireRel.SafestSms.TFLogger;
import com.PrireRel.SafestSms.sbTelephony.PersistentSharedPreferences;
import com.PrireRel.SafestSms.sbTelephony.SharedPreferencesManager;

public class EditPreferencesActivity  extends PreferenceActivity 
implements OnSharedPreferenceChangeListener{

	/**
	 * Set by the first instance constructed and overwritten by each onCreate, so getActivity
	 * returns the latest created screen, or null before any exists.
	 */
	public static EditPreferencesActivity mInstance;
	public static Activity getActivity(){ return mInstance;}
	
	public EditPreferencesActivity(){
		if(mInstance == null){
			mInstance = this;
		}
	}

	static String DEBUG_TAG = EditPreferencesActivity.class.getSimpleName();
	static String DELETE_OLD_MESSAGES = "pref_key_auto_delete";
	public static String REVERSE_TALK_BUBBLE_DIRECTIONS = "pref_reverse_talk_bubbles";
	
	static String TEXT_MESSAGE_LIMIT = "_MaxSmsMessagesPerThread";
	static String MULTIMEDIA_MESSAGE_LIMIT = "_MaxMmsMessagesPerThread";

	static String SHOW_MAIN_CONVERSATION_ANIMATIONS = "showMainConversationTranslateAnimations";
	static String SHOW_CONVERSATION_ANIMATIONS = "showConversationTranslateAnimations";

	static String NUMBER_OF_AD_EVENTS = "number_of_ad_events";
	static String CONVERSATION_BACKGROUND_COLOR = "conversationBackgroundColor";
	
	public static String ME_BUBBLE_COLOR = "meColorBubble";
	public static String THEM_BUBBLE_COLOR = "themColorBubble";
	public static String PREF_USE_SIGNATURE = "pref_use_conversation_signature";
	public static String PREF_SIGNATURE = "pref_conversation_signature";
	
	static boolean DEBUGFORCESHOWEULA = false;
	static boolean DEBUG_FORCE_ICON_QUESTION = true;
	static String DEVICE_USE_FLURRY = "device_use_flurry";

	static int ALWAYS = 2;
	static int ON_HOLD = 1;
	static int NEVER = 0;

	ListPreference mmsNumMessagesListPreference;
	ListPreference smsNumMessagesListPreference;
	ListPreference showUnlockInfoWhenPreference;
	
	public static String HOST_APP_FIRST_RUN_TIME = "hostAppFirstRunTime";
	public static String HOST_APP_TIME_BETWEEN_FIRST_RUN_AND_ACTIVATION_MS = "hostAppTimeBetweenFirstRunAndActivationMs";
	
	
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on, shows this screen above the lock screen and turns the display on
		// when it opens.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		addPreferencesFromResource(R.xml.preferences);
		mInstance = this;

		mmsNumMessagesListPreference = (ListPreference) getPreferenceScreen().findPreference(MULTIMEDIA_MESSAGE_LIMIT);
		smsNumMessagesListPreference = (ListPreference) getPreferenceScreen().findPreference(TEXT_MESSAGE_LIMIT);

		PersistentSharedPreferences prefs = PersistentSharedPreferences.getInstance(getApplicationContext());
		String numMmsMessages = prefs.getString(MULTIMEDIA_MESSAGE_LIMIT);
		String numSmsMessages = prefs.getString(TEXT_MESSAGE_LIMIT);

		// An empty or missing stored limit falls back to 20 multimedia or 200 text messages for
		// the summary only; nothing is written back.
		if("".equals(numMmsMessages) || numMmsMessages==null){
			numMmsMessages = "20";
		}
		if("".equals(numSmsMessages) || numSmsMessages==null){
			numSmsMessages = "200";
		}

		// The summary is the count, a space, then the resource text; for example "200" becomes
		// "200 " followed by that text.
		smsNumMessagesListPreference.setSummary(new StringBuilder(numSmsMessages).append(
				" ").append(
						getResources().getString(R.string.delete_old_text_message_limit_summary)).toString());
		mmsNumMessagesListPreference.setSummary(new StringBuilder(numMmsMessages).append(
				" ").append(
						getResources().getString(R.string.delete_old_text_message_limit_summary)).toString());
		
		Preference signaturePref = findPreference(PREF_SIGNATURE);
		signaturePref.setSummary(prefs.getString(PREF_SIGNATURE));

		/**
		 * Launch the dialog to edit the bubble preferences
		 */
		Preference bubblePref = findPreference("bubbleSettings");
		bubblePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Intent goActivity = new Intent(getApplicationContext(), BubblePreferences.class);
				// CLEAR_TOP finishes any activities above an existing instance of the target in
				// its task and brings that instance forward.
				goActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				goActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(goActivity);
				return true;
			}
		});

		Preference mmsApnPref = findPreference("apnSettings");
		mmsApnPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Intent goActivity = new Intent(getApplicationContext(), MmsApnDialogPreferences.class);
				goActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				goActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(goActivity);
				return true;
			}
		});

		Preference themeSettings = findPreference("themeSettings");
		themeSettings.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Activity thisActivity = EditPreferencesActivity.this;
				ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
						thisActivity, R.array.style_type_array, android.R.layout.select_dialog_singlechoice);
				AlertDialog.Builder builder = new AlertDialog.Builder(EditPreferencesActivity.this);
				builder.setTitle(EditPreferencesActivity.this.getResources().getString(R.string.select_available_theme));
				int value = PersistentSharedPreferences.getInstance(thisActivity)
						.getInt("global_theme");
				// A stored -1 is shown as index 0, so the first theme is preselected.
				if(value == -1) value = 0;
				
				final Activity activity = EditPreferencesActivity.this;
				builder.setSingleChoiceItems(adapter, value, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Stores the chosen list index as the theme, then finishes the main
						// activity and starts it again with LOADING_THEME set, and closes this
						// screen, so the new theme applies from a fresh start.
						PersistentSharedPreferences.getInstance(activity).putInt("global_theme", item);
						dialog.dismiss();
						Toast.makeText(activity,
								"New Theme Selected",
								1000).show();
						MainActivity.getInstance().finish();
						Intent intent = new Intent(activity, MainActivity.class);
				        intent.setAction(Intent.ACTION_MAIN);
				        intent.putExtra("LOADING_THEME", true);
				        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        startActivity(intent);
				        EditPreferencesActivity.this.finish();
				}});
				builder.show();
				return true;
			}
		});
	}

	public void onResume() {
		super.onResume();
		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	public void onPause() {
		super.onPause();
		// Unregister the listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * If the host application changes the preference, this should be reflected in the UI
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Copies the list value into an integer key without the leading underscore; for example
		// "_MaxSmsMessagesPerThread" set to "50" stores 50 under "MaxSmsMessagesPerThread". A
		// value that Integer.valueOf cannot parse throws NumberFormatException out of the
		// callback.
		if (TEXT_MESSAGE_LIMIT.equals(key)) {
			String numMessages = sharedPreferences.getString(TEXT_MESSAGE_LIMIT, "200");
			PersistentSharedPreferences.getInstance(this).putInt("MaxSmsMessagesPerThread", 
					Integer.valueOf(numMessages));
			
			smsNumMessagesListPreference.setSummary(new StringBuilder(numMessages).append(
					" ").append(
					getResources().getString(R.string.delete_old_text_message_limit_summary)).toString());
		} else if (MULTIMEDIA_MESSAGE_LIMIT.equals(key)) {
			// Same copying as the text limit, with 20 as the fallback and
			// "MaxMmsMessagesPerThread" as the integer key.
			String numMessages = sharedPreferences.getString(MULTIMEDIA_MESSAGE_LIMIT, "20");
			PersistentSharedPreferences.getInstance(this).putInt("MaxMmsMessagesPerThread", 
					Integer.valueOf(numMessages));
			
			mmsNumMessagesListPreference.setSummary(new StringBuilder(numMessages).append(
					" ").append(
					getResources().getString(R.string.delete_old_text_message_limit_summary)).toString());
		}else if ( ME_BUBBLE_COLOR.equals(key) 
				   ||
				   THEM_BUBBLE_COLOR.equals(key)){
		} else if(PREF_SIGNATURE.equals(key)){
			// The summary is read from PersistentSharedPreferences rather than from the
			// SharedPreferences passed in.
			String signature = PersistentSharedPreferences.getInstance(this).getString(PREF_SIGNATURE);
			Preference p = findPreference(key);
			p.setSummary(signature);
		}
	}

	/**
	 * Whether or not to use the ad tracking cloud
	 */
	public synchronized static boolean useFlurry(Context context){
		return true;
	}


	public synchronized static void useFlurry(Context context, boolean value){
		SharedPreferencesManager.getInstance(context).putBooleanComplex(DEVICE_USE_FLURRY, value);
	}

	public synchronized static void setNumberOfAdEvents(Context context, Long value){
		SharedPreferencesManager.getInstance(context).putLong(NUMBER_OF_AD_EVENTS, value);
	}

	public synchronized static long getNumberOfAdEvents(Context context){
		return SharedPreferencesManager.getInstance(context).getLong(NUMBER_OF_AD_EVENTS);
	}

	/**
	 * Whether to use translate animations on the main conversation list
	 */
	public synchronized static boolean showMainConversationTranslateAnimations(Context context){
		return SharedPreferencesManager.getInstance(context).getBooleanComplex(SHOW_MAIN_CONVERSATION_ANIMATIONS, true);
	}

	/**
	 * Whether to use translate animations in a conversation
	 */
	public synchronized static boolean showConversationTranslateAnimations(Context context){
		return SharedPreferencesManager.getInstance(context).getBooleanComplex(SHOW_CONVERSATION_ANIMATIONS, false);
	}

	
	/**
	 * Returns the stored first-run time, first storing the current time if the stored value is -1
	 * or forceReset is true. For example, after resetStoreHostAppFirstRunTime a call stores and
	 * returns the current time, and later calls return that same value.
	 */
	public synchronized static long storeHostAppFirstRunTime(Context context, boolean forceReset){
		long firstTime = SharedPreferencesManager.getInstance(context).getLong(HOST_APP_FIRST_RUN_TIME);
		if( firstTime == -1
			||
			forceReset
		){
			firstTime = System.currentTimeMillis();
			SharedPreferencesManager.getInstance(context).putLong(HOST_APP_FIRST_RUN_TIME, firstTime);
			
		}
		return firstTime;
	}
	
	public synchronized static long getHostAppFirstRunTime(Context context){
		return SharedPreferencesManager.getInstance(context).getLong(HOST_APP_FIRST_RUN_TIME);
	}
	
	/**
	 * Returns how long it has been since the user first ran this. 
	 */
	public synchronized static long timeExpiredForActivationCheck(Context context){
		long storedTimeMs = SharedPreferencesManager.getInstance(context).getLong(HOST_APP_FIRST_RUN_TIME);
		long currentTime = System.currentTimeMillis();
		// Elapsed time since the stored first run; if the stored value is -1 the result is the
		// current time plus 1 ms.
		long timeRemaining = currentTime - storedTimeMs;
		return timeRemaining;
	}
	
	/**
	 * Clears the stored first run time
	 */
	public synchronized static void resetStoreHostAppFirstRunTime(Context context){
		// -1 is the value storeHostAppFirstRunTime treats as unset, so its next call records a new
		// time.
		SharedPreferencesManager.getInstance(context).putLong(HOST_APP_FIRST_RUN_TIME, -1);
	}
	
	/**
	 * Set the time the user has to wait before activating the app
	 */
	public synchronized static void timeToWaitBeforeActivationMs(Context context, long milliseconds){
		SharedPreferencesManager.getInstance(context).putLong(HOST_APP_TIME_BETWEEN_FIRST_RUN_AND_ACTIVATION_MS, milliseconds);
	}

	/**
	 * Get the time the user has to wait before activating the app
	 */
	public synchronized static long timeToWaitBeforeActivationMs(Context context){
		long rememberedTime = 
				SharedPreferencesManager.getInstance(context)
				.getLong(
						HOST_APP_TIME_BETWEEN_FIRST_RUN_AND_ACTIVATION_MS);
		return rememberedTime;
	}
	
    /**
     * Convenience
     */
    static public int getDefaultBackgroundColor(Context context){
    	// Black is the starting value and also the result whenever the lookup below throws.
    	int iBackColor = Color.BLACK;
    	try{
    		String strColor = SharedPreferencesManager
    						  .getInstance(context)
    						  .getString(EditPreferencesActivity.CONVERSATION_BACKGROUND_COLOR);
    		
    		// With nothing stored, code "2" picks the main list colour.
    		if(strColor == null){
    			strColor = "2"; //The main list color
    		}
    		
    		// The localized "auto" and "custom" strings become codes 3 and 4, which take the
    		// device-based branch because only 0, 1 and 2 get fixed resource colours.
    		if(context.getResources()
    			      .getString(R.string.auto)
    			      .equals(strColor)
    		){
    			strColor = "3";
    		}
    		if(context.getResources()
    				  .getString(R.string.custom)
    			      .equals(strColor)
    		){
    			strColor = "4";
    		}
    		
    		// Any other non-numeric text makes Long.valueOf throw NumberFormatException; the catch
    		// below then returns black.
    		long listBackgroundColor = Long.valueOf(strColor);
    		if(listBackgroundColor == 0){
    			iBackColor = context.getResources().getColor(R.color.black);
    		}else if(listBackgroundColor == 1){
    			iBackColor = context.getResources().getColor(R.color.grey);
    		}else if(listBackgroundColor == 2){
    			iBackColor = context.getResources().getColor(R.color.main_list_color);
    		}else{
	    		// Picks a base colour from the manufacturer; a manufacturer not listed keeps the
	    		// initial black.
	    		String strManufacturer = Build.MANUFACTURER;
	    		if(strManufacturer.equalsIgnoreCase("HTC")){
	    			iBackColor = Color.WHITE;
	    		}else if(strManufacturer.equalsIgnoreCase("LGE")){
	    			iBackColor = Color.GRAY;
	    		}else if(strManufacturer.equalsIgnoreCase("samsung")){
	    			iBackColor = Color.GRAY;
	    		}else if(strManufacturer.equalsIgnoreCase("motorola")){
	    			iBackColor = Color.BLACK;
	    		}else if(strManufacturer.equalsIgnoreCase("Sony Ericsson")){
	    			iBackColor = Color.GRAY;
	    		}else if(strManufacturer.equalsIgnoreCase("CASIO")){
	    			iBackColor = Color.WHITE;
	    		}
	    		
	    		// Model checks run after the manufacturer default and override it for the listed
	    		// models of that manufacturer.
	    		String strModel = Build.MODEL;
				if(strManufacturer.equalsIgnoreCase("HTC") ){
					if(
							strModel.equalsIgnoreCase("HTC PH39100")
							||
							strModel.equalsIgnoreCase("ADR6330VW")
							||
							strModel.equalsIgnoreCase("ADR6410LVW")
					){
						iBackColor = Color.GRAY;
					}
				}else if(strManufacturer.equalsIgnoreCase("LGE") ){
					if(
							strModel.equalsIgnoreCase("VS840 4G")
							||
							strModel.equalsIgnoreCase("LG-LS840")
					){
						iBackColor = Color.WHITE;
					}
				}else if(strManufacturer.equalsIgnoreCase("samsung") ){
					if(
							strModel.equalsIgnoreCase("GT-I9300") //Galaxy SIII
							||
							strModel.equalsIgnoreCase("SHV-E210S") //Galaxy SIII
							||
							strModel.equalsIgnoreCase("SGH-T999") //Galaxy SIII
							||
							strModel.equalsIgnoreCase("SAMSUNG-SGH-I747")
							||
							strModel.equalsIgnoreCase("SCH-R530U")
							||
							strModel.equalsIgnoreCase("SPH-L710")
							||
							strModel.equalsIgnoreCase("SAMSUNG-SGH-I927") //Samsung Captivate Glide
							||
							strModel.equalsIgnoreCase("SAMSUNG-SGH-I847")
							||
							strModel.equalsIgnoreCase("SAMSUNG-SGH-I577")
					){
						iBackColor = Color.WHITE;
					} else if(
							strModel.equalsIgnoreCase("SPH-D710")
							||
							strModel.equalsIgnoreCase("SCH-I535")
							||
							strModel.equalsIgnoreCase("SCH-I405")
					){
						iBackColor = Color.BLACK;
					}
	
				}else if(strManufacturer.equalsIgnoreCase("motorola") ){
					if(
							strModel.equalsIgnoreCase("MB865")
					){
						iBackColor = Color.GRAY;
					}
				}else if(strManufacturer.equalsIgnoreCase("Sony Ericsson") ){
					if(
							strModel.equalsIgnoreCase("R800x")
					){
						iBackColor = Color.WHITE;
					}
				}
    		}
    	}catch (Exception e){
    		// Any failure, including parsing or resource lookup, is logged to both logcat and
    		// TFLogger and results in black.
    		Log.e(DEBUG_TAG, "getDefaultBackgroundColor() Failed", e);
    		TFLogger.logEvent(EditPreferencesActivity.DEBUG_TAG, e);
    		iBackColor = Color.BLACK;
    	}
    	
    	return iBackColor;
    }

}
