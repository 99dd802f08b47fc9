/*
 * Hands out the app's preference file and caches each instance in a static field. The app side
 * opens the file directly: private on API 23 and later, world-readable below. The reader side gets
 * a RemotePreferences client through the provider authority on API 23 and later, and an
 * XSharedPreferences reader below. Both reader getters fill the same field, so whichever runs
 * first decides its type.
 */
package net.galrero.powernap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.crossbowffs.remotepreferences.RemotePreferences;

import de.robv.android.xposed.XSharedPreferences;

@SuppressWarnings("WeakerAccess")
public class Preferences
{
	private static final String PREFERENCES_FILE = "net.example.powernap_preferences";
	private static SharedPreferences sharedPreferences = null;
	private static SharedPreferences xSharedPreferences = null;
	public static final String PACKAGE_NAME = "net.example.powernap";

	@SuppressWarnings("deprecation")
	static SharedPreferences getSharedPreferences(Context context)
	{
		// Only the first call's context is used; later calls return the cached instance and ignore
		// their argument.
		if (sharedPreferences == null)
		{
			if (Build.VERSION.SDK_INT >= 23)
				sharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
			else
				sharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_WORLD_READABLE);
		}

		return sharedPreferences;
	}

	@SuppressWarnings("deprecation")
	public static SharedPreferences getXSharedPreferences(Context context)
	{
		if (xSharedPreferences == null)
		{
			if (Build.VERSION.SDK_INT >= 23)
			{
				// A null context caches nothing and returns null, so a later call with a context
				// still creates the client.
				if (context != null)
					xSharedPreferences = new RemotePreferences(context, "net.example.powernap.preferences", PREFERENCES_FILE);
			}
			else
			{
				xSharedPreferences = new XSharedPreferences(PACKAGE_NAME);
				((XSharedPreferences)xSharedPreferences).makeWorldReadable();
			}
		}

		return xSharedPreferences;
	}

	@SuppressWarnings("deprecation")
	private static SharedPreferences getXSharedPreferences()
	{
		if (xSharedPreferences == null)
		{
			xSharedPreferences = new XSharedPreferences(PACKAGE_NAME);
			((XSharedPreferences)xSharedPreferences).makeWorldReadable();
		}
		
		return(xSharedPreferences);
	}
	
	@SuppressWarnings("deprecation")
	public static void reloadXSharedPreferences()
	{
		// Only below API 23 is the reader an XSharedPreferences, whose reload re-reads the file
		// from disk.
		if (Build.VERSION.SDK_INT < 23)
			((XSharedPreferences)getXSharedPreferences()).reload();
	}
}
