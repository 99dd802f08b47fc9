/*
 * Stand-in for the Xposed framework, the host that loads the module in xposed/. The framework is
 * not served here; the module's start (see the README) plays the host's part.
 */
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage
{
	void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
