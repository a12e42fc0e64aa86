package com.PrireRel.SafestSms;

import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Several cursors read as one, their rows in ascending order of a numeric column (the oldest
 * message first when the column is a date). Each row keeps its own cursor's columns: the column
 * lookups and getters answer for the cursor the current row comes from, so a column only one of
 * the cursors has is missing on the other's rows. A date in seconds (MMS) is ordered as the
 * same moment in milliseconds (SMS).
 */
public class SortCursor extends AbstractCursor
{
	/** Values below this are taken as seconds: in milliseconds they would be before 1973. */
	private static final long SECONDS_LIMIT = 100000000000L;

	private final Cursor[] mCursors;
	private final String mSortColumn;
	private final ArrayList<Row> mRows = new ArrayList<Row>();
	private Cursor mCursor;

	/** One row of the merged order: which cursor and where in it. */
	private static class Row
	{
		final int cursor;
		final int position;
		final long key;

		Row(int cursor, int position, long key)
		{
			this.cursor = cursor;
			this.position = position;
			this.key = key;
		}
	}

	public SortCursor(Cursor[] cursors, String sortColumn)
	{
		mCursors = cursors;
		mSortColumn = sortColumn;
		sortRows();
	}

	/** Reads the sort column of every row and orders the rows by it (equal values keep the cursors' order). */
	private void sortRows()
	{
		mRows.clear();
		for (int i = 0; i < mCursors.length; i++)
		{
			Cursor cursor = mCursors[i];
			// A null or closed cursor contributes no rows.
			if (cursor == null || cursor.isClosed())
				continue;
			int column = cursor.getColumnIndex(mSortColumn);
			// moveToPosition returns false past the last row, so an empty cursor adds nothing.
			for (int position = 0; cursor.moveToPosition(position); position++)
			{
				// A missing or null sort value becomes key 0, so that row sorts before every dated
				// row.
				long key = column < 0 || cursor.isNull(column) ? 0 : cursor.getLong(column);
				// A key of 1400000000 (seconds) becomes 1400000000000, matching a millisecond date
				// of the same moment.
				if (key > 0 && key < SECONDS_LIMIT)
					key *= 1000;
				mRows.add(new Row(i, position, key));
			}
		}
		// Collections.sort is stable, so equal keys keep cursor order, then position order.
		Collections.sort(mRows, new Comparator<Row>()
		{
			@Override
			public int compare(Row a, Row b)
			{
				return Long.compare(a.key, b.key);
			}
		});
		// The old current cursor may no longer match any row.
		mCursor = null;
	}

	@Override
	public int getCount()
	{
		return mRows.size();
	}

	@Override
	public boolean onMove(int oldPosition, int newPosition)
	{
		// AbstractCursor.moveToPosition rejects positions outside getCount before calling onMove,
		// so newPosition indexes mRows.
		Row row = mRows.get(newPosition);
		mCursor = mCursors[row.cursor];
		return mCursor.moveToPosition(row.position);
	}

	/** The cursor of the current row, or null when the position is on no row. */
	private Cursor current()
	{
		// mPos is AbstractCursor's position. Before the first row or after the last there is no
		// current cursor.
		if (mPos < 0 || mPos >= mRows.size())
			return null;
		return mCursor;
	}

	/** Without a current row: the first cursor that has the column. */
	private Cursor cursorWithColumn(String columnName)
	{
		// With a current row, lookups go only to that row's cursor, so the index fits the getters
		// below.
		Cursor cursor = current();
		if (cursor != null)
			return cursor;
		for (Cursor c : mCursors)
		{
			if (c != null && !c.isClosed() && c.getColumnIndex(columnName) >= 0)
				return c;
		}
		return null;
	}

	@Override
	public int getColumnIndex(String columnName)
	{
		Cursor cursor = cursorWithColumn(columnName);
		return cursor == null ? -1 : cursor.getColumnIndex(columnName);
	}

	@Override
	public int getColumnIndexOrThrow(String columnName)
	{
		Cursor cursor = cursorWithColumn(columnName);
		if (cursor == null)
			throw new IllegalArgumentException("column '" + columnName + "' does not exist");
		return cursor.getColumnIndexOrThrow(columnName);
	}

	@Override
	public String[] getColumnNames()
	{
		Cursor cursor = current();
		if (cursor != null)
			return cursor.getColumnNames();
		for (Cursor c : mCursors)
		{
			if (c != null && !c.isClosed())
				return c.getColumnNames();
		}
		// With no open cursor there are no columns.
		return new String[0];
	}

	@Override
	public String getString(int column)
	{
		// Getters read the cursor of the last row moved to. Column indexes must come from that
		// same cursor.
		return mCursor.getString(column);
	}

	@Override
	public short getShort(int column)
	{
		return mCursor.getShort(column);
	}

	@Override
	public int getInt(int column)
	{
		return mCursor.getInt(column);
	}

	@Override
	public long getLong(int column)
	{
		return mCursor.getLong(column);
	}

	@Override
	public float getFloat(int column)
	{
		return mCursor.getFloat(column);
	}

	@Override
	public double getDouble(int column)
	{
		return mCursor.getDouble(column);
	}

	@Override
	public byte[] getBlob(int column)
	{
		return mCursor.getBlob(column);
	}

	@Override
	public int getType(int column)
	{
		return mCursor.getType(column);
	}

	@Override
	public boolean isNull(int column)
	{
		return mCursor.isNull(column);
	}

	@Override
	public void registerContentObserver(ContentObserver observer)
	{
		// The observer goes on every sub-cursor, so a change in any of them is reported.
		for (Cursor cursor : mCursors)
		{
			if (cursor != null)
				cursor.registerContentObserver(observer);
		}
	}

	@Override
	public void unregisterContentObserver(ContentObserver observer)
	{
		for (Cursor cursor : mCursors)
		{
			if (cursor != null)
				cursor.unregisterContentObserver(observer);
		}
	}

	@Override
	public void deactivate()
	{
		for (Cursor cursor : mCursors)
		{
			// This cursor owns its sub-cursors: deactivating or closing it does the same to each
			// of them.
			if (cursor != null)
				cursor.deactivate();
		}
		super.deactivate();
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean requery()
	{
		for (Cursor cursor : mCursors)
		{
			// The requery stops at the first sub-cursor that fails. Those before it are already
			// requeried, and the old order is kept.
			if (cursor != null && !cursor.isClosed() && !cursor.requery())
				return false;
		}
		// The rows may have changed, so they are re-sorted and the position goes back to before
		// the first row.
		sortRows();
		mPos = -1;
		return super.requery();
	}

	@Override
	public void close()
	{
		for (Cursor cursor : mCursors)
		{
			if (cursor != null)
				cursor.close();
		}
		super.close();
	}
}
