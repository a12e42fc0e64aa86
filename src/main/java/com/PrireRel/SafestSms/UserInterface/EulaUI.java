/*
 * Shows the end-user license dialog until the current license version has been accepted. The
 * answer is stored as the boolean "EulaAccepted" in a private SharedPreferences file whose name is
 * "EulaAcceptanceVersion" plus the version number. DisplayEulaDialog stores the activity and
 * version in static fields that WritePreferences and the button listeners read, so it must be
 * called first. Accepting saves true and activates the promotional conversation in the
 * conversation list. Refusing or cancelling saves false and finishes the activity.
 */
package com.PrireRel.SafestSms.UserInterface;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.PrireRel.SafestSms.LocalizedFileReader;
import com.PrireRel.SafestSms.R;

class EulaUI
{
	
    private static final String TAG = "EulaUI";

    static AlertDialog.Builder mDialogBuilder;
    static AlertDialog mDialog;

	static MainActivity mActivityMainApp;
	static int miVersion;

	static boolean mbUserAcceptedTerms = false;   //true after calling DisplayEulaDialog() if the user has already accepted this version

	static String strKeyName = "EulaAcceptanceVersion"; //key in which the eula version is associated
	static String strValueName = "EulaAccepted";       //a boolean as to whether we have accepted

	static String strEULATextFilename = "EULAText";
   
    /**
     * Returns whether this version was already accepted. When it was not, the dialog is shown and
     * false is returned at once, because the user's answer arrives later through the listeners.
     */
    public static boolean DisplayEulaDialog(MainActivity activityMainApp, int iVersion)
    {
		miVersion = iVersion;

		mActivityMainApp = activityMainApp;
		mActivityMainApp.showMenu();

        if (EditPreferencesActivity.DEBUGFORCESHOWEULA) {
            // Forces EULA to be shown again for development purposes
            WritePreferences(false);
        }

        String strEulaVerKey;
        // Version 3, for example, gives the file "EulaAcceptanceVersion3", so accepting one
        // version says nothing about the next.
        strEulaVerKey = strKeyName + String.valueOf(iVersion);

        SharedPreferences preferences = activityMainApp.getSharedPreferences(strEulaVerKey, Context.MODE_PRIVATE);

        boolean bAlreadyAccepted = preferences.getBoolean(strValueName, false);
        
        mbUserAcceptedTerms = bAlreadyAccepted;
        
        if (bAlreadyAccepted == false)
        {
            mDialogBuilder = new AlertDialog.Builder(activityMainApp);

			Resources res = activityMainApp.getResources();

			String strDialogTitle = res.getString(R.string.EulaDialogTitle);
			mDialogBuilder.setTitle(strDialogTitle);
            mDialogBuilder.setCancelable(true);

			String strAcceptButton = res.getString(R.string.EulaButtonAccept);
            mDialogBuilder.setPositiveButton(strAcceptButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                	// Inserts the promo conversation into the listing fragment's list view only
                	// after acceptance has been saved.
                	mbUserAcceptedTerms = true;

                	WritePreferences (true);

                    PromoConversationManager pcm = PromoConversationManager.getInstance(mActivityMainApp);
                    pcm.setActive(true);
                    pcm.insertConversation(mActivityMainApp.mConversationListingFragment.mListView);
                }
            });

			String strRefuseButton = res.getString(R.string.EulaButtonRefuse);
            mDialogBuilder.setNegativeButton(strRefuseButton, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                	WritePreferences (false);
                	mActivityMainApp.finish();                 //user rejected or canceled the dialog
                }
            });
            
            // Because the dialog is cancelable, Back or a touch outside it counts as a refusal and
            // also closes the app.
            mDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					WritePreferences(false);
                    mActivityMainApp.finish();                 //user rejected or canceled the dialog					
				}
            	
            });

            CharSequence charSeq = LocalizedFileReader.LoadLocalizedFile(strEULATextFilename, mActivityMainApp);
            mDialogBuilder.setMessage(charSeq);
            
            // If showing fails, the exception is only logged; the method then returns false with
            // no dialog on screen.
            try
            {
                mDialog = mDialogBuilder.show();
            }
            catch(Exception e)
            {
                Log.e(TAG, "Dialog create/show failed.  Exception data: " + e.getMessage() );
            }

        }

		return mbUserAcceptedTerms;
    
    }

	private static void WritePreferences( boolean bAccepted)
	{
		// Rebuilds the same per-version file name from miVersion, which DisplayEulaDialog set.
		String strEulaVerKey = strKeyName + String.valueOf(miVersion);  //figure out which version we're writing this for
		SharedPreferences preferences = mActivityMainApp.getSharedPreferences(strEulaVerKey, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putBoolean(strValueName, bAccepted);
		// commit() writes synchronously, so the answer is saved before the refuse path finishes
		// the activity.
		editor.commit();
	}
}
