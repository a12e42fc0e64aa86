/*
 * Decides on each call whether to ask the user to rate the app and, if so, shows a three-button
 * dialog whose answer is persisted so that later calls can suppress or delay the request.
 * bIsTimeToDisplay applies locale and device filters, bumps a session counter kept in a private
 * SharedPreferences file through the read and write helpers, and then checks usage thresholds and
 * earlier answers stored in PersistentSharedPreferences. DisplayRatingRequestDialog is the only
 * public entry point. All state lives in static fields and preferences, so each call that passes
 * the filters counts as one session.
 */
package com.PrireRel.SafestSms.UserInterface;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.PrireRel.SafestSms.R;
import com.PrireRel.SafestSms.TFAdProfile;
import com.PrireRel.SafestSms.sbTelephony.PersistentSharedPreferences;

import java.util.Locale;

class RatingRequestUI 
{
	
	// when true, the rating request dialog is always shown
	private static boolean DEBUGFORCESHOWRATINGREQUEST = false;
	
	final private static String TAG = "RatingRequestUI";
	
	static AlertDialog.Builder mDialogBuilder;
	static AlertDialog mDialog;
	
	/**
	 * Activity from the latest DisplayRatingRequestDialog call; the Yes handler launches the store
	 * intent from it and then finishes it.
	 */
	static Activity mActivityMainApp;
	
	/**
	 * Name of the private SharedPreferences file that holds only the session count; the other keys
	 * below live in PersistentSharedPreferences.
	 */
	final static String mStrKeyName = "RatingRequestData";
	final static String mStrSessionCountValueName = "SessionCount";
	final static String mStrClickedYesValueName = "DidUserClickYes";
	final static String mStrClickedLaterValueName = "DidUserClickLater";
	final static String mStrLaterCountValueName = "SessionCountSinceClickedLater";
	final static String mStrClickedNeverValueName = "DidUserClickNever";
	/**
	 * Manufacturer for which the final threshold check always refuses the dialog, compared
	 * ignoring case.
	 */
	final static String mStrSkippedManufacturer = "Commtiva";
	
	/**
	 * Sessions needed before the first request, and again counted after Later before the request
	 * repeats.
	 */
	final static int miInitialNumberSessionsBeforeShow = 100;
	
	static PersistentSharedPreferences mPrefs = null;
	
	
	/**
	 * Returns true only when every check passes, in this order: English default locale, not one of
	 * four listed device combinations, at least 100 counted sessions, more than 75 sent messages,
	 * at least 14 days since first use, not the skipped manufacturer, and neither Yes nor Never
	 * chosen before. The locale and device checks return before the counter is touched, so those
	 * calls never add sessions.
	 */
	private static boolean bIsTimeToDisplay(Activity activityMainApp)
	{
		boolean bIsTime = false;

		PersistentSharedPreferences prefs = PersistentSharedPreferences.getInstance(activityMainApp);

		// only show for English locales
		Locale locale = Locale.getDefault();
		String strLanguageCode = locale.getLanguage();
		
		if( !strLanguageCode.equalsIgnoreCase("en") ) 
		{
			bIsTime = false;
			return bIsTime;
		}

		// Skip the device models listed below

		String strManufacturer = Build.MANUFACTURER;
		String strModel = Build.MODEL;
		String strCarrier = Build.BRAND;
		
		if( strManufacturer.equalsIgnoreCase("HUAWEI") && strModel.equalsIgnoreCase("U8180") )
		{
			bIsTime = false;
			return bIsTime;
		}

		if( strManufacturer.equalsIgnoreCase("KYOCERA") && strModel.equalsIgnoreCase("M9300") )
		{
			bIsTime = false;
			return bIsTime;
		}

		if( strManufacturer.equalsIgnoreCase("Samsung") && strModel.equalsIgnoreCase("SCH-I500") && strCarrier.equalsIgnoreCase("cs") )
		{
			bIsTime = false;
			return bIsTime;
		}

		if( strManufacturer.equalsIgnoreCase("Sony Ericsson") && strModel.equalsIgnoreCase("X8") )
		{
			bIsTime = false;
			return bIsTime;
		}

		// The counter is written back before the thresholds are checked, so this call itself
		// counts. For example, a stored 99 becomes 100 and passes the session check on this same
		// call.
		int iNumSessionsToDate = ReadPreferenceSessionCount(activityMainApp);
		iNumSessionsToDate++;
		WritePreferenceSessionCount(activityMainApp, iNumSessionsToDate);

		// Rules:  Have we user used App for Min. Num Sessions?  
		// Has the user already clicked "Rate Now" or "Never Show Again"?
		// Did the user click 'rate later'?
		// If clicked 'Rate Later', then X more sessions?

		// Additional calendar of use check:  show at least 2 weeks after first use.
		
		long firstInstall_ms = TFAdProfile.PrivateAdProfile.getFirstUseDateMs(prefs);
		long threshold_days = 14; // days
		// Computed in long arithmetic because threshold_days is a long: 14 days gives
		// 1,209,600,000 ms. The comparison is strict, so a time exactly 14 days after first use
		// still fails.
		long threshold_days_ms = threshold_days * 24 * 60 * 60 * 1000;
		boolean showFromCalendar = System.currentTimeMillis() > firstInstall_ms + threshold_days_ms;
		
		// The sent-message count must exceed 75, so a count of exactly 75 fails.
		if( iNumSessionsToDate < miInitialNumberSessionsBeforeShow || !(prefs.getLong(ConversationFragment.NUMBER_SENT_MESSAGES) > 75) || !showFromCalendar || strManufacturer.compareToIgnoreCase(mStrSkippedManufacturer) == 0 )
		{
			bIsTime = false;
			return bIsTime;
		}

		boolean bAlreadyClickedNever = prefs.getBooleanComplex(mStrClickedNeverValueName, false);
		boolean bAlreadyClickedYes = prefs.getBooleanComplex(mStrClickedYesValueName, false);
		if( bAlreadyClickedNever || bAlreadyClickedYes )
		{
			bIsTime = false;
			return bIsTime;
		}

		boolean bAlreadyClickedLater = prefs.getBooleanComplex(mStrClickedLaterValueName, false);
		
		// After Later, each qualifying call adds one to this counter until it reaches 100; from
		// then on every qualifying call returns true until the user answers. For example, a stored
		// 99 is written as 100 and returns false, and the next call returns true. When Later was
		// never clicked, passing the earlier checks is enough.
		int iSessionCountAfterClickedLater = prefs.getInt(mStrLaterCountValueName);
		
		if( bAlreadyClickedLater ) 
		{
			if( iSessionCountAfterClickedLater >= miInitialNumberSessionsBeforeShow  )
			{
				bIsTime = true;
			}	
			else // increment
			{
				prefs.putInt(mStrLaterCountValueName, iSessionCountAfterClickedLater + 1);
			}
		}
		else
		{
			bIsTime = true;
		}

		return bIsTime;
	}


	/**
	 * Always runs bIsTimeToDisplay first, so the session counter advances even when the debug flag
	 * forces the dialog. Builds the dialog with Yes, Later and Never buttons whose handlers store
	 * the answer; any exception while building it is logged and swallowed.
	 */
	public static void DisplayRatingRequestDialog(final Activity activityMainApp)
	{
		try 
		{

			mActivityMainApp = activityMainApp;

			// Rules:  Have we user used App for Min. Num Sessions?  Has the user already clicked "NO"?
			boolean bDisplayNow = bIsTimeToDisplay(activityMainApp);
			// always show when the debug flag is set
			if (DEBUGFORCESHOWRATINGREQUEST)
				bDisplayNow = true;

			if( bDisplayNow )
			{
				mDialogBuilder = new AlertDialog.Builder(activityMainApp);
				
				Resources res = activityMainApp.getResources();
				
				String strDialogTitle = res.getString(R.string.RatingRequestDialogTitle); 
				mDialogBuilder.setTitle(strDialogTitle);
				mDialogBuilder.setCancelable(true);
				mDialogBuilder.setIcon(R.drawable.ic_launcher);

				String strYesButton = res.getString(R.string.RatingRequestButtonYes);
				mDialogBuilder.setPositiveButton(strYesButton, 
						new DialogInterface.OnClickListener() 
				{
					// Stores Yes before leaving, then opens the app's store page with a market:
					// intent built from the package name and finishes the main activity.
					public void onClick(DialogInterface dialog, int which) 
					{
						// remember that user clicked yes so we don't ask again
						mPrefs = PersistentSharedPreferences.getInstance(activityMainApp);
						mPrefs.putBooleanComplex(mStrClickedYesValueName, true);
						
						// take a user to the Google Play Store app page
						final String appPackageName = mActivityMainApp.getPackageName();
					    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
					    mActivityMainApp.startActivity(marketIntent);
					    mActivityMainApp.finish();
					}
				});
	
				String strLaterButton = res.getString(R.string.RatingRequestButtonPostpone);
				mDialogBuilder.setNeutralButton(strLaterButton, 
						new DialogInterface.OnClickListener() 
				{
					// Later resets the since-later counter to 0, so the request comes back after
					// 100 more qualifying sessions.
					public void onClick(DialogInterface dialog, int which) 
					{
						// remember that user postponed and restart the session count
						mPrefs = PersistentSharedPreferences.getInstance(activityMainApp);
						mPrefs.putBooleanComplex(mStrClickedLaterValueName, true);
						
						mPrefs.putInt(mStrLaterCountValueName, 0);
		
						mDialog.dismiss();
					}
				});
	
				String strNeverShowAgainButton = res.getString(R.string.RatingRequestButtonNeverShowAgain);
				mDialogBuilder.setNegativeButton(strNeverShowAgainButton, 
						new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						// remember that user clicked never so we don't ask again
						mPrefs = PersistentSharedPreferences.getInstance(activityMainApp);
						mPrefs.putBooleanComplex(mStrClickedNeverValueName, true);
		
						mDialog.dismiss();
					}
				});
		
				// Cancelling stores no answer, so the dialog can appear again on the next
				// qualifying call.
				mDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() 
				{
					@Override
					public void onCancel(DialogInterface dialog) 
					{
						mDialog.dismiss();
					}
				});
				
	
				
				String strDialogText = res.getString(R.string.RatingRequestDialogBody);		
				mDialogBuilder.setMessage(strDialogText);
		
				// mDialog is set here and read by the button handlers; if show fails, it keeps its
				// previous value.
				try 
				{
					mDialog = mDialogBuilder.show();
				} 
				catch (Exception e) 
				{
					Log.e(TAG, "Dialog create/show failed.  Exception data: " + e.getMessage());
				}
	
				Log.d(TAG, "Displayed Rating Request Dialog");
			}
		} 
		catch (Exception e) 
		{
			Log.e( TAG, "DisplayRatingRequestDialog() Failed", e ); 
			e.printStackTrace();
		}
	             
	}
	
	
	/**
	 * Returns 0 when the key is absent or the read fails.
	 */
	private static int ReadPreferenceSessionCount(Activity activityMain)
	{
		int iSessionCount = 0;
		
		try 
		{
			SharedPreferences settings = activityMain.getSharedPreferences(mStrKeyName, Context.MODE_PRIVATE);
			iSessionCount = settings.getInt(mStrSessionCountValueName, 0);
	
			Log.d(TAG, "Read Session Count = " + iSessionCount);
		} 
		catch (Exception e) 
		{
			Log.e( TAG, "ReadPreferenceSessionCount() Failed", e ); 
			e.printStackTrace();
		}
		        
		return iSessionCount;
	}


	/**
	 * Uses commit, which writes synchronously; its boolean result is not checked.
	 */
	private static void WritePreferenceSessionCount(Activity activityMain, int iNewCount)
	{
		try {
			SharedPreferences prefs = activityMain.getSharedPreferences(mStrKeyName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			
			editor.putInt(mStrSessionCountValueName, iNewCount);
			editor.commit();
	
			Log.d(TAG, "Wrote Session Count = " + iNewCount);
		} 
		catch (Exception e) 
		{
			Log.e( TAG, "WritePreferenceSessionCount() Failed", e ); 
			e.printStackTrace();
		}
	             
	}

}
