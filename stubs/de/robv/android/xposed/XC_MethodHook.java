/*
 * Stand-in for the Xposed framework, the host that loads the module in xposed/. The framework is
 * not served here. A hook's callbacks run when XposedBridge.callHooks fires its method.
 */
package de.robv.android.xposed;

public abstract class XC_MethodHook
{
	protected void beforeHookedMethod(MethodHookParam param) throws Throwable
	{
	}

	protected void afterHookedMethod(MethodHookParam param) throws Throwable
	{
	}

	public static class MethodHookParam
	{
		public Object thisObject;
		public Object[] args;
		private Object result = null;
		/** Set by setResult: the hooked method itself is then skipped. */
		public boolean returnEarly = false;

		public Object getResult()
		{
			return result;
		}

		public void setResult(Object result)
		{
			this.result = result;
			returnEarly = true;
		}
	}
}
