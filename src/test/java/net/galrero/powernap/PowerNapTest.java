package net.galrero.powernap;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.galrero.powernap.Database.StatsHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Shared setup: the static caches of Preferences and StatsHelper outlive one Robolectric test,
 * so each test starts them anew.
 */
public abstract class PowerNapTest
{
	protected Context context;
	protected SharedPreferences settings;
	/** The work that AsyncTasks hand to the background, held until runBackground. */
	protected final List<Runnable> background = new ArrayList<>();

	@Before
	public void resetCaches() throws Exception
	{
		for (String name : new String[] { "sharedPreferences", "xSharedPreferences" })
			setStatic(Preferences.class, name, null);
		setStatic(StatsHelper.class, "mInstance", null);
		context = RuntimeEnvironment.getApplication();
		settings = Preferences.getSharedPreferences(context);
		ShadowPausedAsyncTask.overrideExecutor(background::add);
	}

	@After
	public void restoreExecutor()
	{
		ShadowPausedAsyncTask.reset();
	}

	protected static Field staticField(Class<?> clazz, String name) throws Exception
	{
		Field field = clazz.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	protected static void setStatic(Class<?> clazz, String name, Object value) throws Exception
	{
		staticField(clazz, name).set(null, value);
	}

	/** Lets the main thread run what is due in the next second: messages, animations, layout. */
	protected static void idle()
	{
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** Runs the held work on worker threads, as AsyncTask does; the main thread has not caught up yet. */
	protected void runWorkers() throws Throwable
	{
		final Throwable[] failure = new Throwable[1];
		idle();
		for (Runnable work : background)
		{
			Thread worker = new Thread(work);
			worker.setUncaughtExceptionHandler((thread, e) -> failure[0] = e);
			worker.start();
			worker.join();
		}
		background.clear();
		if (failure[0] != null)
			throw failure[0];
	}

	protected void runBackground() throws Throwable
	{
		runWorkers();
		idle();
	}

	/** Installs an app, as the package manager would list it. */
	protected void install(String packageName, String label)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		Shadows.shadowOf(context.getPackageManager()).installPackage(info);
	}

	/** The dialog on screen, once the main thread has shown it. */
	protected static com.rey.material.app.Dialog dialog()
	{
		idle();
		return (com.rey.material.app.Dialog) ShadowDialog.getLatestDialog();
	}

	/** Taps one of the dialog's actions: Dialog.ACTION_POSITIVE or ACTION_NEGATIVE. */
	protected static void tap(com.rey.material.app.Dialog dialog, int action)
	{
		dialog.findViewById(action).performClick();
		idle();
	}

	/** The view that shows this text, under view. */
	protected static View findByText(View view, String text)
	{
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = findByText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The app names that a list's rows show, in order. */
	protected static String shownNames(ViewGroup list)
	{
		String names = "";
		for (int i = 0; i < list.getChildCount(); i++)
			names += ((TextView) list.getChildAt(i).findViewById(R.id.app_name)).getText() + " ";
		return names.trim();
	}

	protected MainActivity launch()
	{
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}
}
