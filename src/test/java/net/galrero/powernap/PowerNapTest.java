package net.galrero.powernap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import net.galrero.powernap.Database.StatsHelper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Shared setup: the static caches of Preferences and StatsHelper outlive one Robolectric test,
 * so each test starts them anew.
 */
public abstract class PowerNapTest
{
	protected Context context;
	protected SharedPreferences settings;

	@Before
	public void resetCaches() throws Exception
	{
		for (String name : new String[] { "sharedPreferences", "xSharedPreferences" })
			setStatic(Preferences.class, name, null);
		setStatic(StatsHelper.class, "mInstance", null);
		context = RuntimeEnvironment.getApplication();
		settings = Preferences.getSharedPreferences(context);
	}

	protected static void setStatic(Class<?> clazz, String name, Object value) throws Exception
	{
		Field field = clazz.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	protected MainActivity launch()
	{
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}
}
