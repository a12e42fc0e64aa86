package com.PrireRel.SafestSms.sbTelephony;

import android.content.Context;

/**
 * The same default SharedPreferences as PersistentSharedPreferences, under its own singleton,
 * with the keys of the screen states and of the unlock-screen settings in res/xml/preferences.xml.
 */
public class SharedPreferencesManager extends PersistentSharedPreferences
{
	/** Set while ConversationFragment is shown */
	public static final String CONVERSATION_ACTIVITY_ACTIVE = "conversation_activity_active";
	/** Set while ConversationsListingFragment is shown */
	public static final String CONVERSATION_MAIN_ACTIVITY_ACTIVE = "conversation_main_activity_active";
	/** A ListPreference: "1" never, "2" while touching, "3" always */
	public static final String SHOW_UNLOCK_INFO_WHEN = "show_unlock_info_when";
	/** A CheckBoxPreference */
	public static final String SHOW_CONTACT_NAME_IN_UNLOCK = "show_contact_name_in_unlock";

	/**
	 * This is separate from the PersistentSharedPreferences instance, so both singletons can exist
	 * over the same preferences.
	 */
	private static SharedPreferencesManager mInstance;

	private SharedPreferencesManager(Context context)
	{
		super(context);
	}

	/** Once made, the instance is returned whatever context is passed, even null. */
	public static synchronized SharedPreferencesManager getInstance(Context context)
	{
		// A context of another application makes a new instance, as in the parent.
		if (isStale(mInstance, context))
		{
			mInstance = new SharedPreferencesManager(applicationOf(context));
		}
		return mInstance;
	}
}
