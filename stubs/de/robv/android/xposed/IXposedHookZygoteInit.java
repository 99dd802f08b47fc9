/*
 * Stand-in for the Xposed framework, the host that loads the module in xposed/. The framework is
 * not served here; the module's start (see the README) plays the host's part.
 */
package de.robv.android.xposed;

public interface IXposedHookZygoteInit
{
	void initZygote(StartupParam startupParam) throws Throwable;

	class StartupParam
	{
		public String modulePath;
		public boolean startsSystemServer;
	}
}
