/*
 * Stands in for the APN table of Android's telephony provider (content://telephony/carriers) on
 * the host: as on a phone since Android 4.2, an app that is not a system app may not read it, and
 * each call throws a SecurityException. The app then falls back on the MMS APN settings the user
 * stored (apn_mmsc, apn_proxy_address, apn_port). Registered through Host.install().
 */
package com.PrireRel.SafestSms.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class CarriersProvider extends ContentProvider
{
	@Override
	public boolean onCreate()
	{
		return true;
	}

	private static SecurityException denied()
	{
		return new SecurityException("No permission to access APN settings");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		throw denied();
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		throw denied();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw denied();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw denied();
	}
}
