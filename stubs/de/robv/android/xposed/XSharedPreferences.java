/*
 * Stand-in for the Xposed framework's XSharedPreferences, which is not served here. It reads a
 * package's default preferences file straight from that app's data folder, read-only.
 */
package de.robv.android.xposed;

import android.content.SharedPreferences;
import android.os.Environment;

import com.android.internal.util.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class XSharedPreferences implements SharedPreferences
{
	private final File file;
	private Map<String, Object> map = new HashMap<>();

	public XSharedPreferences(String packageName)
	{
		file = new File(Environment.getDataDirectory(), "data/" + packageName + "/shared_prefs/" + packageName + "_preferences.xml");
		reload();
	}

	public boolean makeWorldReadable()
	{
		return file.exists() && file.setReadable(true, false);
	}

	/** A file that is missing or can't be read leaves no values. */
	public synchronized void reload()
	{
		// Reads the file on every call in this stub, unlike Xposed, where reload reads it again
		// only when the file has changed.
		try (FileInputStream in = new FileInputStream(file))
		{
			map = new HashMap<String, Object>(XmlUtils.readMapXml(in));
		}
		catch (Exception e)
		{
			map = new HashMap<>();
		}
	}

	private synchronized Object get(String key, Object defValue)
	{
		Object value = map.get(key);
		return value != null ? value : defValue;
	}

	@Override
	public synchronized Map<String, ?> getAll()
	{
		return new HashMap<>(map);
	}

	@Override
	public String getString(String key, String defValue) { return (String) get(key, defValue); }

	@Override
	@SuppressWarnings("unchecked")
	public Set<String> getStringSet(String key, Set<String> defValues) { return (Set<String>) get(key, defValues); }

	@Override
	public int getInt(String key, int defValue) { return (Integer) get(key, defValue); }

	@Override
	public long getLong(String key, long defValue) { return (Long) get(key, defValue); }

	@Override
	public float getFloat(String key, float defValue) { return (Float) get(key, defValue); }

	@Override
	public boolean getBoolean(String key, boolean defValue) { return (Boolean) get(key, defValue); }

	@Override
	public synchronized boolean contains(String key) { return map.containsKey(key); }

	@Override
	public Editor edit() { throw new UnsupportedOperationException("read-only"); }

	@Override
	public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { throw new UnsupportedOperationException("read-only"); }

	@Override
	public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { throw new UnsupportedOperationException("read-only"); }
}
