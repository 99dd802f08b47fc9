package net.galrero.powernap;

import android.content.Context;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The Xposed module's start (README). It does the framework's part and no more: reads
 * assets/xposed_init, creates that class, calls initZygote, then handleLoadPackage for "android"
 * and for the app. The framework's log, with each hook registered, goes to the console. Surefire's
 * default includes skip this class.
 */
@RunWith(RobolectricTestRunner.class)
public class StartModule
{
	@Test
	public void start() throws Throwable
	{
		ShadowLog.stream = System.out;
		Object module = load(RuntimeEnvironment.getApplication());
		((IXposedHookZygoteInit) module).initZygote(new IXposedHookZygoteInit.StartupParam());
		for (String packageName : new String[] { "android", Preferences.PACKAGE_NAME })
			((IXposedHookLoadPackage) module).handleLoadPackage(new XC_LoadPackage.LoadPackageParam(packageName, module.getClass().getClassLoader()));
	}

	static Object load(Context context) throws Exception
	{
		try (BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open("xposed_init"))))
		{
			return Class.forName(in.readLine().trim()).getDeclaredConstructor().newInstance();
		}
	}
}
