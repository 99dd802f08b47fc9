/*
 * Stand-in for the Xposed framework, the host that loads the module in xposed/. The framework is
 * not served here. It keeps the hooks that XposedHelpers.findAndHookMethod registers, by
 * "class#method(parameter types)", and callHooks is the host's side: it runs them as the framework
 * would on a call of that method.
 */
package de.robv.android.xposed;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class XposedBridge
{
	static final Map<String, List<XC_MethodHook>> hookedMethods = new LinkedHashMap<>();

	public static void log(String text)
	{
		Log.i("Xposed", text);
	}

	public static void log(Throwable t)
	{
		Log.e("Xposed", Log.getStackTraceString(t));
	}

	/**
	 * Runs the before hooks in order, then the after hooks in reverse, and returns the param that
	 * they saw. The hooked method itself is not there to run: a result set by setResult is the
	 * call's result.
	 */
	public static XC_MethodHook.MethodHookParam callHooks(String method, Object thisObject, Object... args) throws Throwable
	{
		List<XC_MethodHook> hooks = hookedMethods.get(method);
		if (hooks == null)
			throw new NoSuchMethodError("not hooked: " + method);

		XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
		param.thisObject = thisObject;
		param.args = args;
		for (XC_MethodHook hook : hooks)
			hook.beforeHookedMethod(param);
		for (int i = hooks.size() - 1; i >= 0; i--)
			hooks.get(i).afterHookedMethod(param);

		return param;
	}
}
