/*
 * Stand-in for the Xposed framework, the host that loads the module in xposed/. The framework is
 * not served here; the host fills LoadPackageParam for each package it loads.
 */
package de.robv.android.xposed.callbacks;

public abstract class XC_LoadPackage
{
	public static class LoadPackageParam
	{
		public String packageName;
		public ClassLoader classLoader;

		public LoadPackageParam(String packageName, ClassLoader classLoader)
		{
			this.packageName = packageName;
			this.classLoader = classLoader;
		}
	}
}
