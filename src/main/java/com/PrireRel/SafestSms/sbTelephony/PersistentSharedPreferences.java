package com.PrireRel.SafestSms.sbTelephony;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.PreferenceManager;

/**
 * The app's default SharedPreferences (those the preference screens write), read without
 * throwing: a missing value reads as null (strings) or -1 (numbers), and a value stored as another
 * type is converted when it can be (a number or "true" kept as text) or else read as missing.
 */
public class PersistentSharedPreferences
{
	private static PersistentSharedPreferences mInstance;

	private final Context mContext;
	private final SharedPreferences mPrefs;

	protected PersistentSharedPreferences(Context context)
	{
		mContext = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Once made, the instance is returned whatever context is passed, even null. Only a context of
	 * another application (a new one in each host test) makes a new instance.
	 */
	public static synchronized PersistentSharedPreferences getInstance(Context context)
	{
		if (isStale(mInstance, context))
		{
			mInstance = new PersistentSharedPreferences(applicationOf(context));
		}
		return mInstance;
	}

	static boolean isStale(PersistentSharedPreferences instance, Context context)
	{
		// Contexts are compared by identity, so only a different application context makes the
		// instance stale.
		return (instance == null) || ((context != null) && (applicationOf(context) != instance.mContext));
	}

	static Context applicationOf(Context context)
	{
		Context application = context.getApplicationContext();
		// Some contexts have no application context; in that case the one passed in is kept.
		return (application != null) ? application : context;
	}

	private Object get(String key)
	{
		// getAll() returns the stored object whatever its type, so no typed getter can throw
		// ClassCastException.
		return mPrefs.getAll().get(key);
	}

	public String getString(String key)
	{
		Object value = get(key);
		// Any stored type reads as text: 200 reads as "200".
		return (value == null) ? null : value.toString();
	}

	public int getInt(String key)
	{
		return (int) getLong(key);
	}

	/** For a value a ListPreference stored as text, such as "200". */
	public int getIntFromStringSafe(String key)
	{
		// getLong already parses text, so "200" gives 200.
		return getInt(key);
	}

	public long getLong(String key)
	{
		Object value = get(key);
		if (value instanceof Number)
		{
			return ((Number) value).longValue();
		}
		if (value instanceof String)
		{
			try
			{
				// Surrounding spaces are ignored: " 200 " gives 200 and "abc" gives -1. A stored
				// -1 cannot be told apart from a missing value.
				return Long.parseLong(((String) value).trim());
			}
			catch (NumberFormatException e)
			{
				return -1;
			}
		}
		return -1;
	}

	public boolean getBooleanComplex(String key, boolean defaultValue)
	{
		Object value = get(key);
		if (value instanceof Boolean)
		{
			return (Boolean) value;
		}
		if (value instanceof String)
		{
			String text = ((String) value).trim();
			// Case and spaces are ignored. Any other text, and any number, gives the default.
			if ("true".equalsIgnoreCase(text))
				return true;
			if ("false".equalsIgnoreCase(text))
				return false;
		}
		return defaultValue;
	}

	public void putString(String key, String value)
	{
		// commit writes before it returns, so the caller waits for the disk.
		mPrefs.edit().putString(key, value).commit();
	}

	/** Also takes an Integer, unboxed. */
	public void putInt(String key, int value)
	{
		mPrefs.edit().putInt(key, value).commit();
	}

	/** Also takes an int or a Long. */
	public void putLong(String key, long value)
	{
		mPrefs.edit().putLong(key, value).commit();
	}

	public void putBooleanComplex(String key, boolean value)
	{
		mPrefs.edit().putBoolean(key, value).commit();
	}

	public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
	{
		mPrefs.registerOnSharedPreferenceChangeListener(listener);
	}

	public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
	{
		mPrefs.unregisterOnSharedPreferenceChangeListener(listener);
	}
}
