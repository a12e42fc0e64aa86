/*
 * Shows the MMS APN settings screen, which can appear over the lock screen. Each stored APN value
 * (MMSC, proxy address, port) is written into its preference title, and one row opens the APN list
 * dialog. Values are read once, at creation, from PersistentSharedPreferences. A shared-preference
 * change listener is attached only between onResume and onPause.
 */
package com.PrireRel.SafestSms.UserInterface;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.PrireRel.SafestSms.R;
import com.PrireRel.SafestSms.sbTelephony.PersistentSharedPreferences;

public class  MmsApnDialogPreferences  extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
		// Lets the screen show over the lock screen, turns the display on and keeps it on while
		// this screen is open.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
							 WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
							 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// With readAgain set to true, defaults from preferences.xml are applied on every creation;
		// setDefaultValues only fills keys that have no value, so stored values are not
		// overwritten.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
				
		addPreferencesFromResource(R.xml.settings_apn);
		
		PersistentSharedPreferences prefs = PersistentSharedPreferences.getInstance(this);
		
		// Each title is the resource label, two spaces and the stored value; a null value shows as
		// "<Not Set>".
		String szMMSC = prefs.getString("apn_mmsc");
		if (szMMSC == null)
			szMMSC = "<Not Set>";
		Preference pref = MmsApnDialogPreferences.this.findPreference("apn_mmsc");
		pref.setTitle(this.getResources().getString(R.string.apn_mmsc) + ":  " + szMMSC);
		
		
		String szProxyAddress = prefs.getString("apn_proxy_address");
		if (szProxyAddress == null)
			szProxyAddress = "<Not Set>";
		pref = MmsApnDialogPreferences.this.findPreference("apn_proxy_address");
		pref.setTitle(this.getResources().getString(R.string.apn_proxy_address) + ":  " + szProxyAddress);

		// A negative port means unset. For example, -1 shows "<Not Set>" and 8080 shows "8080"; 0
		// counts as set and shows "0".
		int port = prefs.getInt("apn_port");
		String szPort = String.valueOf(port);
		if (port < 0)
			szPort = "<Not Set>";
		pref = MmsApnDialogPreferences.this.findPreference("apn_port");
		pref.setTitle(this.getResources().getString(R.string.apn_port) + ":  " + szPort);
		
		pref = MmsApnDialogPreferences.this.findPreference("list_apns");
		// Returning false lets the preference's default click handling run after the APN dialog
		// opens.
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				APNListingUI.showAlert(MmsApnDialogPreferences.this);
				
				return false;
			}
		});
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Removed here and added in onResume, so changes are only received while the screen is in
		// the foreground.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if ("apn_mmsc".equals(key))
		{
			
		}
		else if ("apn_proxy_address".equals(key))
		{
			
		}
		else if ("apn_port".equals(key))
		{
			
		}
	}
}
