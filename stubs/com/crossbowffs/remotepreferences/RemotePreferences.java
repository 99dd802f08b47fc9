/*
 * Working replacement for the RemotePreferences library, which is not served here: a
 * SharedPreferences that reads and writes one preference file through the
 * RemotePreferenceProvider with the given authority, so that another process can use it.
 */
package com.crossbowffs.remotepreferences;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RemotePreferences implements SharedPreferences
{
	private final Context mContext;
	private final Uri mUri;

	public RemotePreferences(Context context, String authority, String prefFileName)
	{
		mContext = context;
		mUri = Uri.parse("content://" + authority + "/" + prefFileName);
	}

	@Override
	public Map<String, ?> getAll()
	{
		Map<String, Object> all = new HashMap<>();
		try (Cursor cursor = mContext.getContentResolver().query(mUri, null, null, null, null))
		{
			while (cursor.moveToNext())
				all.put(cursor.getString(0), RemotePreferenceProvider.parse(cursor.getString(1), cursor.getString(2)));
		}

		return all;
	}

	private Object get(String key, Object defValue)
	{
		Object value = getAll().get(key);
		return value != null ? value : defValue;
	}

	@Override
	public String getString(String key, String defValue) { return (String) get(key, defValue); }

	@Override
	public int getInt(String key, int defValue) { return (Integer) get(key, defValue); }

	@Override
	public long getLong(String key, long defValue) { return (Long) get(key, defValue); }

	@Override
	public float getFloat(String key, float defValue) { return (Float) get(key, defValue); }

	@Override
	public boolean getBoolean(String key, boolean defValue) { return (Boolean) get(key, defValue); }

	@Override
	public boolean contains(String key) { return getAll().containsKey(key); }

	/**
	 * Throws in this stub, unlike the RemotePreferences library, which returns string sets.
	 */
	@Override
	public Set<String> getStringSet(String key, Set<String> defValues) { throw new UnsupportedOperationException(); }

	/**
	 * Throws in this stub; the RemotePreferences library supports change listeners.
	 */
	@Override
	public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { throw new UnsupportedOperationException(); }

	@Override
	public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { throw new UnsupportedOperationException(); }

	@Override
	public Editor edit()
	{
		return new RemoteEditor();
	}

	/**
	 * Collects the changes and sends them to the provider in one bulkInsert.
	 */
	private class RemoteEditor implements Editor
	{
		private final List<ContentValues> mChanges = new ArrayList<>();

		private Editor put(String key, Object value)
		{
			ContentValues row = new ContentValues();
			row.put(RemotePreferenceProvider.KEY, key);
			row.put(RemotePreferenceProvider.TYPE, value == null ? RemotePreferenceProvider.REMOVE : value.getClass().getSimpleName());
			row.put(RemotePreferenceProvider.VALUE, String.valueOf(value));
			mChanges.add(row);
			return this;
		}

		@Override
		public Editor putString(String key, String value) { return put(key, value); }

		@Override
		public Editor putInt(String key, int value) { return put(key, value); }

		@Override
		public Editor putLong(String key, long value) { return put(key, value); }

		@Override
		public Editor putFloat(String key, float value) { return put(key, value); }

		@Override
		public Editor putBoolean(String key, boolean value) { return put(key, value); }

		@Override
		public Editor putStringSet(String key, Set<String> values) { throw new UnsupportedOperationException(); }

		@Override
		public Editor remove(String key) { return put(key, null); }

		@Override
		public Editor clear()
		{
			mChanges.add(new ContentValues());
			return this;
		}

		@Override
		public boolean commit()
		{
			return mContext.getContentResolver().bulkInsert(mUri, mChanges.toArray(new ContentValues[0])) == mChanges.size();
		}

		@Override
		public void apply()
		{
			commit();
		}
	}
}
