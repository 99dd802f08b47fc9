/*
 * Working replacement for the RemotePreferences library's provider, which is not served here.
 * It serves the preference files that it names, from the app's own SharedPreferences, at
 * content://AUTHORITY/FILE: a query gives one row per entry (key, type, value as text), and
 * bulkInsert applies an editor's changes in one commit.
 */
package com.crossbowffs.remotepreferences;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class RemotePreferenceProvider extends ContentProvider
{
	static final String KEY = "key", TYPE = "type", VALUE = "value", REMOVE = "remove";

	private final String mAuthority;
	private final List<String> mPrefFileNames;

	public RemotePreferenceProvider(String authority, String[] prefFileNames)
	{
		mAuthority = authority;
		mPrefFileNames = Arrays.asList(prefFileNames);
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	private SharedPreferences getPreferences(Uri uri)
	{
		String prefFileName = uri.getLastPathSegment();
		if (!mAuthority.equals(uri.getAuthority()) || !mPrefFileNames.contains(prefFileName))
			throw new IllegalArgumentException("Not served: " + uri);

		return getContext().getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		MatrixCursor cursor = new MatrixCursor(new String[] { KEY, TYPE, VALUE });
		for (Map.Entry<String, ?> entry : getPreferences(uri).getAll().entrySet())
			cursor.addRow(new Object[] { entry.getKey(), entry.getValue().getClass().getSimpleName(), String.valueOf(entry.getValue()) });

		return cursor;
	}

	/**
	 * Each row puts, or removes, one key; a row without a key clears the file. All rows are one
	 * commit: the count comes back only if it succeeded, else 0.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values)
	{
		SharedPreferences.Editor editor = getPreferences(uri).edit();
		for (ContentValues row : values)
		{
			String key = row.getAsString(KEY);
			Object value = parse(row.getAsString(TYPE), row.getAsString(VALUE));
			if (key == null)
				editor.clear();
			else if (REMOVE.equals(row.getAsString(TYPE)))
				editor.remove(key);
			else if (value instanceof Integer)
				editor.putInt(key, (Integer) value);
			else if (value instanceof Long)
				editor.putLong(key, (Long) value);
			else if (value instanceof Float)
				editor.putFloat(key, (Float) value);
			else if (value instanceof Boolean)
				editor.putBoolean(key, (Boolean) value);
			else
				editor.putString(key, (String) value);
		}

		return editor.commit() ? values.length : 0;
	}

	static Object parse(String type, String value)
	{
		if ("Integer".equals(type))
			return Integer.valueOf(value);
		if ("Long".equals(type))
			return Long.valueOf(value);
		if ("Float".equals(type))
			return Float.valueOf(value);
		if ("Boolean".equals(type))
			return Boolean.valueOf(value);
		return value;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return bulkInsert(uri, new ContentValues[] { values }) == 1 ? uri : null;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException();
	}
}
