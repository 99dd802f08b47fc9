/*
 * Stand-in for the helper that the Xposed framework adds to android.app; the framework is not
 * served here. It answers with the application of the process it runs in.
 */
package android.app;

public final class AndroidAppHelper
{
	public static Application currentApplication()
	{
		return ActivityThread.currentApplication();
	}
}
