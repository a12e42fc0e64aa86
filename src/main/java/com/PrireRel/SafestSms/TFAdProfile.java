/*
 * Keeps ad-pacing settings and per-user ad state. GlobalAdProfile copies TFWebHelper constants
 * into static fields when the class initializes, and stores four window-start values under
 * preference keys. PrivateAdProfile keeps the first-use time, a daily text counter, a texts-per-ad
 * count, the last ad time and a shown-today flag in PersistentSharedPreferences. checkForNewDay
 * clears the daily counter and flag when the day changes, so it should run before those two are
 * read. A stored value of -1 is treated as unset for the install time and the text counter.
 */
package com.PrireRel.SafestSms;

import com.PrireRel.SafestSms.sbTelephony.PersistentSharedPreferences;

import java.util.Calendar;
import java.util.Date;

// number of text messages per certain number of days. This rate may change the longer the user has been
// using the app.
public class TFAdProfile {
	
	/**
	 * Preference key for the install timestamp, written once by getFirstUseDateMs.
	 */
	public static String TIME_OF_INSTALLATION_MS = "time_of_installation_ms_v2";
	
	/**
	 * Current time as Date.toString text in the default time zone.
	 */
	public static String getNowString(){
		Calendar cal = Calendar.getInstance();
				
		Date date = cal.getTime();
		return date.toString();
	}
	
	/**
	 * Current epoch milliseconds, boxed as Long.
	 */
	public static Long getNowMs(){
		Calendar cal = Calendar.getInstance();
				
		return cal.getTimeInMillis();
		
	}
	
	public static class GlobalAdProfile  {
		
		/**
		 * Package-private, and read through getNoAdPeriodDays.
		 */
		static int noAdPeriod_Days =  TFWebHelper.NO_AD_PERIOD;

		// text messages per ad at installation ...
		public static int beginTextsPerAd = TFWebHelper.BEGIN_TEXTS_PER_AD;	
		
		// ... at point of transition
		public static int endTextsPerAd =  TFWebHelper.END_TEXTS_PER_AD;
		
		// this is the transition time from the beginning number of messages per ad to the last number.
		public static int textsPerAdTransitionTime_Days =  TFWebHelper.TEXTS_PER_AD_TRANSITION_TIME;
		
		/**
		 * These static copies are taken once, when GlobalAdProfile is first loaded.
		 */
		public static int textsBeforeFirstAd =  TFWebHelper.TEXTS_BEFORE_FIRST_AD ;
		
		// ad interval at beign and end (min)
		public static int beginAdInterval_Mins =  TFWebHelper.BEGIN_AD_INTERVAL;
		public static int endAdInterval_Mins =  TFWebHelper.END_AD_INTERVAL;
		
		public static int adIntervalTransitionTime_Days =  TFWebHelper.AD_INTERVAL_TRANSITION_TIME;
		
		static Integer firstWindowStart =  TFWebHelper.FIRST_WINDOW_START;
		static Integer secondWindowStart =  TFWebHelper.SECOND_WINDOW_START;
		static Integer thirdWindowStart =  TFWebHelper.THIRD_WINDOW_START;
		static Integer finalWindowStart =  TFWebHelper.FOURTH_WINDOW_START;
		
		/**
		 * Preference keys for the four window starts, read and written by the accessor pairs
		 * below.
		 */
		static String ADS_FIRST_WINDOW_START = "adFirstWindowStart";
		static String ADS_SECOND_WINDOW_START = "adSecondWindowStart";
		static String ADS_THIRD_WINDOW_START = "adThirdWindowStart";
		static String ADS_FINAL_WINDOW_START = "adFinalWindowStart";
				

		/**
		 * Returns whatever the preferences give for this key, without falling back to
		 * firstWindowStart.
		 */
		public static int getFirstWindowStart(PersistentSharedPreferences prefs) {
			
			return prefs.getInt(ADS_FIRST_WINDOW_START);
		}

		public static void putFirstWindowStart(
				PersistentSharedPreferences prefs, int val) {
			prefs.putInt(ADS_FIRST_WINDOW_START, val);
		}

		public static int getSecondWindowStart(PersistentSharedPreferences prefs) {
			
			return prefs.getInt(ADS_SECOND_WINDOW_START);
		}

		public static void putSecondWindowStart(
				PersistentSharedPreferences prefs, int val) {
			prefs.putInt(ADS_SECOND_WINDOW_START, val);
		}

		public static int getThirdWindowStart(PersistentSharedPreferences prefs) {
			
			return prefs.getInt(ADS_THIRD_WINDOW_START);
		}

		public static void putThirdWindowStart(
				PersistentSharedPreferences prefs, int val) {
			prefs.putInt(ADS_THIRD_WINDOW_START, val);
		}

		public static int getFinalWindowStart(PersistentSharedPreferences prefs) {
			
			return prefs.getInt(ADS_FINAL_WINDOW_START);
		}

		public static void putFinalWindowStart(
				PersistentSharedPreferences prefs, int val) {
			prefs.putInt(ADS_FINAL_WINDOW_START, val);
		}		
						
	}
			
	
	public static class PrivateAdProfile {
		
		static String CURRENT_TODAY_MS = "currentTodayMs";
		static String TEXTS_TODAY = "textsToday";
		static String TEXT_COUNT_PER_AD = "textCountPerAd"; 
		static String TIME_OF_PREVIOUS_AD = "timeOfPreviousAd";
		static String ADS_TODAY_FLAG = "adsTodayFlag";				

		
		/**
		 * On the first call the stored value is -1, so the current time is saved and returned, and
		 * every later call returns that same saved time. For example, a first call at time T
		 * stores T, and a call a week later still returns T.
		 */
		public static Long getFirstUseDateMs(PersistentSharedPreferences prefs){
			Long now = prefs.getLong(TIME_OF_INSTALLATION_MS);
			if (now == -1) {
				now = System.currentTimeMillis();
				prefs.putLong(TIME_OF_INSTALLATION_MS, now);
			}
				
			return now; 
		}
		
		static Long getTodaysDate_Ms()
		{
			return System.currentTimeMillis(); 
		}

		
		/**
		 * Compares only the day-of-year numbers of now and the last saved day. When they differ,
		 * it saves now as the new day and resets the text count to 0 and the ads flag to false; on
		 * the same day it changes nothing.
		 */
		public static void checkForNewDay(PersistentSharedPreferences prefs)
		{				
			Long previousDate = prefs.getLong(CURRENT_TODAY_MS);
			
			Calendar calNow = Calendar.getInstance();
			calNow.setTimeInMillis(System.currentTimeMillis());
			
			Calendar calPrevious = Calendar.getInstance();
			calPrevious.setTimeInMillis(previousDate);

			int now = calNow.get(Calendar.DAY_OF_YEAR);
			int previous = calPrevious.get(Calendar.DAY_OF_YEAR);
			boolean isSameDay = (now == previous);
			
			if (!isSameDay)
			{
				prefs.putLong(CURRENT_TODAY_MS, System.currentTimeMillis());
				
				setTextsToday(prefs, 0);
				setAdsTodayFlag(prefs, false);
			}
		}
		
		/**
		 * Widens the int day count to float.
		 */
		public static float getNoAdPeriodDays() { 
			return  Float.valueOf(GlobalAdProfile.noAdPeriod_Days);
			}

		
		/**
		 * Stored as a long and cast to int here; an unset value of -1 is returned as 0.
		 */
		public static int getTextsToday(PersistentSharedPreferences prefs) {
			int retVal = (int)prefs.getLong(TEXTS_TODAY);
			
			if (retVal == -1)
			{
				retVal = 0;
			}
			
			return retVal;
		}

		
		/**
		 * Written with putLong to match the getLong read in getTextsToday.
		 */
		public static void setTextsToday(PersistentSharedPreferences prefs, int newVal) {
			prefs.putLong(TEXTS_TODAY, newVal);
		}
		
		
		/**
		 * Returned as stored, without the -1-to-0 mapping used for the daily text count.
		 */
		public static int getTextCountPerAd(PersistentSharedPreferences prefs) {
			return prefs.getInt(TEXT_COUNT_PER_AD);
		}

		
		public static void setTextCountPerAd(PersistentSharedPreferences prefs, int newVal) {
			prefs.putInt(TEXT_COUNT_PER_AD, newVal);
		}

		/**
		 * Returned unchanged, so callers must handle an unset value themselves.
		 */
		public static long getTimeOfPreviousAdMs(PersistentSharedPreferences prefs) {
			return prefs.getLong(TIME_OF_PREVIOUS_AD);
		}

		
		public static void setTimeOfPreviousAd(PersistentSharedPreferences prefs, long newVal) {
			prefs.putLong(TIME_OF_PREVIOUS_AD, newVal);
		}

		/**
		 * Defaults to false when nothing is stored.
		 */
		public static boolean AdsTodayFlag(PersistentSharedPreferences prefs) {
			return  prefs.getBooleanComplex(ADS_TODAY_FLAG, false);
		}

		public static void setAdsTodayFlag(PersistentSharedPreferences prefs, boolean showedToday) {
			prefs.putBooleanComplex(ADS_TODAY_FLAG, showedToday);
		}		
	
	}
}
