package com.PrireRel.SafestSms.sbTelephony;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * One party of a conversation: its number (or e-mail address) and, when the contacts provider
 * holds it, the contact's name, photo and uri. Contacts are cached per number; invalidateCache
 * makes each be looked up again on its next get, and listeners hear of a contact whose details
 * changed. A contact's push endpoint (ARN) is kept in the preferences per number.
 */
public class Contact
{
	private static final String TAG = "Contact";

	/** Preference holding the push endpoint of a number: this prefix plus the number. */
	private static final String END_POINT_ARN = "end_point_arn ";

	/**
	 * Entries are never removed, so get hands out the same Contact for a number for as long as the
	 * process lives.
	 */
	private static final HashMap<String, Contact> sCache = new HashMap<String, Contact>();
	private static final LinkedHashSet<UpdateListener> sListeners = new LinkedHashSet<UpdateListener>();
	/**
	 * This is null until init. While it is null, get returns contacts without looking them up.
	 */
	private static Context sContext;

	private final String mNumber;
	private String mName;
	private long mPersonId;
	private Uri mUri;
	private byte[] mPhoto;
	private boolean mPhotoLoaded;
	private boolean mIsBlocked;
	private boolean mLoaded;

	/** Told when a contact's name, uri or photo changed after it was looked up again. */
	public interface UpdateListener
	{
		void onUpdate(Contact updated);
	}

	private Contact(String number)
	{
		mNumber = number;
	}

	/** Keeps the application context the contact lookups use. */
	public static void init(Context context)
	{
		if (context != null)
		{
			Context app = context.getApplicationContext();
			// The application context is kept so that cached contacts outlive no activity.
			sContext = app != null ? app : context;
		}
	}

	/**
	 * The contact of a number, from the cache or looked up. With canBlock the lookup is done before
	 * returning; without it the contact comes back at once and is looked up on another thread, its
	 * listeners told when done.
	 */
	public static Contact get(String number, boolean canBlock)
	{
		// A null number shares the "" entry, which queryContact never matches, so it keeps no
		// name.
		if (number == null)
			number = "";
		final Contact contact;
		synchronized (sCache)
		{
			Contact cached = sCache.get(number);
			if (cached == null)
			{
				cached = new Contact(number);
				sCache.put(number, cached);
			}
			contact = cached;
		}
		// The check is made outside the lock, so two callers may both load. The second finds
		// nothing changed and tells no one.
		if (!contact.isLoaded() && sContext != null)
		{
			if (canBlock)
			{
				contact.load();
			}
			else
			{
				new Thread(new Runnable()
				{
					public void run()
					{
						contact.load();
					}
				}).start();
			}
		}
		return contact;
	}

	/** Every cached contact is looked up again when next asked for. */
	public static void invalidateCache()
	{
		synchronized (sCache)
		{
			for (Contact contact : sCache.values())
			{
				synchronized (contact)
				{
					// Name, uri and photo stay as they were until the reload, so getName meanwhile
					// returns the old name.
					contact.mLoaded = false;
				}
			}
		}
	}

	public static void addListener(UpdateListener listener)
	{
		synchronized (sListeners)
		{
			sListeners.add(listener);
		}
	}

	public static void removeListener(UpdateListener listener)
	{
		synchronized (sListeners)
		{
			sListeners.remove(listener);
		}
	}

	/** "Name <number>", or the number alone when there is no name other than the number. */
	public static String formatNameAndNumber(String name, String number)
	{
		if (number == null)
			number = "";
		if (TextUtils.isEmpty(name) || name.equals(number))
			return number;
		return name + " <" + number + ">";
	}

	private synchronized boolean isLoaded()
	{
		return mLoaded;
	}

	/** Looks the number up in the contacts provider; listeners are told when a detail changed. */
	private void load()
	{
		String name = null;
		long personId = 0;
		Context context = sContext;
		Cursor cursor = null;
		try
		{
			cursor = ContactsHelper.queryContact(context.getContentResolver(), mNumber);
			if (cursor != null && cursor.moveToFirst())
			{
				personId = cursor.getLong(0);
				name = cursor.getString(1);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "contact lookup failed for " + mNumber, e);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		boolean changed;
		synchronized (this)
		{
			changed = mPersonId != personId || !TextUtils.equals(mName, name);
			mPersonId = personId;
			mName = name;
			mUri = personId > 0 ? ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, personId) : null;
			// The photo is dropped so the next getAvatar reads it again for the new uri.
			mPhoto = null;
			mPhotoLoaded = false;
			mLoaded = true;
		}
		if (changed)
			notifyListeners();
	}

	private void notifyListeners()
	{
		ArrayList<UpdateListener> listeners;
		synchronized (sListeners)
		{
			// Listeners are copied so they can add or remove themselves in onUpdate, and are
			// called without holding the lock.
			listeners = new ArrayList<UpdateListener>(sListeners);
		}
		for (UpdateListener listener : listeners)
		{
			// This runs on the loading thread, which is a background thread when get was called
			// without canBlock.
			listener.onUpdate(this);
		}
	}

	/** The contact's name, or the number when no contact holds it. */
	public synchronized String getName()
	{
		return TextUtils.isEmpty(mName) ? mNumber : mName;
	}

	public String getNumber()
	{
		return mNumber;
	}

	public String getNameAndNumber()
	{
		return formatNameAndNumber(getName(), mNumber);
	}

	/** Whether the contacts provider holds this number. */
	public synchronized boolean existsInDatabase()
	{
		return mPersonId > 0;
	}

	/** The contact's uri in the contacts provider, null when there is none. */
	public synchronized Uri getUri()
	{
		return mUri;
	}

	/** The contact's photo, or defaultValue when it has none. */
	public Drawable getAvatar(Context context, Drawable defaultValue)
	{
		byte[] photo = loadPhoto(context);
		if (photo == null)
			return defaultValue;
		Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
		if (bitmap == null)
			return defaultValue;
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	private byte[] loadPhoto(Context context)
	{
		Uri uri;
		// The provider is read outside the lock. Two callers may both read it, and the last to
		// finish sets mPhoto.
		synchronized (this)
		{
			if (mPhotoLoaded)
				return mPhoto;
			uri = mUri;
		}
		byte[] photo = null;
		if (uri != null)
		{
			InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
			if (in != null)
			{
				try
				{
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int read;
					while ((read = in.read(buffer)) > 0)
					{
						out.write(buffer, 0, read);
					}
					photo = out.toByteArray();
				}
				catch (IOException e)
				{
					Log.e(TAG, "reading the photo of " + mNumber, e);
				}
				finally
				{
					try
					{
						in.close();
					}
					catch (IOException e)
					{
					}
				}
			}
		}
		synchronized (this)
		{
			mPhoto = photo;
			mPhotoLoaded = true;
		}
		return photo;
	}

	public synchronized void setIsBlocked(boolean isBlocked)
	{
		mIsBlocked = isBlocked;
	}

	/** The push endpoint this number's app registered, null when none is known. */
	public String getEndPointArn(Context context)
	{
		// The key is the prefix plus the number as given, so "+15551234" and "5551234" have
		// separate endpoints.
		return PersistentSharedPreferences.getInstance(context).getString(END_POINT_ARN + mNumber);
	}

	public void setEndPointArn(Context context, String endPointArn)
	{
		PersistentSharedPreferences.getInstance(context).putString(END_POINT_ARN + mNumber, endPointArn);
	}
}
