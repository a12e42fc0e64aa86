/*
 * Registers the device with Google Cloud Messaging once, when the single shared messenger is first
 * built. The returned token is stored statically and passed, together with the device's phone
 * number, to a new GroupConversation. getToken returns "-1" until registration succeeds.
 */
package com.PrireRel.SafestSms.PushMessaging;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.PrireRel.SafestSms.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GCMessenger {

	private GoogleCloudMessaging mGoogleCloudMessaging;
	private Context mContext;
	/**
	 * "-1" marks "not registered yet", and register keeps looping while the token holds it.
	 */
	private static String mToken = "-1";
	private static GCMessenger mGcMessenger;

	public static boolean mUsePush;
	
	private GCMessenger(Context context){
		mContext = context;
		mGoogleCloudMessaging = GoogleCloudMessaging.getInstance(mContext);
		mUsePush = true;
		register();
	}
	
	public static GCMessenger getInstance(Context context){
		// Only the first caller's context is kept; later contexts are ignored.
		if (mGcMessenger == null)
			mGcMessenger = new GCMessenger(context);
		return mGcMessenger;
	}
	
	public String getToken(){
		return mToken;
	}
	
	// retries the registration up to 10 times on I/O failure
	private void register(){
		int numTries = 0;
		while ((mToken.equals("-1")) && (numTries < 10)){
			try {
				if (mUsePush){
					mToken = mGoogleCloudMessaging.register(mContext.getResources().getString(R.string.project_number));
					TelephonyManager tMgr =(TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
					String phoneNumber = tMgr.getLine1Number();
					new GroupConversation(mContext, phoneNumber, mToken);
				}
			} catch (IOException e) {
				// After ten failed attempts the loop stops and the token stays "-1".
				numTries++;
			}
		}
	}
}
