/*
 * Stands in for Android's media provider (authority media: the phone's gallery of pictures and
 * videos) on the host, where Robolectric has none. A picture or video is put in as a phone's
 * camera or download would: insert into MediaStore.Images.Media.EXTERNAL_CONTENT_URI (or
 * Video.Media) with its mime_type, then write its bytes through openOutputStream of the uri
 * given back. Only what the app reads is served: getType, the file, and _id, _data, mime_type,
 * title and _size columns. The start and the tests register it through Host.install().
 */
package com.PrireRel.SafestSms.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaProvider extends ContentProvider
{
	private static final String[] COLUMNS = { "_id", "_data", "mime_type", "title", "_size" };

	/** Each item: its uri, mime type, title and file. */
	private final List<Object[]> mItems = new ArrayList<Object[]>();

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values)
	{
		long id = mItems.size() + 1;
		Uri item = ContentUris.withAppendedId(uri, id);
		File file = new File(getContext().getDir("media", Context.MODE_PRIVATE), String.valueOf(id));
		mItems.add(new Object[] { item, values.getAsString("mime_type"), values.getAsString("title"), file });
		return item;
	}

	private synchronized Object[] item(Uri uri)
	{
		for (Object[] item : mItems)
		{
			if (item[0].equals(uri))
				return item;
		}
		return null;
	}

	@Override
	public String getType(Uri uri)
	{
		Object[] item = item(uri);
		return (item == null) ? null : (String) item[1];
	}

	/**
	 * Selection, its arguments and the sort order are ignored in this stub, unlike Android's media
	 * provider, which filters and orders by them.
	 */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder)
	{
		MatrixCursor cursor = new MatrixCursor((projection == null) ? COLUMNS : projection);
		for (Object[] item : mItems)
		{
			Uri itemUri = (Uri) item[0];
			if (!itemUri.equals(uri) && !itemUri.toString().startsWith(uri + "/"))
				continue;
			File file = (File) item[3];
			Object[] all = { ContentUris.parseId(itemUri), file.getPath(), item[1], item[2], file.length() };
			MatrixCursor.RowBuilder row = cursor.newRow();
			for (String column : cursor.getColumnNames())
			{
				int index = Arrays.asList(COLUMNS).indexOf(column);
				row.add((index < 0) ? null : all[index]);
			}
		}
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		Object[] item = item(uri);
		if (item == null)
			throw new FileNotFoundException("No media at " + uri);
		return ParcelFileDescriptor.open((File) item[3], ParcelFileDescriptor.parseMode(mode));
	}

	/**
	 * This stub removes nothing and gives 0, unlike Android's media provider, which deletes
	 * matching items.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
