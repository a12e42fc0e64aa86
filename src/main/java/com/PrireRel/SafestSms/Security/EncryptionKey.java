/*
 * Holds one key's timestamp and value, built from a split key message or given directly, and reads
 * the key's active flag and saved timestamp from persistent preferences stored under the key value
 * plus " active" or " timestamp".
 */
package com.PrireRel.SafestSms.Security;

import android.content.Context;

import com.PrireRel.SafestSms.sbTelephony.PersistentSharedPreferences;

public class EncryptionKey {

    public String mTimeStamp;
    public String mKeyValue;
    private boolean mIsActive;

    /**
     * Both fields stay null unless the array has at least two entries; any entries past the second
     * are ignored.
     */
    public EncryptionKey(String [] inVal)
    {
        if (inVal != null && inVal.length >= 2) {
            mTimeStamp = inVal[0];
            mKeyValue = inVal[1];
        }
    }

    public EncryptionKey(String timeStamp, String keyVal) {
        mTimeStamp = timeStamp;
        mKeyValue = keyVal;
    }

    public void activate(Context context)
    {
        PersistentSharedPreferences prefs = PersistentSharedPreferences.getInstance(context);
        // When no flag is saved this defaults to false, unlike isActive, which defaults to true.
        mIsActive = prefs.getBooleanComplex(mKeyValue + " active", false);
    }

    public boolean isActive(Context context) {

        boolean retVal = false;

        // if there is no key defined, then the key is invalid and therefore
        // not active.  date must be non-null too
        if (mKeyValue == null || "".equals(mKeyValue) || mTimeStamp == null ||
        		"".equals(mTimeStamp)) {
            return retVal;
        }

        PersistentSharedPreferences prefs = PersistentSharedPreferences.getInstance(context);
        mIsActive = prefs.getBooleanComplex(mKeyValue + " active",true);

        retVal = mIsActive;

        return retVal;
    }

    public String getTimeStamp(Context context) {
        String retVal = "-1"; // assume invalid

        PersistentSharedPreferences prefs = PersistentSharedPreferences.getInstance(context);

        if (mKeyValue == null || "".equals(mKeyValue)) {
            return retVal;
        }

        // A missing timestamp is looked up in preferences and cached in the field; an empty key
        // value returns "-1" first.
        if (mTimeStamp == null || "".equals(mTimeStamp)) {
            this.mTimeStamp = prefs.getString(mKeyValue + " timestamp");
        }

        retVal = mTimeStamp;

        return retVal;
    }
    
}
